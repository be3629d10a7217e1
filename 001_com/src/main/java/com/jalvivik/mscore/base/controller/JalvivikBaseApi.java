/*
 * Declares a generic CRUD web contract for any BaseEntity subtype T. Every operation is mapped as
 * a POST. Whole entities travel as the JSON request body, single ids as the "id" request
 * parameter, and id lists as a JSON array body. JalvivikBaseController implements it by delegating
 * to a service, and JalvivikBaseFallback implements it with empty, null or false results.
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

public interface JalvivikBaseApi<T extends BaseEntity> {
    @ApiOperation("创建单个对象")
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    T create(@Valid @RequestBody T entity);

    @ApiOperation("更新单个对象")
    @RequestMapping(value = "/update", method = RequestMethod.POST)
    T update(@Valid @RequestBody T entity);

    @ApiOperation("创建或者更新单个对象")
    @RequestMapping(value = "/createOrUpdate", method = RequestMethod.POST)
    T createOrUpdate(@Valid @RequestBody T entity);

    /**
     * Reports the service's removal result as a Boolean rather than raising an error when nothing
     * was removed.
     */
    @ApiOperation("根据ID删除单个对象")
    @RequestMapping(value = "/delete", method = RequestMethod.POST)
    Boolean delete(@RequestParam("id") Long id);

    @ApiOperation("根据ID集合删除多个对象")
    @RequestMapping(value = "/deleteByIds", method = RequestMethod.POST)
    Boolean deleteByIds(@RequestBody @Valid @Size(min = 1, message = "至少要删除一个Id") List<Long> ids);

    @ApiOperation("根据ID获取单个对象")
    @RequestMapping(value = "/get", method = RequestMethod.POST)
    T get(@RequestParam("id") Long id);

    @ApiOperation("根据ID集合查询多个对象")
    @RequestMapping(value = "/getByIds", method = RequestMethod.POST)
    List<T> getByIds(@RequestBody @Valid @Size(min = 1, message = "至少要查询一个Id") List<Long> ids);

    /**
     * Mixes new and existing objects in one call; see JalvivikBaseController for what comes back
     * when the batch fails.
     */
    @ApiOperation("创建或更新多个对象")
    @RequestMapping(value = "/createOrUpdateBatch", method = RequestMethod.POST)
    List<T> createOrUpdateBatch(@RequestBody @Valid @Size(min = 1, message = "至少要创建或更新一个对象") List<T> entities);
}
