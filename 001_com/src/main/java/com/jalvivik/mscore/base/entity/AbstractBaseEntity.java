/*
 * Extends BaseEntity with an organisation account id. Its creation setter stores that id together
 * with the base creation fields.
 */
package com.jalvivik.mscore.base.entity;

import java.time.LocalDateTime;

public abstract class AbstractBaseEntity extends BaseEntity {
    /**
     * Column name for orgAccountId, kept as a constant for building queries by column.
     */
    public static final String ORG_ACCOUNT_ID = "org_account_id";
    private Long orgAccountId;

    public Long getOrgAccountId() {
        return orgAccountId;
    }

    public void setOrgAccountId(Long orgAccountId) {
        this.orgAccountId = orgAccountId;
    }

    /**
     * 设置创建信息
     */
    public void setCreateInfo(Long createdBy, LocalDateTime createdAt, Long organizationAccountId, String createByName) {
        // The base creation fields are set first, then the organisation id.
        super.setCreateInfo(createdBy, createdAt, createByName);
        setOrgAccountId(organizationAccountId);
    }
}
