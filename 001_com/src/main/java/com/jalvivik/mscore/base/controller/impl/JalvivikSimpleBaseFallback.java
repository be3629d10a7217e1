/*
 * Implements the read-only contract with fixed results and no data access: get yields null and
 * getByIds an empty list, whatever ids are passed.
 */
package com.jalvivik.mscore.base.controller.impl;

import com.jalvivik.mscore.base.controller.JalvivikSimpleBaseApi;
import com.jalvivik.mscore.base.entity.BaseEntity;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Size;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

public class JalvivikSimpleBaseFallback<T extends BaseEntity> implements JalvivikSimpleBaseApi<T> {

    @Override
    public T get(@RequestParam("id")Long id) {
        return null;
    }

    @Override
    public List<T> getByIds(@RequestBody @Valid @Size(min = 1, message = "至少要查询一个Id") List<Long> ids) {
        return new ArrayList<>(0);
    }
}
