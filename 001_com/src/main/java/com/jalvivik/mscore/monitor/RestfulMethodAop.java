/*
 * Monitors controller calls by wrapping them, and publishes an ErrorEvent describing each request.
 * When monitoring is enabled, request details are captured before the handler runs: time, URL,
 * headers, arguments, and the account taken from the token. After the handler ends, record decides
 * what to publish. A failure is always published, with a notification when configured. A success
 * is published only when request recording is on. BizException and JalvivikFeignException pass
 * through as normal outcomes rather than failures.
 */
package com.jalvivik.mscore.monitor;

import com.alibaba.fastjson.JSON;
import com.jalvivik.mscore.config.prop.JalvivikMonitorProperties;
import com.jalvivik.mscore.constant.HeaderConstant;
import com.jalvivik.mscore.context.RequestContext;
import com.jalvivik.mscore.context.RequestContextHolder;
import com.jalvivik.mscore.event.JalvivikEventPublisher;
import com.jalvivik.mscore.event.events.ErrorEvent;
import com.jalvivik.mscore.exception.BizException;
import com.jalvivik.mscore.monitor.dto.RequestInfoDTO;
import com.jalvivik.mscore.token.Token;
import com.jalvivik.mscore.token.TokenParser;
import com.jalvivik.mscore.util.DingDingUtil;

import feign.JalvivikFeignException;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * RESTful风格接口方法监控切面
 */
@Aspect
public class RestfulMethodAop {

    @Autowired
    private JalvivikEventPublisher eventPublisher;
    @Autowired
    private JalvivikMonitorProperties jalvivikMonitorProperties;

    /**
     * Shared by all requests through a static field, so every use is wrapped in a synchronized
     * block.
     */
    private static final SimpleDateFormat DATE_TAG_FORMATTER = new SimpleDateFormat("yyyyMMdd");

    /**
     * Both values fall back to "unknown" when the property is absent. They are only passed to the
     * exception notification.
     */
    @Value("${spring.application.name:unknown}")
    private String serverName;
    @Value("${spring.profiles.active:unknown}")
    private String env;

    private static final Logger logger = LoggerFactory.getLogger(RestfulMethodAop.class);

    /**
     * Every method of JalvivikBaseController, with no public-only filter.
     */
    @Pointcut("execution(* com.jalvivik.mscore.base.controller.impl.JalvivikBaseController.*(..))")
    private void jalvivikBaseController() {
    }

    @Pointcut("within(@org.springframework.web.bind.annotation.RestController *)")
    public void anyRestController() {
    }

    @Pointcut("execution(public * *(..))")
    private void anyPublicOperation() {
    }

    /**
     * Wraps every JalvivikBaseController method, not only public ones, with the same monitoring as
     * REST controllers.
     */
    @Around(value = "jalvivikBaseController()")
    public Object doBaseControllerAround(ProceedingJoinPoint pjp) throws Throwable {
        return getObject(pjp);
    }

    /**
     * 在执行请求方法前后拦截请求
     */
    @Around(value = "anyRestController() && anyPublicOperation()")
    public Object doAround(ProceedingJoinPoint pjp) throws Throwable {
        return getObject(pjp);
    }


    private Object getObject(ProceedingJoinPoint pjp) throws Throwable {
        logger.debug(">>enter getObject:{}", pjp.getSignature().getName());
        boolean hasException = false;
        RequestInfoDTO requestInfo = null;
        // Read once, so the before-call capture and the finally-block record agree even if the
        // property changes during the call. When it is true, requestInfo is never null.
        Boolean enable = jalvivikMonitorProperties.getEnable();
        if (enable) {
            // Captured before proceed so the recorded time and nanoTime mark the start of the
            // handler call.
            requestInfo = getRequestInfo(pjp);
        }
        try {
            return pjp.proceed();
        }
        // 如果已经是BizException或者AntnestFeignException，则不作为异常记录
        catch (BizException | JalvivikFeignException e) {
            // Rethrown without setting hasException. These calls are recorded as success when
            // request recording is on, with state still "SUCCESS".
            throw e;
        } catch (Exception e) {
            // Only Exception subclasses reach here. A thrown Error leaves hasException false and
            // goes through the success branch of record.
            hasException = true;
            if (enable) {
                requestInfo.setState("FAIL");
                // Only the exception message is kept, not the stack trace, and it may be null.
                requestInfo.setExceptionMsg(parseException(e));
            }
            throw e;
        } finally {
            if (enable) {
                // Runs on both paths, after the handler has finished, so record sees the request
                // context as the handler left it.
                record(requestInfo, hasException);
            }
        }
    }

    /**
     * Both branches call richRequest first, so the account fields always end up set from
     * RequestContextHolder. This overrides the token values captured before the call.
     */
    private void record(RequestInfoDTO requestInfo, boolean hasException) {
        if (hasException) {
            richRequest(requestInfo);
            eventPublisher.publishEvent(new ErrorEvent(requestInfo));
            // The external notification and the error log happen only when this property is on.
            // The ErrorEvent above is published regardless.
            if (jalvivikMonitorProperties.getDingNotify()) {
                DingDingUtil.sendExceptionMessage(requestInfo, serverName, env);
                logger.error("【#################### Request Error #################### 】UserId:{},AccountId:{},Data:{}",
                        requestInfo.getAccountId(), requestInfo.getAccountId(), requestInfo.toJSON());
            }
        } else {
            // Successful requests produce an event only when this property is on; otherwise
            // nothing is published for them.
            if (jalvivikMonitorProperties.getRecordRequest()) {
                richRequest(requestInfo);
                requestInfo.setState("SUCCESS");
                // Successes are published as ErrorEvent too. Listeners tell the two apart by the
                // state field.
                eventPublisher.publishEvent(new ErrorEvent(requestInfo));
            }
        }
    }

