/*
 * Declares a read-only subset of the generic contract: the same /get and /getByIds POST mappings
 * as JalvivikBaseApi, with no create, update or delete. It is implemented by
 * JalvivikSimpleBaseController and JalvivikSimpleBaseFallback.
 */
package com.jalvivik.mscore.base.controller;

import com.jalvivik.mscore.base.entity.BaseEntity;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Size;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

public interface JalvivikSimpleBaseApi<T extends BaseEntity> {
    @ApiOperation("根据ID获取单个对象")
    @RequestMapping(value = "/get", method = RequestMethod.POST)
    T get(@RequestParam("id") Long id);

    /**
     * Same minimum-one-id rule as the full contract, so both contracts reject an empty list the
     * same way.
     */
    @ApiOperation("根据ID集合查询多个对象")
    @RequestMapping(value = "/getByIds", method = RequestMethod.POST)
    List<T> getByIds(@RequestBody @Valid @Size(min = 1, message = "至少要查询一个Id") List<Long> ids);
}
