/*
 * Blocks requests that SecurityCheckService judges too frequent, checking first by account and
 * then by client IP. The check is skipped entirely when the security properties disable it or when
 * the URI is token-excluded. A blocked request gets an ERROR_MALICIOUS_REQUEST JSON body and never
 * reaches the rest of the chain. It reads the account id from RequestContextHolder, so it depends
 * on RequestFilter (-106) having run first.
 */
package com.jalvivik.mscore.filter;

import com.alibaba.fastjson.JSON;
import com.jalvivik.mscore.config.prop.JalvivikSecurityProperties;
import com.jalvivik.mscore.context.RequestContextHolder;
import com.jalvivik.mscore.exception.BizCode;
import com.jalvivik.mscore.filter.checker.SecurityCheckService;
import com.jalvivik.mscore.filter.checker.TokenCheckerService;
import com.jalvivik.mscore.json.ResponseJson;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 *  说明：安全系统服务
 *  用于拦截访问过于频繁的请求
 *  优先级：-105   在TokenValidateFilter(-107)和RequestFilter(-106)之后执行
 */
public class SecurityCheckFilter extends OncePerRequestFilter implements Ordered {
    private Logger                   log = LoggerFactory.getLogger(SecurityCheckFilter.class);

    @Autowired
    private SecurityCheckService     securityCheckService;

    @Autowired
    private TokenCheckerService tokenCheckerService;

    @Autowired
    private JalvivikSecurityProperties security;

    public SecurityCheckFilter() {
        log.info("======= SecurityCheckFilter       Init Success ======= ");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
                                                                                                                      throws ServletException,
                                                                                                                      IOException {
        if (log.isDebugEnabled()) {
            log.debug(">>>>>> Enter SecurityCheckFilter >>>>");
        }
        try {
            // With the feature switched off, every request passes through without any frequency
            // check.
            if (!security.getEnable()) {
                filterChain.doFilter(request, response);
            }else {
                String requestURI = request.getRequestURI();
                // This is the same exclusion test the token filter uses, so URIs served without a
                // token are also never rate-checked.
                boolean tokenExclude = tokenCheckerService.isTokenExclude(requestURI);
                if (tokenExclude) {
                    filterChain.doFilter(request, response);
                }else{
                    Long accountId = RequestContextHolder.getAccountId();
                    boolean res = securityCheckService.checkTooFast(accountId, requestURI);
                    // The IP check runs only when the account check found nothing; either one
                    // returning true blocks the request, e.g. account false and IP true still
                    // gives -1001.
                    if (!res)   res = securityCheckService.checkIpTooFast(request);
                    // The blocked branch writes the response itself and skips
                    // filterChain.doFilter, so no servlet or controller runs for the request.
                    if (res) {
                        ResponseJson responseJson = new ResponseJson();
                        responseJson.setSuccess(false);
                        responseJson.setBizCode(BizCode.ERROR_MALICIOUS_REQUEST.value());
                        responseJson.setMsg(BizCode.ERROR_MALICIOUS_REQUEST.description());
                        // The HTTP status stays 200, so clients must read bizCode (-1001) in the
                        // body to see the rejection.
                        response.setStatus(HttpStatus.OK.value());
                        response.setContentType("application/json;charset=UTF-8");
                        response.getWriter().write(JSON.toJSONString(responseJson));
                    }else {
                        filterChain.doFilter(request, response);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // The exception is printed and then rethrown, so outer handlers still receive it.
            throw e;
        }
        if (log.isDebugEnabled()) {
            log.debug(">>>>>> Complete SecurityCheckFilter >>>>\n\n\n");
        }
    }

    @Override
    public int getOrder() {
        // -105 is the highest of the three filter orders, so this filter runs last, after the
        // token has been validated and the context has been set up.
        int order = -105;
        if (log.isTraceEnabled()) {
            log.info("======= SecurityCheckFilter has Order:{} ======= ", order);
        }
        return order;
    }

}
