/*
 * Sets up per-request state for everything further down the filter chain and measures how long the
 * request takes. On a request's first dispatch it wraps the request in RequestContentWrapper,
 * fills RequestContextHolder along with whether the URI is token-excluded, then passes the request
 * on. Afterwards it reads the elapsed time from the context, warns about slow requests and clears
 * the context.
 */
package com.jalvivik.mscore.filter;

import com.jalvivik.mscore.context.RequestContentWrapper;
import com.jalvivik.mscore.context.RequestContextHolder;
import com.jalvivik.mscore.filter.checker.TokenCheckerService;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 说明：初始化请求过滤，记录请求耗时
 * 优先级 -106，在SecurityCheckFilter(-105)之前执行
 */
public class RequestFilter extends OncePerRequestFilter implements Ordered {
    @Autowired
    private TokenCheckerService tokenCheckerService;

    /**
     * Compared with RequestContextHolder.getTiming() in milliseconds and with a strict
     * greater-than, so 1500 logs a warning and exactly 1000 does not.
     */
    private static final int TIME_OUT = 1000;    //超时时间为1秒

    private Logger            log = LoggerFactory.getLogger(RequestFilter.class);

    public RequestFilter() {
        log.info("======= RequestFilter             Init Success ======= ");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
                                                                                                                      throws ServletException,
                                                                                                                      IOException {
        if (log.isDebugEnabled()) {
            log.debug(">>>>>> Enter RequestFilter >>>>");
        }
        String requestURI = request.getRequestURI();
        boolean tokenExclude = tokenCheckerService.isTokenExclude(requestURI);
        //转换成支持重复读取的attr对象
        boolean isFirstRequest = !isAsyncDispatch(request);
        if (isFirstRequest && !(request instanceof RequestContentWrapper)) {
            request = new RequestContentWrapper(request);

        }
        // The context is filled before the chain runs, so later filters such as
        // SecurityCheckFilter can read the account id from it.
        RequestContextHolder.initContextHolders(request, tokenExclude);
        try{
            filterChain.doFilter(request, response);
        }catch (Exception e){
            throw e;
        }finally {
            // This runs in finally, so the timing check and the context reset happen even when the
            // chain throws.
            long time = RequestContextHolder.getTiming();
            if (time > TIME_OUT && log.isWarnEnabled()) {
                log.warn("Warning:{},cost:{}ms!!!!!!!", requestURI, time);
            }
            RequestContextHolder.resetContextHolders();    //请求结束后清除上下文
        }

        if (log.isDebugEnabled()) {
            log.debug(">>>>>> Complete RequestFilter >>>>");
        }
    }

    @Override
    public int getOrder() {
        // Under Spring's Ordered, lower values run first, so this filter comes after
        // TokenValidateFilter (-107) and before SecurityCheckFilter (-105).
        int order = -106;
        if (log.isTraceEnabled()) {
            log.info("======= RequestFilter has Order:{} ======= ", order);
        }
        return order;
    }

}
