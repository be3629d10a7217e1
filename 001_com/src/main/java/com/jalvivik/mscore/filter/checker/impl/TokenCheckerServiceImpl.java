/*
 * Records the latest login per account in Redis so that older tokens can be recognised, and
 * matches request paths against the configured exclusion pattern. saveTokenToRedis stores an MD5
 * digest of the token's JSON in a hash named per application, with the account id as field, so
 * each new login overwrites the previous one. validateRedisTokenExpire recomputes the digest of
 * the token it is given and reports true when a stored digest exists and differs.
 */
package com.jalvivik.mscore.filter.checker.impl;

import com.alibaba.fastjson.JSON;
import com.jalvivik.mscore.config.prop.JalvivikTokenProperties;
import com.jalvivik.mscore.filter.checker.TokenCheckerService;
import com.jalvivik.mscore.token.Token;
import com.jalvivik.mscore.token.TokenParser;
import com.jalvivik.mscore.token.TokenResponse;
import com.jalvivik.mscore.util.MD5Util;
import com.jalvivik.mscore.util.PathMatchUtil;
import com.jalvivik.mscore.util.RedisKey;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class TokenCheckerServiceImpl implements TokenCheckerService {
    /**
     * Plain string formatting of the account id; a null id yields the field "null".
     */
    public static final String ACCOUNT_FIELD = "%s";
    public static final String ACCOUNT_VALUE = "HASH_%s";
    private Logger log = LoggerFactory.getLogger(TokenCheckerServiceImpl.class);
    @Autowired
    private JalvivikTokenProperties jalvivikTokenProperties;
    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Override
    public boolean isTokenExclude(String requestUri) {
        boolean isExcludePath = PathMatchUtil.isMatchPath(requestUri, jalvivikTokenProperties.getTokenExcludeValidationPattern());
        if (log.isDebugEnabled()) {
            log.debug(">>>>>>TokenCheckerServiceImpl requestURI:{},isExclude:{}", requestUri, isExcludePath);
        }
        return isExcludePath;
    }

    @Override
    public boolean validateRedisTokenExpire(Token token) {
        // Superseded when the account's latest login digest differs from this token's; a token
        // never saved (the default token of service calls) has nothing stored and passes.
        String field = String.format(ACCOUNT_FIELD, token.getAccountId());
        Object latest = stringRedisTemplate.opsForHash().get(getTokenHashKey(token.getApplicationId()), field);
        return latest != null && !Objects.equals(latest, getTokenHashValue(token));
    }

    @Override
    public void saveTokenToRedis(Long applicationId, Long accountId, TokenResponse token) {
        String tokenHashKey = getTokenHashKey(applicationId);
        String field = String.format(ACCOUNT_FIELD, accountId);
        // The stored digest comes from the Token parsed out of the string, so validation matches
        // only when the token passed in serializes to the same JSON.
        String value = getTokenHashValue(TokenParser.parseToken(token.getToken()));
        stringRedisTemplate.opsForHash().put(tokenHashKey, field, value);
    }

    private String getTokenHashValue(Token token) {
        return String.format(ACCOUNT_VALUE, MD5Util.getMD5String(JSON.toJSONString(token)));
    }


    @Override
    public String getTokenHashKey(Long applicationId) {
        // One hash per application id; "" + applicationId turns null into "null" rather than
        // failing.
        return RedisKey.getKey(new String[]{"login", "" + applicationId});
    }


}
