/*
 * Supplies the tenant condition that the tenant parser adds to SQL: the column org_account_id, its
 * value for the current request, and the tables that skip the condition. The value comes from the
 * context vars first, then the request token, then the value stored under org_account_id. If none
 * of these gives one, it falls back to GlobalConstant.NOT_EXITS_ID. JalvivikSqlConfig builds the
 * one instance and hands it the set of excluded tables.
 */
package com.jalvivik.mscore.config;

import com.jalvivik.mscore.constant.GlobalConstant;
import com.jalvivik.mscore.context.RequestContextHolder;
import com.jalvivik.mscore.token.TokenParser;
import com.baomidou.mybatisplus.extension.plugins.tenant.TenantHandler;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 多租户处理器
 *
 */
public class JalvivikTenantHandler implements TenantHandler {

    private static final Logger log = LoggerFactory.getLogger(JalvivikTenantHandler.class);

    private static final String ORG_ACCOUNT_ID = "org_account_id";

    private Set<String> excludeTenantTableSet;

    /**
     * Only code in this package can build it. A null or empty set becomes a fresh empty set;
     * otherwise the given set is held as is.
     */
    JalvivikTenantHandler(Set<String> excludeTenantTableSet) {
        if (CollectionUtils.isEmpty(excludeTenantTableSet)) {
            this.excludeTenantTableSet = new HashSet<>(0);
        } else {
            this.excludeTenantTableSet = excludeTenantTableSet;
        }
    }

    /**
     * 获取要过滤的租户id值
     *
     * @param where 是否在where语句上
     */
    @Override
    public Expression getTenantId(boolean where) {
        // A value set explicitly in the context vars wins over the token. It must be a decimal
        // number in text form, or Long.valueOf throws NumberFormatException; for example "42"
        // gives 42.
        Object handSetOrgAccountId = RequestContextHolder.getContextVars().get(ORG_ACCOUNT_ID);
        if (handSetOrgAccountId != null) {
            return new LongValue(Long.valueOf(handSetOrgAccountId.toString()));
        }
        // Outside a request context, e.g. in a background job, there is no token to read.
        Long orgAccountId = RequestContextHolder.isNotNullRequestContext() ? RequestContextHolder.getOrgAccountId() : null;
        // Both a missing id and the Feign default id fall through to the value stored under
        // org_account_id.
        if (orgAccountId == null || Objects.equals(TokenParser.FEIGN_DEFAULT_ID, orgAccountId)) {
            Object o = RequestContextHolder.get(ORG_ACCOUNT_ID);
            if (o != null) {
                orgAccountId = Long.valueOf(o.toString());
            }
        }
        // Still missing: the unbound id GlobalConstant.NOT_EXITS_ID, as getBindOrgAccountId gives.
        return new LongValue(orgAccountId == null ? GlobalConstant.NOT_EXITS_ID : orgAccountId);
    }

    /**
     * 过滤表字段名称, 需与数据表字段名保持一致
     */
    @Override
    public String getTenantIdColumn() {
        return ORG_ACCOUNT_ID;
    }

    /**
     * 当前表是否需要过滤租户字段
     * <p>
     * true:  表示不过滤租户数据
     * false: 表示要多租户过滤数据
     */
    @Override
    public boolean doTableFilter(String tableName) {
        // Names match exactly and case-sensitively, so listing T_USER does not exclude t_user.
        boolean exclude = excludeTenantTableSet.contains(tableName);
        log.debug(">>> tableName:{}, exclude:{}", tableName, exclude);
        return exclude;
    }

}
