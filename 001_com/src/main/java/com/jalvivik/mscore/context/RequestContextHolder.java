/*
 * Keeps the current request, its RequestContext and a map of named variables in thread-locals so
 * code on the request thread can read the token, headers and tenant binding without passing them
 * around. initContextHolders fills all three at the start of a request and resetContextHolders
 * clears them at the end. copyContext and copyContextVar install a captured context on another
 * thread. Token accessors throw BizException when no token is available, while header, variable
 * and access-time lookups fall back to empty or current values when nothing is bound.
 */
package com.jalvivik.mscore.context;

import com.jalvivik.mscore.constant.HeaderConstant;
import com.jalvivik.mscore.exception.BizException;
import com.jalvivik.mscore.token.Token;
import com.jalvivik.mscore.token.TokenParser;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.NamedThreadLocal;

import static com.jalvivik.mscore.constant.GlobalConstant.NOT_EXITS_ID;

public class RequestContextHolder {

    /**
     * Thread-locals are per thread, so work on other threads sees nothing until
     * RequestContextHoldThread or copyContext installs values there.
     */
    private static final ThreadLocal<HttpServletRequest> requestHolder = new NamedThreadLocal<HttpServletRequest>("AMC Request Holder");

    private static final ThreadLocal<RequestContext> contextHolder = new NamedThreadLocal<RequestContext>("AMC Context Holder");

    private static final ThreadLocal<Map<String, Object>> contextVarHolder = new NamedThreadLocal<Map<String, Object>>("AMC Context Variable Holder");

    public static final String ORG_ACCOUNT_ID_ALL_MS = "org_account_id_all_ms";

    public static final String ORG_ACCOUNT_ID = "org_account_id";

    /**
     * Must run when the request ends; pooled threads keep thread-local values, so skipping it
     * leaks one request's context into the next one on that thread.
     */
    public static void resetContextHolders() {
        requestHolder.remove();
        contextHolder.remove();
        contextVarHolder.remove();
    }

    public static void initContextHolders(HttpServletRequest requestWrapper) {
        initContextHolders(requestWrapper, false);
    }

    public static void initContextHolders(
            HttpServletRequest requestWrapper, boolean tokenExclude) {

        requestHolder.set(requestWrapper);
        RequestContext context = RequestContext.builder().build().setTokenExclude(tokenExclude).setStart(System.currentTimeMillis())
                .setHeaders(requestWrapper).setParameters(requestWrapper).setBody(requestWrapper).setAccessTime(LocalDateTime.now());
        // Excluded requests skip token parsing, leaving the token null for getToken to replace
        // with the default.
        if (!tokenExclude) {
            context.setToken();
        }
        contextHolder.set(context);

        // Each request gets a fresh ConcurrentHashMap, so variables never carry over from an
        // earlier request.
        contextVarHolder.set(new ConcurrentHashMap<>());
    }

    public static void copyContext(RequestContext contextOuter) {
        // Headers, parameters and body are shared by reference with the outer context, but the
        // token is parsed again from the headers and the access time is the moment of copying.
        RequestContext copyContext = RequestContext.builder().build().setTokenExclude(contextOuter.getTokenExclude()).setStart(contextOuter.getStart())
                .setHeaders(contextOuter.getHeadersMap()).setParameters(contextOuter.getParametersMap()).setBody(contextOuter.getBody())
                .setAccessTime(LocalDateTime.now()).setToken();
        contextHolder.set(copyContext);
    }

    public static void copyContextVar(Map<String, Object> varMap) {
        contextVarHolder.set(varMap);
    }

    public static HttpServletRequest getRequest() {
        return requestHolder.get();
    }

    public static RequestContext getContext() {
        return contextHolder.get();
    }

    public static Map<String, String> getHeadersMap() {
        RequestContext context = getContext();
        if (context == null) {
            // The empty map is not stored, so entries put into it are lost.
            return new HashMap<>(0);
        }
        return context.getHeadersMap();
    }

    public static boolean isFeignRemoteCall() {
        RequestContext context = getContext();
        if (context == null) {
            return false;
        }
        Map<String, String> headersMap = context.getHeadersMap();
        if (headersMap == null) {
            return false;
        }
        String headerValue = headersMap.getOrDefault(HeaderConstant.JALVIVIK_HEADER_FEIGN_REMOTE_CALL, "");
        return Objects.equals(headerValue, HeaderConstant.JALVIVIK_HEADER_FEIGN_REMOTE_CALL_VALUE);
    }

    public static Map<String, Object> getContextVars() {
        Map<String, Object> varMap = contextVarHolder.get();
        if (varMap == null) {
            // Same here: use put, not the returned empty map, to add variables outside a bound
            // context.
            return new HashMap<>(0);
        }
        return varMap;
    }

    /**
     * 是否 RequestContext 不为空
     */
    public static boolean isNotNullRequestContext() {
        return getContext() != null;
    }

