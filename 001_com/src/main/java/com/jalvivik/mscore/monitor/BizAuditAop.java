/*
 * Audits public business-service calls and base-service calls by wrapping them, and publishes a
 * BizEvent after each successful call. Before a wrapped method runs, its name must start with one
 * of eight verb prefixes. After it returns, the arguments, the result JSON, the caller taken from
 * RequestContextHolder and the servlet request details are gathered into a BizInfoDTO. The two
 * advices share a marker in the request context vars. A base-service call sets the marker. The
 * next business call in the request sees the marker, publishes nothing, and clears it when it
 * finishes.
 */
package com.jalvivik.mscore.monitor;

import com.alibaba.fastjson.JSON;
import com.jalvivik.mscore.base.entity.BaseEntity;
import com.jalvivik.mscore.config.prop.JalvivikMonitorProperties;
import com.jalvivik.mscore.constant.HeaderConstant;
import com.jalvivik.mscore.context.RequestContext;
import com.jalvivik.mscore.context.RequestContextHolder;
import com.jalvivik.mscore.event.JalvivikEventPublisher;
import com.jalvivik.mscore.event.events.BizEvent;
import com.jalvivik.mscore.exception.BizException;
import com.jalvivik.mscore.monitor.dto.BizInfoDTO;
import com.jalvivik.mscore.token.Token;
import com.jalvivik.mscore.token.TokenParser;
import com.jalvivik.mscore.util.UUIDUtil;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 标准service方法[查询/新增/删除...]，会增加审计日志
 */
@Aspect
public class BizAuditAop {

    private static final Logger logger = LoggerFactory.getLogger(BizAuditAop.class);

    /**
     * Key of the marker in RequestContextHolder's context vars. Its value is a fresh UUID, but
     * only whether the key is present is ever checked.
     */
    public static final String AOP_EXECUTED = "AOP_EXECUTED";

    @Autowired
    private JalvivikEventPublisher eventPublisher;
    @Autowired
    private JalvivikMonitorProperties jalvivikMonitorProperties;

    // 业务service方法的事件类型：查询
    private static final String QUERY = "query";
    // 业务service方法的事件类型：未知
    private static final String UNKNOWN = "unknown";
    // 业务service方法的事件类型：删除
    private static final String REMOVE = "remove";
    // 业务service方法的事件类型：新增，更新
    private static final String SAVE = "save";
    // 业务service方法的事件类型：更新
    private static final String UPDATE = "update";
    // 业务service方法的事件类型：查询
    private static final String GET = "get";
    // 业务service方法的事件类型：查询
    private static final String FIND = "find";
    // 业务service方法的事件类型：执行有含义的动作
    private static final String VALIDATE = "validate";
    // 业务service方法的事件类型：执行有含义的动作
    private static final String DO = "do";
    // 业务service方法的事件类型：查询
    private static final String LIST = "list";

    /**
     * Matches methods declared by types in the mybatis-plus service impl package.
     * doBaseServiceAround combines it with the public-method filter.
     */
    @Pointcut("execution(* com.baomidou.mybatisplus.extension.service.impl.*.*(..))")
    private void jalvivikBaseService() {
    }

    // 业务service方法
    @Pointcut("execution(* com.*.*.biz.service.impl.*.*(..))")
    private void bizServices() {
    }

    /**
     * Restricts both advices to public methods, so the naming rule never applies to non-public
     * helpers.
     */
    @Pointcut("execution(public * *(..))")
    private void anyPublicOperation() {
    }


    /**
     * 在执行业务方法前后执行切面方法
     */
    @Around(value = "bizServices() && anyPublicOperation()")
    public Object doBizAround(ProceedingJoinPoint pjp) throws Throwable {
        // Defaults to "not yet audited" when no context vars exist, so the call is still eligible
        // for an event.
        boolean executedAop = false;
        // The marker is read before proceeding. So only a base-service call made earlier in the
        // request suppresses this call's event. A base-service call made inside this method sets
        // the marker too late to affect it.
        Map<String, Object> contextVars = RequestContextHolder.getContextVars();
        if (contextVars != null) {
            executedAop = Objects.nonNull(contextVars.get(AOP_EXECUTED));
            logger.debug("BizAuditAop>doBizAround executedAop={}", executedAop);
        }
        try {
            // The executedAop flag only controls whether an event is published. The naming check
            // and the call itself happen either way.
            return getObject(pjp, executedAop);
        } finally {
            // 这里将标识位清空
            // Also when the call throws, so later business calls in the request are still audited.
            if (contextVars != null) {
                contextVars.remove(AOP_EXECUTED);
            }
        }
    }

