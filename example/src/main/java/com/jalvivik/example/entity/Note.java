/*
 * Note table row: a title and free content on top of the columns inherited from
 * VersionTenantBaseEntity.
 */
package com.jalvivik.example.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.jalvivik.mscore.base.entity.VersionTenantBaseEntity;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@TableName("note")
public class Note extends VersionTenantBaseEntity {

    /**
     * Enforced where the entity is validated; this message is what the caller gets back.
     */
    @NotBlank(message = "标题不能为空")
    private String title;

    private String content;
}
