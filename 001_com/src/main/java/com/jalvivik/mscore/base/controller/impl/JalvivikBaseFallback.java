/*
 * Implements the generic contract with fixed results and no data access. Every method ignores its
 * arguments: single-object and batch results are null, deletes report false, and getByIds returns
 * an empty list.
 */
package com.jalvivik.mscore.base.controller.impl;

import com.jalvivik.mscore.base.controller.JalvivikBaseApi;
import com.jalvivik.mscore.base.entity.BaseEntity;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Size;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

public class JalvivikBaseFallback<T extends BaseEntity> implements JalvivikBaseApi<T> {

    /**
     * A null return here stands for "no object" for create, update, createOrUpdate and get alike.
     */
    @Override
    public T create(@Valid @RequestBody T entity) {
        return null;
    }

    @Override
    public T update(@Valid @RequestBody T entity) {
        return null;
    }

    @Override
    public T createOrUpdate(@Valid @RequestBody T entity) {
        return null;
    }

    @Override
    public Boolean delete(@RequestParam("id")Long id) {
        return false;
    }

    @Override
    public Boolean deleteByIds(@RequestBody @Valid @Size(min = 1, message = "至少要删除一个Id") List<Long> ids) {
        return false;
    }

    @Override
    public T get(@RequestParam("id")Long id) {
        return null;
    }

    @Override
    public List<T> getByIds(@RequestBody @Valid @Size(min = 1, message = "至少要查询一个Id") List<Long> ids) {
        // Unlike the single-object methods, this returns an empty list rather than null.
        return new ArrayList<>(0);
    }

    @Override
    public List<T> createOrUpdateBatch(@RequestBody @Valid @Size(min = 1, message = "至少要创建或更新一个对象")List<T> entities) {
        // Returns null, not an empty list, so code reading the batch result must check for null
        // separately.
        return null;
    }
}
