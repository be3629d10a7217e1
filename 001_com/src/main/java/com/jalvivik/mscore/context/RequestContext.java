/*
 * Holds the per-request snapshot used by RequestContextHolder: lowercased headers with a
 * guaranteed trace id, parameters, cached body, start time, access time, parsed token and a
 * token-exclusion flag. Instances are made empty through the builder and then filled by the
 * package-private setters, each returning this so they chain. Order matters in that chain:
 * setToken and setMaybeToken read headersMap, so a setHeaders call must come first.
 */
package com.jalvivik.mscore.context;

import com.jalvivik.mscore.constant.HeaderConstant;
import com.jalvivik.mscore.token.Token;
import com.jalvivik.mscore.token.TokenParser;
import com.jalvivik.mscore.util.IdUtil;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestContext implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(RequestContext.class);

    private static final long serialVersionUID = -291424582935484213L;

    /**
     * Stays null unless the request was a RequestContentWrapper or a body string was passed in.
     */
    private String body;

    private Map<String, String> headersMap;

    private Map<String, String[]> parametersMap;

    /**
     * Epoch milliseconds when the context was created; RequestContextHolder.getTiming subtracts it
     * from the current time.
     */
    private long start;

    private Token token;

    private LocalDateTime accessTime;

    /**
     * When true, a missing token is allowed and RequestContextHolder substitutes a default token.
     */
    private Boolean tokenExclude;

    RequestContext setHeaders(HttpServletRequest request) {
        // 解析header
        this.headersMap = new HashMap<>(8);
        Enumeration<String> enumeration = request.getHeaderNames();
        while (enumeration.hasMoreElements()) {
            String name = enumeration.nextElement();
            // Keys are lowercased so lookups with the lowercase constants match any client casing,
            // e.g. Jalvivik-Trace-Id is found under jalvivik-trace-id; for a repeated header name,
            // getHeader gives only the first value.
            String lowerCaseHeader = name.toLowerCase();
            headersMap.put(lowerCaseHeader, request.getHeader(name));
        }

        // 检测是否处于链路追踪中
        String traceId = headersMap.get(HeaderConstant.JALVIVIK_HEADER_TRACE_ID);
        logger.debug("traceId in header:{}", traceId);
        // An empty or absent trace id is replaced with "Java" followed by IdUtil.id(), and written
        // back into the map so later readers of this context see the same id.
        if (StringUtils.isEmpty(traceId)) {
            // 如果没有 traceId ,则初始化traceId
            traceId = "Java" + IdUtil.id();
            headersMap.put(HeaderConstant.JALVIVIK_HEADER_TRACE_ID, traceId);
            logger.debug("new traceId in header:{}", traceId);
        }

        return this;
    }

    /**
     * Stores the given map itself, not a copy, so a context built this way shares it with the
     * source.
     */
    RequestContext setHeaders(Map<String, String> headersMap) {
        this.headersMap = headersMap;
        return this;
    }

    RequestContext setParameters(HttpServletRequest request) {
        this.parametersMap = request.getParameterMap();
        return this;
    }

    RequestContext setParameters(Map<String, String[]> parametersMap) {
        this.parametersMap = parametersMap;
        return this;
    }

    RequestContext setStart(long start) {
        this.start = start;
        return this;
    }

    RequestContext setBody(HttpServletRequest request) {
        // Only the wrapper holds a cached body; for any other request the body field is left
        // unchanged.
        if (request instanceof RequestContentWrapper) {
            RequestContentWrapper wrapper = (RequestContentWrapper) request;
            this.body = wrapper.getBody();
        }
        return this;
    }

    RequestContext setBody(String body) {
        this.body = body;
        return this;
    }

    RequestContext setToken() {
        // An absent header yields an empty string, which is still handed to
        // TokenParser.parseToken, and whatever it returns replaces the current token.
        String tokenString = headersMap.getOrDefault(HeaderConstant.JALVIVIK_HEADER_TOKEN, "");
        this.token = TokenParser.parseToken(tokenString);
        return this;
    }

    RequestContext setMaybeToken() {
        String tokenString = headersMap.getOrDefault(HeaderConstant.JALVIVIK_HEADER_TOKEN, "");
        // Unlike setToken, this parses only a non-empty header and keeps the result only when its
        // org account id is above zero; otherwise the current token is left unchanged.
        if (StringUtils.isNotEmpty(tokenString)) {
            Token token = TokenParser.parseToken(tokenString);
            if (token != null && token.getOrgAccountId() > 0) {
                this.token = token;
            }
        }
        return this;
    }

    RequestContext setAccessTime(LocalDateTime accessTime) {
        this.accessTime = accessTime;
        return this;
    }

    RequestContext setTokenExclude(Boolean tokenExclude) {
        this.tokenExclude = tokenExclude;
        return this;
    }

    /**
     * Takes every field as given; builder() passes nulls and zero for anything not set.
     */
    RequestContext(final String body, final Map<String, String> headersMap, final Map<String, String[]> parametersMap, final long start, final Token token, final LocalDateTime accessTime, final Boolean tokenExclude) {
        this.body = body;
        this.headersMap = headersMap;
        this.parametersMap = parametersMap;
        this.start = start;
        this.token = token;
        this.accessTime = accessTime;
        this.tokenExclude = tokenExclude;
    }

    public static RequestContextBuilder builder() {
        return new RequestContextBuilder();
    }

    public String getBody() {
        return this.body;
    }

    public Map<String, String> getHeadersMap() {
        return this.headersMap;
    }

    public Map<String, String[]> getParametersMap() {
        return this.parametersMap;
    }

    public long getStart() {
        return this.start;
    }

    public Token getToken() {
        return this.token;
    }

    public LocalDateTime getAccessTime() {
        return this.accessTime;
    }

    public Boolean getTokenExclude() {
        return this.tokenExclude;
    }

    /**
     * Fluent builder whose setters each return itself; build copies the current values into a new
     * context.
     */
    public static class RequestContextBuilder {
        private String body;
        private Map<String, String> headersMap;
        private Map<String, String[]> parametersMap;
        private long start;
        private Token token;
        private LocalDateTime accessTime;
        private Boolean tokenExclude;

        RequestContextBuilder() {
        }

        public RequestContext.RequestContextBuilder body(final String body) {
            this.body = body;
            return this;
        }

        public RequestContext.RequestContextBuilder headersMap(final Map<String, String> headersMap) {
            this.headersMap = headersMap;
            return this;
        }

        public RequestContext.RequestContextBuilder parametersMap(final Map<String, String[]> parametersMap) {
            this.parametersMap = parametersMap;
            return this;
        }

        public RequestContext.RequestContextBuilder start(final long start) {
            this.start = start;
            return this;
        }

        public RequestContext.RequestContextBuilder token(final Token token) {
            this.token = token;
            return this;
        }

        public RequestContext.RequestContextBuilder accessTime(final LocalDateTime accessTime) {
            this.accessTime = accessTime;
            return this;
        }

        public RequestContext.RequestContextBuilder tokenExclude(final Boolean tokenExclude) {
            this.tokenExclude = tokenExclude;
            return this;
        }

        /**
         * Fields not set on the builder stay null, with start at 0.
         */
        public RequestContext build() {
            return new RequestContext(body, headersMap, parametersMap, start, token, accessTime, tokenExclude);
        }

        @Override
        public String toString() {
            return "RequestContext.RequestContextBuilder(body=" + this.body + ", headersMap=" + this.headersMap + ", parametersMap=" + this.parametersMap + ", start=" + this.start + ", token=" + this.token + ", accessTime=" + this.accessTime + ", tokenExclude=" + this.tokenExclude + ")";
        }
    }
}