    /**
     * 在执行baseService方法前后执行切面方法
     */
    @Around(value = "jalvivikBaseService() && anyPublicOperation()")
    public Object doBaseServiceAround(ProceedingJoinPoint pjp) throws Throwable {
        // 表示BaseService已经执行过了
        String uuid = UUIDUtil.getUUID();
        // The marker is not removed here. It stays in the context until a business-service advice
        // finishes and clears it.
        RequestContextHolder.getContextVars().put(AOP_EXECUTED, uuid);
        // baseService AOP始终不会执行日志
        return getObject(pjp, false);
    }


    /**
     * <br/>Description: 获取返回值，记录日志和参数
     */
    private Object getObject(ProceedingJoinPoint pjp, boolean executedAop) throws Throwable {
        Signature signature = pjp.getSignature();
        // Runs before proceed. A name without an allowed prefix throws BizException, the target
        // method never runs, and no event is published.
        checkMethodNaming(signature);
        boolean success = false;
        // Stays empty when the method returns null, so the log then holds only the argument text.
        String resultJson = "";
        try {
            Object object = pjp.proceed();
            // Set only after proceed returns. If the method throws, success stays false, the
            // finally block publishes nothing, and the exception propagates unchanged.
            success = true;
            if (object != null) {
                resultJson = getResultJson(object);
            }
            return object;
        } finally {
            boolean notNullRequestContext = RequestContextHolder.isNotNullRequestContext();
            Boolean enable = jalvivikMonitorProperties.getEnable();
            // All four conditions must hold. Monitoring must be enabled, a request context must
            // exist, the call must have succeeded, and no base-service marker may have been seen
            // at entry.
            if (success && enable && notNullRequestContext && !executedAop) {
                BizInfoDTO bizInfo = getBizInfoDTO(pjp);
                // Appends the result to the argument text, giving a log of the form "参数：[args
                // json]；返回值：{result json}".
                bizInfo.setLog(bizInfo.getLog() + resultJson);
                eventPublisher.publishEvent(new BizEvent(bizInfo));
            }
        }
    }

    private String getResultJson(Object object) {
        if (object == null) {
            return "";
        }
        try {
            // The prefix uses a full-width semicolon so the text reads as a continuation of the
            // argument log it is appended to.
            return "；返回值：" + JSON.toJSONString(object);
        } catch (Exception e) {
            e.printStackTrace();
            // A result that cannot be serialized still produces an audit entry, with fixed failure
            // text in place of the JSON.
            return "；返回值：获取失败";
        }
    }

