/*
 * Binds the jalvivik.sql properties into two lists: tables excluded from tenant filtering and
 * sqlIds excluded from it. It also keeps a set copy of each list for lookups. Each setter rebuilds
 * its set, so a list and its set stay in step as long as they change only through the setters.
 */
package com.jalvivik.mscore.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * sql配置项
 */
@Component
@ConfigurationProperties(prefix="jalvivik.sql")
public class JalvivikSqlProperties {
    /**
     * 不需要租户过滤的表名
     */
    private List<String> excludeTenantTable = new ArrayList<>(0);
    /**
     * 不需要租户过滤的sqlId
     */
    private List<String> excludeTenantSqlId = new ArrayList<>(0);

    /**
     * Both sets start empty, so lookups work when the properties are absent from the
     * configuration.
     */
    private Set<String> excludeTenantTableSet = new HashSet<>(0);
    private Set<String> excludeTenantSqlIdSet = new HashSet<>(0);

    public List<String> getExcludeTenantTable() {
        return excludeTenantTable;
    }

    public void setExcludeTenantTable(List<String> excludeTenantTable) {
        this.excludeTenantTable = excludeTenantTable;
        // A null or empty list gives an empty set, so callers never get a null set. Duplicates
        // collapse, so [a, a, b] becomes {a, b}.
        if (CollectionUtils.isEmpty(excludeTenantTable)) {
            this.excludeTenantTableSet = new HashSet<>(0);
        } else {
            this.excludeTenantTableSet = new HashSet<>(excludeTenantTable);
        }
    }

    public List<String> getExcludeTenantSqlId() {
        return excludeTenantSqlId;
    }

    public void setExcludeTenantSqlId(List<String> excludeTenantSqlId) {
        this.excludeTenantSqlId = excludeTenantSqlId;
        if (CollectionUtils.isEmpty(excludeTenantSqlId)) {
            this.excludeTenantSqlIdSet = new HashSet<>(0);
        } else {
            this.excludeTenantSqlIdSet = new HashSet<>(excludeTenantSqlId);
        }
    }

    public Set<String> getExcludeTenantTableSet() {
        return excludeTenantTableSet;
    }

    public Set<String> getExcludeTenantSqlIdSet() {
        return excludeTenantSqlIdSet;
    }
}
