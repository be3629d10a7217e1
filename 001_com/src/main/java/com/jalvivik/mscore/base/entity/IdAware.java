package com.jalvivik.mscore.base.entity;

/**
 * 含有Id字段的对象
 *
 */
public interface IdAware {

    /**
     * 获取id
     */
    Long getId();
}
