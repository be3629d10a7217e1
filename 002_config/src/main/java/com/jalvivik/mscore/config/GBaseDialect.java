/*
 * Builds the paging SQL for the pagination interceptor by appending a two-placeholder LIMIT clause
 * to the query; JalvivikSqlConfig installs it as the dialect of that interceptor.
 */
package com.jalvivik.mscore.config;

import com.baomidou.mybatisplus.extension.plugins.pagination.DialectModel;
import com.baomidou.mybatisplus.extension.plugins.pagination.dialects.IDialect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GBaseDialect implements IDialect {

    private static final Logger log = LoggerFactory.getLogger(GBaseDialect.class);

    /**
     * 分页语句: LIMIT offset,limit
     */
    @Override
    public DialectModel buildPaginationSql(String originalSql, long offset, long limit) {
        String sql = originalSql + " LIMIT ?,?";
        // setConsumerChain binds offset then limit to the two placeholders in order, so an offset
        // of 20 and a limit of 10 run as LIMIT 20,10.
        DialectModel dialectModel = new DialectModel(sql, offset, limit).setConsumerChain();
        log.info(">>>GBaseDialect>>>sql:{}", sql);
        return dialectModel;
    }
}
