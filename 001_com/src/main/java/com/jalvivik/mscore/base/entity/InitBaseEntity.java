/*
 * Adds an initialisation id, exposed through InitAware, on top of the organisation-scoped entity.
 * Creation info is handled exactly as in AbstractBaseEntity.
 */
package com.jalvivik.mscore.base.entity;

import com.jalvivik.mscore.base.service.InitAware;

import java.time.LocalDateTime;

public abstract class InitBaseEntity extends AbstractBaseEntity implements InitAware {
    public static final String INIT_ID = "init_id";
    private Long initId;

    @Override
    public Long getInitId() {
        return initId;
    }

    /**
     * Returns this, so calls can be chained, unlike the void setters of the parent class.
     */
    public InitBaseEntity setInitId(Long initId) {
        this.initId = initId;
        return this;
    }

    /**
     * 设置创建信息
     */
    @Override
    public void setCreateInfo(Long createdBy, LocalDateTime createdAt, Long organizationAccountId, String createByName) {
        // Only delegates, so creation behaviour is identical to AbstractBaseEntity.
        super.setCreateInfo(createdBy, createdAt, organizationAccountId, createByName);
    }
}
