/*
 * Contract for listing InitBaseEntity records from one org account that are new to another.
 */
package com.jalvivik.mscore.base.service;

import com.jalvivik.mscore.base.entity.InitBaseEntity;

import java.util.List;

public interface JalvivikInitService<T extends InitBaseEntity> {
    List<T> getNewsFrom(Long fromOrgAccountId, Long toOrgAccountId);
}