    private void richRequest(RequestInfoDTO requestInfo) {
        Long accountId = RequestContextHolder.getAccountId();
        Long organizationAccountId = RequestContextHolder.getOrgAccountId();
        LocalDateTime accessTime = RequestContextHolder.getAccessTime();
        String name = RequestContextHolder.getName();
        // Fills the creator fields from the request context at record time, not from the token.
        requestInfo.setCreateInfo(accountId, accessTime, name);
        requestInfo.setAccountId(accountId);
        requestInfo.setOrgAccountId(organizationAccountId);
    }

    private String parseException(Exception e) {
        return e.getMessage();
    }

    /**
     * 获取请求日志
     */
    private RequestInfoDTO getRequestInfo(ProceedingJoinPoint pjp) {
        // Three clocks serve three uses. LocalDateTime is the stored time, Date feeds
        // SimpleDateFormat, and nanoTime is stored raw. A nanoTime value only has meaning relative
        // to another System.nanoTime reading in the same JVM.
        LocalDateTime now = LocalDateTime.now();
        Date time = new Date();
        long nanoTime = System.nanoTime();
        RequestInfoDTO requestInfo = new RequestInfoDTO();
        // Starts as "SUCCESS" and changes only when getObject catches a non-business exception.
        requestInfo.setState("SUCCESS");
        requestInfo.setTime(now);
        requestInfo.setNanoTime(nanoTime);
        // SimpleDateFormat不是线程安全的
        String dayTag;
        synchronized (DATE_TAG_FORMATTER) {
            dayTag = DATE_TAG_FORMATTER.format(time);
        }
        // The yyyyMMdd pattern always yields eight digits, so the day tag fits in an int as a
        // sortable number of the form year, month, day.
        requestInfo.setDayTag(Integer.parseInt(dayTag));
        ServletRequestAttributes attributes =
                (ServletRequestAttributes) org.springframework.web.context.request.RequestContextHolder.getRequestAttributes();
        // Without a bound servlet request, only the state and time fields are filled; URL,
        // headers, arguments and account stay unset.
        if (attributes != null) {
            HttpServletRequest request = attributes.getRequest();

            // 记录下请求内容
            requestInfo.setUrl(request.getRequestURL().toString());
            requestInfo.setHttpMethod(request.getMethod());
            requestInfo.setRemoteIp(request.getRemoteAddr());
            requestInfo.setXRealIp(request.getHeader(HeaderConstant.HEADER_X_REAL_IP));
            requestInfo.setTraceId(RequestContextHolder.getHeadersMap().get(HeaderConstant.JALVIVIK_HEADER_TRACE_ID));
            requestInfo.setHostMachine(request.getHeader(HeaderConstant.HEADER_HOST_MACHINE));
            requestInfo.setAccept(request.getHeader(HeaderConstant.HEADER_ACCEPT));
            requestInfo.setUserAgent(request.getHeader(HeaderConstant.HEADER_USER_AGENT));
            requestInfo.setApp(request.getHeader(HeaderConstant.JALVIVIK_HEADER_APP));
            requestInfo.setClient(request.getHeader(HeaderConstant.JALVIVIK_HEADER_CLIENT));

            // Recorded as declaring type plus method name, without parameter types, so overloads
            // share one value.
            requestInfo.setClassMethod(pjp.getSignature().getDeclaringTypeName() + "." + pjp.getSignature().getName());
            String argsJson = null;
            try {
                argsJson = JSON.toJSONString(pjp.getArgs());
            } catch (Exception e) {
                logger.error("{}，参数不能序列化", pjp.getSignature().toString());
            }
            // Stays null when the arguments cannot be serialized, and the request is still
            // monitored.
            requestInfo.setArgs(argsJson);

            // 尝试从token中设置上下文账号信息
            String token = request.getHeader(HeaderConstant.JALVIVIK_HEADER_TOKEN);
            setExtraInfo(token, requestInfo);
        }
        return requestInfo;
    }


    /**
     * 尝试从token中设置上下文账号信息
     */
    private void setExtraInfo(String token, RequestInfoDTO requestInfo) {
        try {
            RequestContext myContext = RequestContextHolder.getContext();
            // A token header takes precedence. The context token is used only when the header is
            // null or empty.
            if (StringUtils.isNotEmpty(token)) {
                setRequestInfoFromToken(requestInfo, TokenParser.parseToken(token));
            } else if (myContext != null) {
                setRequestInfoFromToken(requestInfo, myContext.getToken());
            }
        } catch (Exception e) {
            // Any failure here, including token parsing, is logged and swallowed, so monitoring
            // never prevents the handler from running.
            logger.error("Monitor Error:", e);
        }
    }

    private void setRequestInfoFromToken(RequestInfoDTO requestInfo, Token tokenInfo) {
        // A context without a token leaves the account fields unset.
        if (tokenInfo == null) {
            return;
        }
        requestInfo.setAccountId(tokenInfo.getAccountId());
        requestInfo.setOrgAccountId(tokenInfo.getOrgAccountId());
    }

}