    /**
     * <br/>Description: 获取业务日志
     */
    private BizInfoDTO getBizInfoDTO(ProceedingJoinPoint pjp) {
        // The event type and name come from the reflected Method. They are filled only for a
        // MethodSignature; otherwise those fields stay unset.
        final Object[] args = pjp.getArgs();
        Signature signature = pjp.getSignature();
        BizInfoDTO bizInfo = new BizInfoDTO();
        if (signature instanceof MethodSignature) {
            MethodSignature ms = (MethodSignature) signature;
            String name = ms.getMethod().getName();
            bizInfo.setEventType(getEvent(name));
            bizInfo.setEventName(name);

            // 处理自定义注解业务事件
            AuditLog annotation = ms.getMethod().getAnnotation(AuditLog.class);
            if (annotation != null) {
                // Only the annotation's value() is copied. Its message() is not read here.
                bizInfo.setEventDesc(annotation.value());
            }
        }

        // 以下设置事件参数日志
        String json = null;
        try {
            // On failure json stays null, so the log becomes "参数：null" rather than the event being
            // dropped.
            json = JSON.toJSONString(args);
        } catch (Exception e) {
            logger.error("{}，参数不能序列化", signature);
        }
        bizInfo.setLog("参数：" + json);
        if (args != null && args.length > 0) {
            // Sets remove duplicates but do not keep argument order. Two entities of the same
            // class give one class name, and equal ids give one pk.
            Set<String> classNames = new HashSet<>(4);
            Set<String> pks = new HashSet<>(4);
            for (Object arg : args) {
                if (arg != null) {
                    // Null arguments are skipped, so they add neither a class name nor a pk.
                    classNames.add(arg.getClass().getName());
                    if (arg instanceof BaseEntity) {
                        BaseEntity be = (BaseEntity) arg;
                        // String concatenation means an entity with a null id contributes the text
                        // "null".
                        pks.add("" + be.getId());
                    }
                }
            }
            bizInfo.setObjClz(String.join(",", classNames));
            // Both fields stay unset when the method has no arguments.
            bizInfo.setObjPk(String.join(",", pks));
        }

        // 以下设置审计信息
        // 租户ID
        Long organizationAccountId = RequestContextHolder.getOrgAccountId();
        Long accountId = RequestContextHolder.getAccountId();
        String name = RequestContextHolder.getName();
        LocalDateTime accessTime = RequestContextHolder.getAccessTime();
        bizInfo.setWhenTime(accessTime);
        bizInfo.setWho(accountId);
        bizInfo.setWhoName(name);
        // This sets the organization account from the request context. A token found below
        // overwrites it via setOrgAccountId.
        bizInfo.setCreateInfo(accountId, accessTime, organizationAccountId, name);
        // The trace id comes from the context's header map, not from the servlet request, so it is
        // available even when no servlet attributes are bound.
        bizInfo.setTraceId(RequestContextHolder.getHeadersMap().get(HeaderConstant.JALVIVIK_HEADER_TRACE_ID));

        ServletRequestAttributes attributes =
                (ServletRequestAttributes) org.springframework.web.context.request.RequestContextHolder.getRequestAttributes();
        // Without a bound servlet request, for example on a non-web thread, the IP and token
        // fields stay unset but the event is still built.
        if (attributes != null) {
            HttpServletRequest request = attributes.getRequest();
            bizInfo.setRemoteIp(request.getRemoteAddr());
            bizInfo.setXRealIp(request.getHeader(HeaderConstant.HEADER_X_REAL_IP));
            String token = request.getHeader(HeaderConstant.JALVIVIK_HEADER_TOKEN);
            try {
                RequestContext myContext = RequestContextHolder.getContext();
                // A token in the request header takes precedence over the token already stored in
                // the request context.
                if (StringUtils.isNotEmpty(token)) {
                    Token t = TokenParser.parseToken(token);
                    bizInfo.setOrgAccountId(t.getOrgAccountId());
                } else if (myContext != null) {
                    // 请求头中没有token时，从上下文中获取
                    Token t = myContext.getToken();
                    if (t != null) {
                        bizInfo.setOrgAccountId(t.getOrgAccountId());
                    }
                }
            } catch (Exception e) {
                // Token parsing errors are logged and swallowed, so a bad token only leaves the
                // org account as taken from the context; the audit event is still published.
                logger.error("Audit Error:", e);
            }
        }
        logger.debug("业务:{}执行成功!参数：{}", signature.toLongString(), json);
        return bizInfo;
    }


    /**
     * Checks the prefixes in order. For example, "saveBatch" maps to save, "updateById" to update,
     * and "listByIds", "doSync" or "validateCode" all map to query. These are the same eight
     * prefixes legalName accepts, so a name that passed checkMethodNaming never maps to unknown.
     */
    private String getEvent(String name) {
        if (name.startsWith(SAVE)) {
            return SAVE;
        }
        if (name.startsWith(REMOVE)) {
            return REMOVE;
        }
        if (name.startsWith(UPDATE)) {
            return UPDATE;
        }
        if (name.startsWith(GET) || name.startsWith(FIND) || name.startsWith(DO)
                || name.startsWith(LIST) || name.startsWith(VALIDATE)) {
            return QUERY;
        }
        return UNKNOWN;
    }

    /**
     * Only a MethodSignature is checked; any other signature kind passes without a check.
     */
    private void checkMethodNaming(Signature signature) {
        if (signature instanceof MethodSignature) {
            MethodSignature ms = (MethodSignature) signature;
            String name = ms.getMethod().getName();
            if (!legalName(name)) {
                throw new BizException("错误的Service业务方法命名[" + name + "]！公有方法必须以["
                        + SAVE + "," + REMOVE + "," + UPDATE + "," + GET + "," + FIND + "," + DO + "," + LIST + "," + VALIDATE + " 开头]");
            }
        }
    }

    /**
     * Plain prefix matching, so any name beginning with these letters passes. For example,
     * "document" passes because it starts with "do".
     */
    private boolean legalName(String name) {
        return name.startsWith(SAVE) || name.startsWith(REMOVE) || name.startsWith(UPDATE)
                || name.startsWith(GET) || name.startsWith(FIND) || name.startsWith(DO)
                || name.startsWith(LIST) || name.startsWith(VALIDATE);
    }


}
