/*
 * Wraps the MyBatis-Plus ServiceImpl so that saves, updates and removes stamp audit fields from
 * RequestContextHolder before delegating to the parent. New entities get an IdUtil id when none is
 * set, and saveOrUpdate picks create or update stamping by whether the id is present. Removes
 * first load the target rows, write their update time and account, and then delete them, failing
 * with BizException when rows are missing. The validateExists helpers count matching rows whose
 * delete_flag is false and throw on any hit.
 */
package com.jalvivik.mscore.base.service.impl;

import com.jalvivik.mscore.base.entity.BaseEntity;
import com.jalvivik.mscore.base.service.JalvivikBaseService;
import com.jalvivik.mscore.context.RequestContextHolder;
import com.jalvivik.mscore.exception.BizException;
import com.jalvivik.mscore.page.Pageable;
import com.jalvivik.mscore.tx.Tx;
import com.jalvivik.mscore.util.IdUtil;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

/**
 * T 实体 M， mapper
 */
public class JalvivikBaseServiceImpl<M extends BaseMapper<T>, T extends BaseEntity> extends ServiceImpl<M, T> implements JalvivikBaseService<T> {
    /**
     * Always stamps create info from the request context before inserting.
     */
    @Override
    @Tx
    public boolean save(T entity) {
        setNewEntityInfo(entity, true);
        return super.save(entity);
    }

    @Override
    public boolean save(T entity, boolean setCreateInfo) {
        setNewEntityInfo(entity, setCreateInfo);
        return super.save(entity);
    }

    @Override
    public List<T> getByIds(List<Long> ids) {
        return super.listByIds(ids);
    }

    /**
     * An id already on the entity is kept, so callers may preset ids; only null ids are drawn from
     * IdUtil.
     */
    protected void setNewEntityInfo(T entity, boolean setContextInfo) {
        if (entity.getId() == null) {
            entity.setId(IdUtil.getInstance().nextId());
        }
        if (setContextInfo) {
            entity.setCreateInfo(RequestContextHolder.getAccountId(), RequestContextHolder.getAccessTime(), RequestContextHolder.getName());
        }
    }


    @Override
    @Tx
    public boolean saveBatch(Collection<T> entityList) {
        setBatchNewEntityInfo(entityList);
        return super.saveBatch(entityList);
    }

    /**
     * 批量保存
     *
     * @param entities
     * @return
     */
    @Override
    public boolean saveBatchEntities(List<T> entities, boolean setCreateInfo) {
        // True routes through the overridden saveBatch, which stamps each entity; false goes
        // straight to the parent's batch insert, where this class neither assigns ids nor fills
        // create info.
        if (setCreateInfo) {
            return saveBatch(entities);
        }
        return super.saveBatch(entities, DEFAULT_BATCH_SIZE);
    }


    private void setBatchNewEntityInfo(Collection<T> entityList) {
        for (T entity : entityList) {
            setNewEntityInfo(entity, true);
        }
    }


    @Override
    @Tx
    public boolean saveBatch(Collection<T> entityList, int batchSize) {
        setBatchNewEntityInfo(entityList);
        return super.saveBatch(entityList, batchSize);
    }


    @Override
    @Tx
    public boolean saveOrUpdate(T entity) {
        setEntityInfo(entity);
        return super.saveOrUpdate(entity);
    }

    /**
     * A present id means update, so id 7 gets only update info; a null id gets a new id and create
     * info.
     */
    private void setEntityInfo(T entity) {
        if (entity.getId() != null) {
            setUpdateEntityInfo(entity);
        } else {
            setNewEntityInfo(entity, true);
        }
    }

    @Override
    @Tx
    public boolean saveOrUpdate(T entity, Wrapper<T> updateWrapper) {
        setEntityInfo(entity);
        return super.saveOrUpdate(entity, updateWrapper);
    }


    @Override
    @Tx
    public boolean saveOrUpdateBatch(Collection<T> entityList) {
        setBatchEntityInfo(entityList);
        return super.saveOrUpdateBatch(entityList);
    }


    @Override
    @Tx
    public boolean saveOrUpdateBatch(Collection<T> entityList, int batchSize) {
        setBatchEntityInfo(entityList);
        return super.saveOrUpdateBatch(entityList, batchSize);
    }


    private void setBatchEntityInfo(Collection<T> entityList) {
        for (T entity : entityList) {
            setEntityInfo(entity);
        }
    }


    @Override
    @Tx
    public boolean updateById(T entity) {
        setUpdateEntityInfo(entity);
        return super.updateById(entity);
    }

    @Override
    @Tx
    public boolean updateById(T entity, boolean setContextInfo) {
        // True calls the overridden single-argument updateById, which stamps update info; false
        // calls the parent directly, so the entity's update fields are written as given.
        if (setContextInfo) {
            return updateById(entity);
        }
        return super.updateById(entity);
    }

    private void setUpdateEntityInfo(T entity) {
        entity.setUpdateInfo(RequestContextHolder.getAccountId(), RequestContextHolder.getAccessTime(), RequestContextHolder.getName());
    }

