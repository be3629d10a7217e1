/*
 * Adds a version number, marked with MyBatis-Plus @Version for optimistic locking, to BaseEntity.
 * New records start at version 1, and updates leave the number to the library.
 */
package com.jalvivik.mscore.base.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.Version;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.time.LocalDateTime;

public class VersionBaseEntity extends BaseEntity implements Serializable {
    public static final String VERSION = "version_";
    /**
     * 版本号【用于乐观锁】
     */
    @Version
    @ApiModelProperty("数据版本[更新时必填]")
    @TableField(VERSION)
    private Integer version;

    /**
     * 设置创建信息
     */
    @Override
    public void setCreateInfo(Long createdBy, LocalDateTime createdAt, String createByName) {
        super.setCreateInfo(createdBy, createdAt, createByName);
        // Every new record starts at version 1. This happens after the base fields are set, so it
        // cannot be overwritten by them.
        this.version = 1;
    }

    /**
     * 设置更新信息
     */
    @Override
    public void setUpdateInfo(Long updatedBy, LocalDateTime updatedAt, String updateByName) {
        // Leaves version as the client sent it, which is why the API doc marks it as required on
        // update.
        super.setUpdateInfo(updatedBy, updatedAt, updateByName);
    }
}
