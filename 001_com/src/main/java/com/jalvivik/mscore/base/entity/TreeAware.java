package com.jalvivik.mscore.base.entity;

/**
 * 树结构
 *
 */
public interface TreeAware {

    /**
     * 获取父Id
     */
    Long getPid();

    /**
     * 获取Id
     */
    Long getId();
}
