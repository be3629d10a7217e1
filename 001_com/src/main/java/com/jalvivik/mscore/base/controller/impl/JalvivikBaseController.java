/*
 * Gives a reusable controller base that turns each endpoint of the generic contract into one or
 * two calls on an injected service of type S. Writes go to the service first. Update and
 * createOrUpdate then read the row back by id, so the caller receives stored state. Create and the
 * batch call instead return the request objects themselves.
 */
package com.jalvivik.mscore.base.controller.impl;

import com.jalvivik.mscore.base.controller.JalvivikBaseApi;
import com.jalvivik.mscore.base.entity.BaseEntity;
import com.jalvivik.mscore.base.service.JalvivikBaseService;
import com.jalvivik.mscore.exception.BizException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Size;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

public class JalvivikBaseController<S extends JalvivikBaseService<T>, T extends BaseEntity> implements JalvivikBaseApi<T> {
    /**
     * Injected by type, so each concrete subclass needs exactly one matching
     * JalvivikBaseService<T> bean.
     */
    @Autowired
    protected S baseService;

    @Override
    public T create(@Valid @RequestBody T entity) {
        // Returns the same instance that was passed in, not a re-read, so any id the service sets
        // on it during save is what the caller sees.
        baseService.save(entity);
        return entity;
    }

    @Override
    public T update(@Valid @RequestBody T entity) {
        // Rejects an update without an id before touching the service, since updateById has
        // nothing to match on.
        if (entity.getId() == null) {
            throw new BizException("更新对象的id值不能为空");
        }

        baseService.updateById(entity);
        // Reads the row back after the update, so fields absent from the request body come back
        // with their stored values.
        return baseService.getById(entity.getId());
    }

    @Override
    public T createOrUpdate(@Valid @RequestBody T entity) {
        baseService.saveOrUpdate(entity);
        // Depends on saveOrUpdate leaving an id on the entity. If it is still null afterwards, the
        // lookup is done with a null id.
        return baseService.getById(entity.getId());
    }

    @Override
    public Boolean delete(@RequestParam("id") Long id) {
        return baseService.removeById(id);
    }

    @Override
    public Boolean deleteByIds(@RequestBody @Valid @Size(min = 1, message = "至少要删除一个Id") List<Long> ids) {
        return baseService.removeByIds(ids);
    }

    @Override
    public T get(@RequestParam("id") Long id) {
        return baseService.getById(id);
    }

    @Override
    public List<T> getByIds(@RequestBody @Valid @Size(min = 1, message = "至少要查询一个Id") List<Long> ids) {
        Collection<T> ts = baseService.getByIds(ids);
        // Turns a null or empty service result into a new empty list, so callers never receive
        // null here.
        if (CollectionUtils.isEmpty(ts)) {
            return new ArrayList<>(0);
        }

        return new ArrayList<>(ts);
    }

    @Override
    public List<T> createOrUpdateBatch(@RequestBody @Valid @Size(min = 1, message = "至少要创建或更新一个对象") List<T> entities) {
        // When the batch reports failure, an empty list is returned instead of the submitted
        // entities. Callers can only tell failure apart from success by checking for emptiness.
        if (!baseService.saveOrUpdateBatch(entities)) {
            return new ArrayList<>();
        }

        return entities;
    }
}