    @Override
    @Tx
    public boolean update(T entity, Wrapper<T> updateWrapper) {
        if (entity != null) {
            setUpdateEntityInfo(entity);
        }
        // Only an UpdateWrapper can set columns, so update_by and update_time are also written
        // through it, which covers a null entity; other wrapper types rely on the entity stamp
        // alone.
        if (updateWrapper instanceof UpdateWrapper) {
            UpdateWrapper xUpdateWrapper = (UpdateWrapper) updateWrapper;
            xUpdateWrapper.set("update_by", RequestContextHolder.getAccountId());
            xUpdateWrapper.set("update_time", RequestContextHolder.getAccessTime());
            return super.update(entity, xUpdateWrapper);
        }
        return super.update(entity, updateWrapper);
    }



    @Override
    public boolean updateBatchById(Collection<T> entityList) {
        setBatchUpdateEntityInfo(entityList);
        return super.updateBatchById(entityList);
    }


    @Override
    @Tx
    public boolean updateBatchById(Collection<T> entityList, int batchSize) {
        setBatchUpdateEntityInfo(entityList);
        return super.updateBatchById(entityList, batchSize);
    }

    private void setBatchUpdateEntityInfo(Collection<T> entityList) {
        for (T entity : entityList) {
            setUpdateEntityInfo(entity);
        }
    }


    /**
     * 逻辑删除
     *
     * @param id
     * @return
     */
    @Override
    @Tx
    public boolean removeById(Serializable id) {
        // Loads the row first, so a missing or already removed id fails up front with
        // BizException. The update time and account are then saved through the overridden
        // updateById, which also stamps update info, before the removal.
        T old = super.getById(id);
        if (old == null) {
            throw new BizException("数据不存在或者已经删除！");
        }
        old.setUpdateTime(RequestContextHolder.getAccessTime());
        old.setUpdateBy(RequestContextHolder.getAccountId());
        updateById(old);
        return super.removeById(id);
    }


    @Override
    public boolean removeByIds(Collection<? extends Serializable> idList) {
        // The loaded row count must equal the id count: one unknown id fails the whole call before
        // anything is written, and so do repeated ids, since the lookup returns each row once.
        Collection<T> olds = super.listByIds(idList);
        if (olds.size() != idList.size()) {
            throw new BizException("部分数据不存在或者已经删除！");
        }
        for (T old : olds) {
            old.setUpdateTime(RequestContextHolder.getAccessTime());
            old.setUpdateBy(RequestContextHolder.getAccountId());
        }
        updateBatchById(olds);
        return super.removeByIds(idList);
    }



    @Tx
    public boolean removeByMap(Map<String, Object> columnMap) {
        // An empty match throws rather than returning false. The ids are taken from the loaded
        // rows, so the removal hits exactly the rows that were stamped.
        Collection<T> olds = super.listByMap(columnMap);
        if (CollectionUtils.isEmpty(olds)) {
            throw new BizException("数据不存在或者已经删除！");
        }
        for (T old : olds) {
            old.setUpdateTime(RequestContextHolder.getAccessTime());
            old.setUpdateBy(RequestContextHolder.getAccountId());
        }
        updateBatchById(olds);
        List<Long> idList = olds.stream().map(BaseEntity::getId).collect(Collectors.toList());
        return super.removeByIds(idList);
    }


    /**
     * Builds a MyBatis-Plus page from the query's page number and size.
     */
    protected IPage<T> getPage(Pageable query) {
        return new Page(query.getPageNumber(), query.getPageSize());
    }

    /**
     * Throws exceptionMsg when any undeleted row has field equal to value. A positive excludeId
     * leaves that row out, so an edit of row 5 does not clash with itself, and a null field counts
     * every undeleted row.
     */
    protected void validateExists(Long excludeId, String field, Object value, String exceptionMsg) {
        QueryWrapper<T> query = new QueryWrapper();
        if (excludeId != null && excludeId > 0) {
            query.ne("id_", excludeId);
        }
        if (field != null) {
            query.eq(field, value);
        }
        query.eq("delete_flag", false);
        Integer count = baseMapper.selectCount(query);
        if (count > 0) {
            throw new BizException(exceptionMsg);
        }
    }

    protected void validateExists(Long excludeId, List<String> fields, List<Object> values, String exceptionMsg) {
        // Null or empty fields or values skip the check entirely.
        if (CollectionUtils.isEmpty(fields) || CollectionUtils.isEmpty(values)) {
            return;
        }
        QueryWrapper<T> query = new QueryWrapper();
        if (excludeId != null && excludeId > 0) {
            query.ne("id_", excludeId);
        }
        // Fields and values pair up by index into an AND of equalities: for example, [code,
        // org_id] with [A1, 3] gives code = A1 and org_id = 3. Values must be at least as long as
        // fields.
        int size = fields.size();
        for (int i = 0; i < size; i++) {
            query.eq(fields.get(i), values.get(i));
        }
        query.eq("delete_flag", false);
        Integer count = baseMapper.selectCount(query);
        if (count > 0) {
            throw new BizException(exceptionMsg);
        }
    }
}
