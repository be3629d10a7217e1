/*
 * Combines the optimistic-lock version of VersionBaseEntity with an organisation account id on a
 * single BaseEntity subclass. It does this without extending either of them. Creation sets version
 * to 1, but, unlike AbstractBaseEntity, it does not set the organisation id.
 */
package com.jalvivik.mscore.base.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.Version;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.time.LocalDateTime;

public class VersionTenantBaseEntity extends BaseEntity implements Serializable {
    public static final String VERSION = "version_";
    /**
     * Same column and locking setup as VersionBaseEntity, declared again here because this class
     * extends BaseEntity directly.
     */
    @Version
    @ApiModelProperty("数据版本[更新时必填]")
    @TableField(VERSION)
    private Integer version;

    public static final String ORG_ACCOUNT_ID = "org_account_id";
    private Long orgAccountId;

    public Long getOrgAccountId() {
        return orgAccountId;
    }

    /**
     * Keeps the organisation id from being taken from request JSON. It must be set in code.
     */
    @JsonIgnore
    public void setOrgAccountId(Long orgAccountId) {
        this.orgAccountId = orgAccountId;
    }

    /**
     * 设置创建信息
     */
    @Override
    public void setCreateInfo(Long createdBy, LocalDateTime createdAt, String createByName) {
        // Takes no organisation id, so callers have to call setOrgAccountId separately when
        // creating a record.
        super.setCreateInfo(createdBy, createdAt, createByName);
        this.version = 1;
    }

    /**
     * 设置更新信息
     */
    @Override
    public void setUpdateInfo(Long updatedBy, LocalDateTime updatedAt, String updateByName) {
        // Only delegates, leaving the version to the @Version handling.
        super.setUpdateInfo(updatedBy, updatedAt, updateByName);
    }
}
