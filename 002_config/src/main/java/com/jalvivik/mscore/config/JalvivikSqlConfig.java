/*
 * Registers two MyBatis-Plus interceptors as Spring beans: one for paging and one for optimistic
 * locking. The pagination interceptor runs a parser chain that first checks for whole-table update
 * and delete, then adds the tenant condition. Statements whose mapped-statement id is listed in
 * JalvivikSqlProperties skip that chain, and tables excluded through JalvivikTenantHandler skip
 * the tenant condition. Paging uses GBaseDialect with pages capped at 3000 rows, and the tenant
 * handler is built once and cached in handlerMap.
 */
package com.jalvivik.mscore.config;

import com.baomidou.mybatisplus.core.parser.ISqlParser;
import com.baomidou.mybatisplus.core.parser.SqlParserHelper;
import com.baomidou.mybatisplus.extension.parsers.BlockAttackSqlParser;
import com.baomidou.mybatisplus.extension.plugins.OptimisticLockerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.PaginationInterceptor;
import com.baomidou.mybatisplus.extension.plugins.tenant.TenantSqlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.mapping.MappedStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Sql 配置类
 *
 */
@Configuration
public class JalvivikSqlConfig {

    private static final Logger log = LoggerFactory.getLogger(JalvivikSqlConfig.class);

    /**
     * Key under which the single tenant handler is cached in handlerMap.
     */
    public static final String JALVIVIK_TENANT_HANDLER = "jalvivik_tenant_handler";
    /**
     * 分页大小最大值 - 避免前端输入特别大的数值带来内存占用问题
     */
    public static final int PAGE_SIZE_MAXLIMIT = 3000;

    /**
     * 配置sql配置
     */
    @Autowired
    private JalvivikSqlProperties sqlProperties;

    /**
     * Holds at most one handler, so a second call of getTenantFilter reuses it instead of building
     * another.
     */
    private Map<String, JalvivikTenantHandler> handlerMap = new HashMap<>(1);

    /**
     * 分页插件
     */
    @Bean
    public PaginationInterceptor paginationInterceptor() {
        PaginationInterceptor paginationInterceptor = new PaginationInterceptor();
        //添加sql解析器
        paginationInterceptor.setSqlParserList(getTenantFilter());
        // Returning true skips the whole parser chain for that statement, so listed sqlIds get
        // neither the tenant condition nor the whole-table check.
        paginationInterceptor.setSqlParserFilter(metaObject -> {
            MappedStatement ms = SqlParserHelper.getMappedStatement(metaObject);
            String sqlId = ms.getId();
            // A null properties bean gives an empty set, so nothing is excluded. The set is read
            // on every statement, so it follows the latest setter call.
            Set<String> excludeTenantSqlIdSet = sqlProperties == null ? new HashSet<>(0) : sqlProperties.getExcludeTenantSqlIdSet();
            boolean exclude = excludeTenantSqlIdSet.contains(sqlId);
            log.debug(">>> sqlId:{}, exclude:{}", sqlId, exclude);
            return exclude;
        });
        paginationInterceptor.setDialect(new GBaseDialect());
        // Requested page sizes above the cap are cut to 3000 rows by the interceptor.
        paginationInterceptor.setLimit(PAGE_SIZE_MAXLIMIT);
        return paginationInterceptor;
    }

    /**
     * 租户过滤
     */
    private List<ISqlParser> getTenantFilter() {
        List<ISqlParser> sqlParserList = new ArrayList<>();
        //防止全表更新与删除插件
        sqlParserList.add(new BlockAttackSqlParser());

        //多租户插件配置
        TenantSqlParser tenantSqlParser = new TenantSqlParser();
        // 多租户处理器
        JalvivikTenantHandler jalvivikTenantHandler = handlerMap.get(JALVIVIK_TENANT_HANDLER);
        // The excluded tables are captured when the handler is first built. A later setter call
        // replaces the set in the properties, and the handler keeps the old one.
        if (jalvivikTenantHandler == null) {
            Set<String> excludeTenantTableSet = sqlProperties == null ? new HashSet<>(0) : sqlProperties.getExcludeTenantTableSet();
            jalvivikTenantHandler = new JalvivikTenantHandler(excludeTenantTableSet);
            handlerMap.put(JALVIVIK_TENANT_HANDLER, jalvivikTenantHandler);
        }
        tenantSqlParser.setTenantHandler(jalvivikTenantHandler);
        // Parsers run in list order, so the whole-table check sees the statement before the tenant
        // condition adds its own WHERE clause.
        sqlParserList.add(tenantSqlParser);
        return sqlParserList;
    }

    /**
     * sql乐观锁
     */
    @Bean
    public OptimisticLockerInterceptor optimisticLockerInterceptor() {
        return new OptimisticLockerInterceptor();
    }
}
