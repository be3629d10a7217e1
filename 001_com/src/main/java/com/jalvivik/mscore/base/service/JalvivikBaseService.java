/*
 * Adds to the MyBatis-Plus IService save and update variants whose boolean flag decides whether
 * audit info is stamped, plus loading by a list of ids.
 */
package com.jalvivik.mscore.base.service;

import com.jalvivik.mscore.base.entity.BaseEntity;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

/**
 * T 实体
 *
 */
public interface JalvivikBaseService<T extends BaseEntity> extends IService<T> {
    boolean save(T entity, boolean setCreateInfo);

    boolean saveBatchEntities(List<T> entities, boolean setCreateInfo);

    boolean updateById(T entity, boolean setContextInfo);

    List<T> getByIds(List<Long> ids);
}
