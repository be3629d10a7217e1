/*
 * Records business-log events. biz fills a BizInfoDTO with who, when, trace and client details
 * taken from the current request, then publishes it as a BizEvent. The publisher bean is looked up
 * once through SpringContextUtil when the class initialises, and every later call reuses it.
 * Request data comes from two sources: the project's RequestContextHolder and Spring's servlet
 * request attributes. Only the servlet part is skipped when no request is bound to the thread.
 */
package com.jalvivik.mscore.event;

import com.jalvivik.mscore.constant.HeaderConstant;
import com.jalvivik.mscore.context.RequestContext;
import com.jalvivik.mscore.context.RequestContextHolder;
import com.jalvivik.mscore.context.SpringContextUtil;
import com.jalvivik.mscore.event.events.BizEvent;
import com.jalvivik.mscore.exception.BizException;
import com.jalvivik.mscore.monitor.dto.BizInfoDTO;
import com.jalvivik.mscore.token.Token;
import com.jalvivik.mscore.token.TokenParser;

import java.time.LocalDateTime;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * @Descrpiton 事件日志代理类
 */
public class JalvivikEB {

    private static final Logger log = LoggerFactory.getLogger(JalvivikEB.class);

    private static JalvivikEB seb = new JalvivikEB();

    /**
     * Static and fixed at class initialisation, so a bean replaced later in the context is not
     * seen here.
     */
    private static JalvivikEventPublisher eventPublisher = SpringContextUtil.getBean(JalvivikEventPublisher.class);

    private JalvivikEB() {
    }

    /**
     * Rejects a null DTO with BizException. Otherwise it fills the given DTO in place before
     * publishing, so the caller also sees the filled fields afterwards.
     */
    public static void biz(BizInfoDTO bizInfo) {
        if (bizInfo == null) {
            throw new BizException("业务日志记录实体信息不能为空");
        }
        setBasicInfo(bizInfo);
        eventPublisher.publishEvent(new BizEvent(bizInfo));
    }

    private static void setBasicInfo(BizInfoDTO bizInfo) {
        //设置业务基本信息
        Long organizationAccountId = RequestContextHolder.getOrgAccountId();
        Long accountId = RequestContextHolder.getAccountId();
        String name = RequestContextHolder.getName();
        LocalDateTime accessTime = RequestContextHolder.getAccessTime();
        //发生时间
        bizInfo.setWhenTime(accessTime);
        //谁(操作人)
        bizInfo.setWho(accountId);
        //操作人姓名
        bizInfo.setWhoName(name);
        //当前操作的创建信息
        bizInfo.setCreateInfo(accountId, accessTime, organizationAccountId, name);
        //traceId
        bizInfo.setTraceId(RequestContextHolder.getHeadersMap().get(HeaderConstant.JALVIVIK_HEADER_TRACE_ID));
        // Spring's holder returns null on a thread with no bound request, such as a background
        // task. In that case the remote IP, X-Real-IP and the token's org account ID are not set.
        ServletRequestAttributes attributes = (ServletRequestAttributes) org.springframework.web.context.request.RequestContextHolder.getRequestAttributes();
        if(attributes != null){
            HttpServletRequest request = attributes.getRequest();
            //远程IP
            bizInfo.setRemoteIp(request.getRemoteAddr());
            //X-REAL-IP
            bizInfo.setXRealIp(request.getHeader(HeaderConstant.HEADER_X_REAL_IP));
            //Token
            String token = request.getHeader(HeaderConstant.JALVIVIK_HEADER_TOKEN);
            // Any failure while reading or parsing the token is only logged, so biz still
            // publishes the event.
            try {
                RequestContext myContext = RequestContextHolder.getContext();
                // The jalvivik-token header takes precedence over the token held in the request
                // context.
                if (StringUtils.isNotEmpty(token)) {
                    Token t = TokenParser.parseToken(token);
                    //组织账号ID
                    bizInfo.setOrgAccountId(t.getOrgAccountId());
                } else if (myContext != null) {
                    Token t = myContext.getToken();
                    // Without a context token the org account ID from setCreateInfo stays.
                    if (t != null) {
                        //组织账号ID
                        bizInfo.setOrgAccountId(t.getOrgAccountId());
                    }
                }
            } catch (Exception ex) {
                log.error("JalvivikEB Audit Error:", ex);
            }
        }
    }
}