    // ---------------------------------------------------------------------
    // ----------------------------业务上下文-----------------------------
    // ---------------------------------------------------------------------

    public static long getTiming() {
        // Requires a bound context; e.g. start 1000 and now 1250 give 250 milliseconds elapsed.
        return System.currentTimeMillis() - contextHolder.get().getStart();
    }

    /**
     * Same checks as getToken but with no default for excluded requests: a missing context or a
     * missing token both throw BizException.
     */
    private static Token getTokenFromContext() {
        RequestContext requestContext = getRequestContext();
        Token token = requestContext.getToken();
        if (token == null) {
            throw new BizException("上下文获取TOKEN失败，请联系管理员");
        }

        return token;
    }

    private static RequestContext getRequestContext() {
        RequestContext requestContext = contextHolder.get();
        if (requestContext == null) {
            throw new BizException("上下文获取失败，请联系管理员");
        }
        return requestContext;
    }

    public static Long getAccountId() {
        return getToken().getAccountId();
    }

    public static String getName() {
        return getToken().getName();
    }

    public static Long getOrgAccountId() {
        return getToken().getOrgAccountId();
    }

    @Deprecated
    public static Long getOrganizationAccountId() {
        return getToken().getOrgAccountId();
    }

    public static Long getApplicationId() {
        return getToken().getApplicationId();
    }

    public static Long getSystemId() {
        return getToken().getSystemId();
    }

    public static String getCustomData() {
        return getToken().getCustomData();
    }

    /**
     * Requires a bound context. With tokenExclude true and no token it returns
     * TokenParser.defaultToken(); with tokenExclude false and no token it throws BizException; a
     * present token is returned either way.
     */
    private static Token getToken() {
        RequestContext context = getContext();

        Boolean tokenExclude = context.getTokenExclude();
        Token token = context.getToken();
        if (tokenExclude && token == null) {
            return TokenParser.defaultToken();
        }

        if (token == null) {
            throw new BizException("上下文获取TOKEN失败，请联系管理员");
        }

        return token;
    }

    public static LocalDateTime getAccessTime() {
        RequestContext requestContext = contextHolder.get();

        // if requestContext is null then is init
        if (requestContext == null) {
            return LocalDateTime.now();
        }

        return requestContext.getAccessTime();
    }

    // ---------------------------------------------------------------------
    // ----------------------------租户相关-----------------------------
    // ---------------------------------------------------------------------

    /**
     * 绑定租户上下文
     *
     * @param orgAccountId 租户ID
     */
    public static void bind(Long orgAccountId) {
        put(ORG_ACCOUNT_ID, orgAccountId);
    }

    /**
     * 绑定所有租户上下文
     *
     * @param orgAccountId 租户ID
     */
    public static void bindAllContext(Long orgAccountId) {
        // Sets the tenant id and the all-tenants flag that getOrgAccountIdAllMS reads back.
        put(ORG_ACCOUNT_ID, orgAccountId);
        put(ORG_ACCOUNT_ID_ALL_MS, true);
    }

    /**
     * 获取是否绑定所有租户
     *
     * @return boolean true: 所有租户 false: 单租户
     */
    public static boolean getOrgAccountIdAllMS() {
        Object o = RequestContextHolder.get(ORG_ACCOUNT_ID_ALL_MS);

        // Only a Boolean true counts; a string "true" or any other value returns false.
        return (o != null && Objects.equals(o, true));
    }

    /**
     * 获取绑定的租户 ID
     *
     * @return Long 租户 ID
     */
    public static Long getBindOrgAccountId() {
        Object o = RequestContextHolder.get(ORG_ACCOUNT_ID);
        if (o != null) {
            // Going through toString accepts a Long, an Integer or a numeric string, e.g. Integer
            // 5 gives 5L; a non-numeric value throws NumberFormatException, and no binding gives
            // NOT_EXITS_ID (0).
            return Long.valueOf(o.toString());
        }

        return NOT_EXITS_ID;
    }

    // ---------------------------------------------------------------------
    // --------------------------公共变量管理-------------------------------
    // ---------------------------------------------------------------------

    /**
     * 上下文 指定变量
     *
     * @param key    变量名
     * @param object 变量值
     */
    public static void put(String key, Object object) {
        Map<String, Object> vars = contextVarHolder.get();
        // Installs a map lazily when no request set one, so variables work on any thread; with a
        // ConcurrentHashMap a null key or value throws NullPointerException.
        if (vars == null) {
            vars = new ConcurrentHashMap<>();
            contextVarHolder.set(vars);
        }
        vars.put(key, object);
    }

    /**
     * 上下文 获取变量值
     *
     * @param key 变量名
     * @return 变量值，不存在时为 null
     */
    public static Object get(String key) {
        Map<String, Object> map = contextVarHolder.get();
        if (map != null) {
            return map.get(key);
        }
        return null;
    }


}
