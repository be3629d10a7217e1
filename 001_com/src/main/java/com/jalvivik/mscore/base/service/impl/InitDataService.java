/*
 * Finds init records not yet carried over to the target side by keeping each init whose id is not
 * any existing record's initId.
 */
package com.jalvivik.mscore.base.service.impl;

import com.jalvivik.mscore.base.service.InitAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

public class InitDataService<T extends InitAware> {
    public List<T> compareAndGetNews(List<T> inits, List<T> olds, Long toOrgAccountId) {
        if (CollectionUtils.isEmpty(inits)) {
            return new ArrayList<>(0);
        }
        // olds must be non-null. For example, init ids 1, 2 and 3 with old initIds {2} yield inits
        // 1 and 3.
        Set<Long> existing = olds.stream().map(InitAware::getInitId).collect(Collectors.toSet());
        List<T> news = inits.stream().filter(x -> !existing.contains(x.getId())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(news)) {
            return new ArrayList<>(0);
        }
        return news;
    }
}
