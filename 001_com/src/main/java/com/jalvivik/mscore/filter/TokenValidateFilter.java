/*
 * Rejects any request whose URI is not token-excluded unless it carries a valid token. The token
 * is read from the header, parsed with TokenParser, checked against its own expiration date, and
 * then checked through tokenCheckerService.validateRedisTokenExpire; only a token that passes all
 * of these reaches the chain. Each rejection goes through failToken, which writes a token BizCode
 * as JSON with HTTP 200. Because its order of -107 puts it ahead of RequestFilter, a rejected
 * request never gets a context or a timing log.
 */
package com.jalvivik.mscore.filter;

import com.alibaba.fastjson.JSON;
import com.jalvivik.mscore.constant.HeaderConstant;
import com.jalvivik.mscore.exception.BizCode;
import com.jalvivik.mscore.exception.BizException;
import com.jalvivik.mscore.filter.checker.TokenCheckerService;
import com.jalvivik.mscore.json.ResponseJson;
import com.jalvivik.mscore.token.Token;
import com.jalvivik.mscore.token.TokenParser;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Objects;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * TOKEN校验过滤器
 * 优先级：-107  在RequestFilter(-106)和SecurityCheckFilter(-105)之前执行
 */

public class TokenValidateFilter extends OncePerRequestFilter implements Ordered {
    private Logger             log = LoggerFactory.getLogger(TokenValidateFilter.class);
    @Autowired
    private TokenCheckerService tokenCheckerService;

    public TokenValidateFilter() {
        log.info("======= TokenValidateFilter       Init Success ======= ");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
                                                       throws ServletException, IOException {
        if (log.isDebugEnabled()) {
            log.debug(">>>>>> Enter TokenValidateFilter >>>>");
        }
        try {
            String requestURI = request.getRequestURI();
            // Excluded URIs pass even when they have no token header.
            boolean tokenExclude = tokenCheckerService.isTokenExclude(requestURI);
            if (tokenExclude) {
                filterChain.doFilter(request, response);
            } else {
                String tokenString = getToken(request);
                // getToken returns "" for an absent header, so this single test covers both a
                // missing header and an empty one, answering -2002.
                if (StringUtils.isEmpty(tokenString)) {
                    unauthorizedNoToken(response);
                } else {
                    try {
                        Token token = TokenParser.parseToken(tokenString, true);
                        // A null parse result is treated the same as a missing token (-2002).
                        if (token == null) {
                            unauthorizedNoToken(response);
                        } else if (Objects.nonNull(token.getExpiration())
                                             && token.getExpiration().before(new Date())) {
                            // Reached only when the token has an expiration date earlier than now;
                            // a token without an expiration skips this and goes straight to the
                            // store check.
                            unauthorizedExpire(response);
                        }else {
                            // 校验Redis中的token是否已失效
                            boolean tokenIsExpire = tokenCheckerService.validateRedisTokenExpire(token);
                            // A token the store reports as invalid gets -2004, even though its own
                            // date has not passed.
                            if(tokenIsExpire){
                                failToken(response, BizCode.UNAUTHORIZED_TOKEN_MISSING);
                            }else{
                                filterChain.doFilter(request, response);
                            }
                        }
                    } catch (BizException be) {
                        // The three token codes are sent back with their own code and message;
                        // any other business exception is thrown on, so it is not lost.
                        if (Objects.equals(be.getCode(), BizCode.UNAUTHORIZED_TOKEN_EXPIRE.value())) {
                            failToken(response, BizCode.UNAUTHORIZED_TOKEN_EXPIRE);
                        } else if (Objects.equals(be.getCode(), BizCode.UNAUTHORIZED_TOKEN_SECURITY.value())) {
                            failToken(response, BizCode.UNAUTHORIZED_TOKEN_SECURITY);
                        } else if (Objects.equals(be.getCode(), BizCode.UNAUTHORIZED_TOKEN_ERROR.value())) {
                            failToken(response, BizCode.UNAUTHORIZED_TOKEN_ERROR);
                        } else {
                            // 其他业务异常向上抛出
                            throw be;
                        }
                    }
                }
            }
        }catch (Exception e){
            // The exception is printed and rethrown without writing a response, so the container
            // or an outer handler decides what the client receives.
            e.printStackTrace();
            throw e;
        }
        if (log.isDebugEnabled()) {
            log.debug(">>>>>> Complete TokenValidateFilter >>>>\n\n\n");
        }
    }

    /**
     * A missing token and an unparsable token both map to -2002, not to -2004.
     */
    private void unauthorizedNoToken(HttpServletResponse response) throws IOException {
        failToken(response, BizCode.UNAUTHORIZED_TOKEN_ERROR);
    }

    private void unauthorizedExpire(HttpServletResponse response) throws IOException {
        failToken(response, BizCode.UNAUTHORIZED_TOKEN_EXPIRE);
    }

    /**
     * The chain is not called after this, so the response body written here is the whole reply;
     * HTTP 200 means callers must check the success flag and bizCode.
     */
    private void failToken(HttpServletResponse response, BizCode bizCode) throws IOException {
        ResponseJson responseJson = new ResponseJson();
        responseJson.setSuccess(false);
        responseJson.setBizCode(bizCode.value());
        responseJson.setMsg(bizCode.description());
        responseJson.setData(null);
        response.setStatus(HttpStatus.OK.value());
        response.setContentType("application/json;charset=UTF-8");

        // 允许跨域读取返回内容
        response.setHeader("Access-Control-Allow-Origin","*");

        response.getWriter().write(JSON.toJSONString(responseJson));
    }

    /**
     * Header names are matched against jalvivik-token ignoring case, and the first match wins.
     * Returns "" rather than null when the header is absent.
     */
    private String getToken(HttpServletRequest request) {
        Enumeration<String> enumeration = request.getHeaderNames();
        while (enumeration.hasMoreElements()){
            String headerName = enumeration.nextElement();
            if (HeaderConstant.JALVIVIK_HEADER_TOKEN.equalsIgnoreCase(headerName)){
                return request.getHeader(headerName);
            }
        }
        return "";
    }

    @Override
    public int getOrder() {
        // The lowest order of the three filters, so this one runs first and cannot rely on
        // RequestContextHolder; it reads the header directly instead.
        int order = -107;
        if (log.isTraceEnabled()) {
            log.info("======= TokenValidateFilter has Order:{} ======= ", order);
        }
        return order;
    }
}
