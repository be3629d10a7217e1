/*
 * Issues and reads login tokens: a Token is serialized to JSON, placed as the subject of an
 * HS512-signed JWT with an expiry, and the compact JWT is then passed through
 * SecurityUtil.encryptDes. getToken builds one access token and one refresh token from the same
 * identity, and the two differ only in lifetime. Parsing runs the steps in reverse, first
 * decrypting and then verifying the signature, and maps failures to BizException codes.
 * defaultToken builds an identity for calls that carry no user, taking the org account from
 * RequestContextHolder when that context asks for it.
 */
package com.jalvivik.mscore.token;

import com.alibaba.fastjson.JSON;
import com.jalvivik.mscore.context.RequestContextHolder;
import com.jalvivik.mscore.exception.BizCode;
import com.jalvivik.mscore.exception.BizException;
import com.jalvivik.mscore.util.SecurityUtil;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class TokenParser {

    /**
     * Placeholder id that defaultToken puts in accountId, and also in orgAccountId unless a bound
     * org account is taken from the request context.
     */
    public static final Long FEIGN_DEFAULT_ID = -1000L;

    private static Logger log = LoggerFactory.getLogger(TokenParser.class);

    // 24h = 86400000ms
    private static final long TOKEN_EXPIRATION_TIME = 86400000;

    //  token 过期2天 ,
    private static final long REFRESH_TOKEN_EXPIRATION_TIME = TOKEN_EXPIRATION_TIME * 2;

    private static final String SECRET = "<JWT_SIGNING_SECRET>";


    /**
     * Same as the six-argument overload, with customData left null.
     */
    public static TokenResponse getToken(Long organizationAccountId,
                                         Long accountId,
                                         String name,
                                         Long systemId,
                                         Long applicationId) {
        return getToken(organizationAccountId, accountId, name, systemId, applicationId, null);
    }

    public static TokenResponse getToken(Long organizationAccountId,
                                         Long accountId,
                                         String name,
                                         Long systemId,
                                         Long applicationId,
                                         String customData) {
        // Both tokens are built from this one Token, so they carry identical claims and differ
        // only in the expiry date each generator sets.
        Token token = buildToken(organizationAccountId, accountId, name, systemId, applicationId, customData);
        String encryptTokenValue = generateToken(token);
        String encryptRefreshTokenValue = generateRefreshToken(token);
        return TokenResponse.builder().token(encryptTokenValue).refreshToken(encryptRefreshTokenValue).build();
    }

    private static Token buildToken(Long orgAccountId,
                                    Long accountId,
                                    String name,
                                    Long systemId,
                                    Long applicationId,
                                    String customData) {
        // A null argument is skipped, which leaves that field null in the built Token. Expiration
        // is never set here, because it comes from the JWT claim instead.
        Token.TokenBuilder builder = Token.builder();
        if (orgAccountId != null) {
            builder.orgAccountId(orgAccountId);
        }
        if (accountId != null) {
            builder.accountId(accountId);
        }
        if (name != null) {
            builder.name(name);
        }
        if (systemId != null) {
            builder.systemId(systemId);
        }
        if (applicationId != null) {
            builder.applicationId(applicationId);
        }
        if (customData != null) {
            builder.customData(customData);
        }
        return builder.build();
    }

    private static String encryptToken(String tokenValue) {
        return SecurityUtil.encryptDes(tokenValue);
    }

    /**
     * 生成JWT
     */
    public static String generateToken(Token token) {
        // The expiry is the current time plus 86400000 ms, so a token issued at epoch 0 expires at
        // 86400000, which is 24 hours later.
        Date date = new Date(System.currentTimeMillis() + TOKEN_EXPIRATION_TIME);
        return encryptToken(getToken(token, date));
    }

    /**
     * 生成刷新Token的JWT
     */
    public static String generateRefreshToken(Token token) {
        // The expiry is the current time plus 2 × 86400000 = 172800000 ms, so the refresh token
        // outlives the access token by one day.
        Date date = new Date(System.currentTimeMillis() + REFRESH_TOKEN_EXPIRATION_TIME);
        return encryptToken(getToken(token, date));
    }

    private static String getToken(Token token, Date date) {
        // The whole Token becomes the JWT subject, and the separate expiration claim is what the
        // parser later copies back into the object.
        String info = JSON.toJSONString(token);
        return Jwts.builder()
                .setSubject(info)
                .setExpiration(date)
                .signWith(SignatureAlgorithm.HS512, SECRET)
                .compact();
    }

    /**
     * 获取默认的token
     */
    public static Token defaultToken() {
        Token.TokenBuilder builder = Token.builder();
        // When the context asks for binding to all services, the org account comes from the
        // context. Otherwise both ids fall back to the placeholder.
        boolean needBindToAllMs = RequestContextHolder.getOrgAccountIdAllMS();
        log.debug("needBindToAllMs:{}", needBindToAllMs);
        if (needBindToAllMs) {
            Long orgAccountId = RequestContextHolder.getBindOrgAccountId();
            log.debug("get org_account_id from contextVar is:{}", orgAccountId);
            return builder.orgAccountId(orgAccountId).accountId(FEIGN_DEFAULT_ID).build();
        }
        return builder.orgAccountId(FEIGN_DEFAULT_ID).accountId(FEIGN_DEFAULT_ID).build();
    }

    /**
     * Produces only an access token for the default identity, with no refresh token.
     */
    public static String defaultTokenString() {
        return generateToken(defaultToken());
    }

    /**
     * 解析JWT
     */
    public static Token parseToken(String inputTokenValue) {
        return parseToken(inputTokenValue, false);
    }

    /**
     * 解密tokenValue
     */
    private static String decryptToken(String tokenValue) {
        return SecurityUtil.decryptDes(tokenValue, "TOKEN无法识别");
    }

    /**
     * 解析JWT
     */
    public static Token parseToken(String inputTokenValue, boolean needExpiredJwtException) {
        // A null or empty input returns null at once and never reaches decryption.
        if (StringUtils.isEmpty(inputTokenValue)) {
            return null;
        }
        // Decryption has to come first, because generateToken encrypted the compact JWT after
        // signing it.
        String decryptTokenValue = decryptToken(inputTokenValue);
        Token token = null;
        try {
            Claims claims = Jwts.parser()
                    .setSigningKey(SECRET)
                    .parseClaimsJws(decryptTokenValue)
                    .getBody();
            token = JSON.parseObject(claims.getSubject(), Token.class);
            // This replaces any expiration found in the JSON subject with the authoritative claim
            // value.
            token.setExpiration(claims.getExpiration());
        } catch (ExpiredJwtException e) {
            log.warn("TOKEN过期,{}", inputTokenValue);
            // When the flag is false, the exception is swallowed and token is still null, so
            // callers receive null for an expired token.
            if (needExpiredJwtException) {
                throw new BizException(BizCode.UNAUTHORIZED_TOKEN_EXPIRE);
            }
            // do nothing
        } catch (UnsupportedJwtException | MalformedJwtException | SignatureException | IllegalArgumentException e) {
            // A malformed, unsupported, badly signed or empty JWT always throws, whatever the
            // expiry flag says.
            throw new BizException(BizCode.UNAUTHORIZED_TOKEN_ERROR);
        }
        return token;
    }

    /**
     * 通过refreshToken 刷新token
     */
    public static TokenResponse getNewToken(Token token) {
        // Issues a fresh pair from the parsed token's identity fields. Its old expiration is not
        // passed on, so the new pair gets new expiry dates.
        return getToken(token.getOrgAccountId(), token.getAccountId(), token.getName(), token.getSystemId(), token.getApplicationId(), token.getCustomData());
    }

}
