package com.jalvivik.mscore.base.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 实体基类: id, creator and updater (id, time, name) and the logical-delete flag. Ids are set by
 * the service from IdUtil, not by the database.
 */
@Data
public class BaseEntity implements IdAware, Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(value = "id_", type = IdType.INPUT)
    private Long id;

    @TableField("create_by")
    private Long createBy;

    @TableField("create_time")
    private LocalDateTime createTime;

    @TableField("create_by_name")
    private String createByName;

    @TableField("update_by")
    private Long updateBy;

    @TableField("update_time")
    private LocalDateTime updateTime;

    @TableField("update_by_name")
    private String updateByName;

    /**
     * 逻辑删除标识; a new row starts as not deleted.
     */
    @TableLogic(value = "false", delval = "true")
    @TableField("delete_flag")
    private Boolean deleteFlag = false;

    /**
     * 设置创建信息
     */
    public void setCreateInfo(Long createdBy, LocalDateTime createdAt, String createByName) {
        this.createBy = createdBy;
        this.createTime = createdAt;
        this.createByName = createByName;
    }

    /**
     * 设置更新信息
     */
    public void setUpdateInfo(Long updatedBy, LocalDateTime updatedAt, String updateByName) {
        this.updateBy = updatedBy;
        this.updateTime = updatedAt;
        this.updateByName = updateByName;
    }
}
