/*
 * Gives the read-only counterpart of JalvivikBaseController, with the same delegation to an
 * injected service of type S. It serves only single and multi-id lookups and never writes.
 */
package com.jalvivik.mscore.base.controller.impl;

import com.jalvivik.mscore.base.controller.JalvivikSimpleBaseApi;
import com.jalvivik.mscore.base.entity.BaseEntity;
import com.jalvivik.mscore.base.service.JalvivikBaseService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Size;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

public class JalvivikSimpleBaseController<S extends JalvivikBaseService<T>, T extends BaseEntity>
        implements JalvivikSimpleBaseApi<T> {
    @Autowired
    protected S baseService;

    @Override
    public T get(@RequestParam("id") Long id) {
        return baseService.getById(id);
    }

    @Override
    public List<T> getByIds(@RequestBody @Valid @Size(min = 1, message = "至少要查询一个Id") List<Long> ids) {
        Collection<T> ts = baseService.getByIds(ids);
        // A null or empty result from the service becomes a fresh empty list. Any other result is
        // copied into a new ArrayList, whatever collection type the service returned.
        if (CollectionUtils.isEmpty(ts)) {
            return new ArrayList<>(0);
        }

        return new ArrayList<>(ts);
    }
}
