package com.jalvivik.mscore.filter.checker;

import com.jalvivik.mscore.token.Token;
import com.jalvivik.mscore.token.TokenResponse;

public interface TokenCheckerService {
    /**
     * 判断token是否在排除设置中
     *
     * @param requestUri
     * @return
     */
    public boolean isTokenExclude(String requestUri);

    /**
     * 校验redis中的token是否超时
     *
     * @param token
     * @return
     */
    public boolean validateRedisTokenExpire(Token token);

    /**
     * 把成功登录用户的token保存到redis中
     *
     * @param applicationId
     * @param accountId
     * @param token
     */
    public void saveTokenToRedis(Long applicationId, Long accountId, TokenResponse token);

    /**
     * Redis key of the hash that keeps, per account, the digest of that account's latest login
     * token for one application.
     */
    public String getTokenHashKey(Long applicationId);
}
