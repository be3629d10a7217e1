/*
 * Checks TokenParser's issue, parse and renew round trip, how strict and lenient parsing treat bad
 * tokens, and the default token for service calls. It also checks the Redis record through which a
 * newer login supersedes an older token, and the HTTP token gate. Failures are told apart by
 * BizException code: -2002 when the token cannot be read, -2003 when it has expired, and -2004
 * when a newer token was saved for the same account.
 */
package com.jalvivik.example;

import com.alibaba.fastjson.JSONObject;
import com.jalvivik.mscore.context.RequestContextHolder;
import com.jalvivik.mscore.exception.BizException;
import com.jalvivik.mscore.filter.checker.TokenCheckerService;
import com.jalvivik.mscore.token.Token;
import com.jalvivik.mscore.token.TokenParser;
import com.jalvivik.mscore.token.TokenResponse;
import com.jalvivik.mscore.util.SecurityUtil;

import java.lang.reflect.Method;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Tokens issued, parsed and superseded, and the token gate in front of every call.
 */
class TokenTest extends ExampleTestSupport {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    @Autowired
    private TokenCheckerService tokenCheckerService;

    /**
     * A token built the way TokenParser builds one, with an expiration in the past.
     */
    static String expiredToken() throws Exception {
        // getToken(Token, Date) is reached by reflection and invoked with a null target, so it is
        // static; setAccessible lets it be called whatever its access modifier.
        Method build = TokenParser.class.getDeclaredMethod("getToken", Token.class, Date.class);
        build.setAccessible(true);
        Token token = Token.builder().orgAccountId(1L).accountId(399L).build();
        // Expires one minute ago, and goes through SecurityUtil.encryptDes so that parseToken can
        // decrypt it and reach the expiry check.
        return SecurityUtil.encryptDes((String) build.invoke(null, token, new Date(System.currentTimeMillis() - 60000)));
    }

    /**
     * Returns the BizException code, or 0 when the call finishes normally. Any other exception
     * propagates, so a case expecting a non-zero code fails if nothing is thrown.
     */
    private static int bizCodeOf(Runnable call) {
        try {
            call.run();
        } catch (BizException e) {
            return e.getCode();
        }
        return 0;
    }

    @Test
    void tokensIssuedParsedAndRenewed() {
        TokenResponse issued = TokenParser.getToken(3L, 301L, "alice", 9L, 1L, "custom");
        assertThat(issued.getToken()).matches("[A-Za-z0-9_-]+");
        Token token = TokenParser.parseToken(issued.getToken());
        assertThat(token.getOrgAccountId()).isEqualTo(3L);
        assertThat(token.getAccountId()).isEqualTo(301L);
        assertThat(token.getName()).isEqualTo("alice");
        assertThat(token.getSystemId()).isEqualTo(9L);
        assertThat(token.getApplicationId()).isEqualTo(1L);
        assertThat(token.getCustomData()).isEqualTo("custom");
        // The access token lives one day and the refresh token two; the 60-second lower margin
        // allows for time spent between issuing and checking.
        assertThat(token.getExpiration().getTime() - System.currentTimeMillis()).isBetween(DAY - 60000, DAY);
        Token refresh = TokenParser.parseToken(issued.getRefreshToken());
        assertThat(refresh.getExpiration().getTime() - System.currentTimeMillis()).isBetween(2 * DAY - 60000, 2 * DAY);

        Token renewed = TokenParser.parseToken(TokenParser.getNewToken(token).getToken());
        assertThat(renewed.getAccountId()).isEqualTo(301L);
        assertThat(renewed.getCustomData()).isEqualTo("custom");
    }

    @Test
    void strictAndLenientParsingOfBadTokens() throws Exception {
        String expired = expiredToken();
        // Lenient parsing returns null for an expired or empty token but throws for an unreadable
        // one. Strict parsing, with true, turns each failure into a BizException code.
        assertThat(TokenParser.parseToken(expired)).isNull();
        assertThat(bizCodeOf(() -> TokenParser.parseToken(expired, true))).isEqualTo(-2003);
        assertThatThrownBy(() -> TokenParser.parseToken("garbage")).hasMessage("TOKEN无法识别");
        assertThat(bizCodeOf(() -> TokenParser.parseToken("garbage", true))).isEqualTo(-2002);
        // A string that decrypts but is not a JWT still fails with -2002, even in lenient mode.
        assertThat(bizCodeOf(() -> TokenParser.parseToken(SecurityUtil.encryptDes("not.a.jwt")))).isEqualTo(-2002);
        assertThat(TokenParser.parseToken("")).isNull();
    }

    @Test
    void defaultTokenForServiceCalls() {
        Token token = TokenParser.parseToken(TokenParser.defaultTokenString());
        assertThat(token.getOrgAccountId()).isEqualTo(TokenParser.FEIGN_DEFAULT_ID);
        assertThat(token.getAccountId()).isEqualTo(TokenParser.FEIGN_DEFAULT_ID);
        // Once org 5 is bound to the request context, defaultToken takes its org from there
        // instead of FEIGN_DEFAULT_ID.
        RequestContextHolder.bindAllContext(5L);
        assertThat(TokenParser.defaultToken().getOrgAccountId()).isEqualTo(5L);
        assertThat(tokenCheckerService.validateRedisTokenExpire(token)).isFalse();
    }

    @Test
    void latestLoginSupersedesOlderToken() {
        TokenResponse first = TokenParser.getToken(1L, 302L, "bob", null, 1L, "first");
        TokenResponse second = TokenParser.getToken(1L, 302L, "bob", null, 1L, "second");
        // validateRedisTokenExpire returns true only when a newer token was saved for the same org
        // and account, so saving second makes first report true.
        tokenCheckerService.saveTokenToRedis(1L, 302L, first);
        assertThat(tokenCheckerService.validateRedisTokenExpire(TokenParser.parseToken(first.getToken()))).isFalse();
        tokenCheckerService.saveTokenToRedis(1L, 302L, second);
        assertThat(tokenCheckerService.validateRedisTokenExpire(TokenParser.parseToken(first.getToken()))).isTrue();
        assertThat(tokenCheckerService.validateRedisTokenExpire(TokenParser.parseToken(second.getToken()))).isFalse();
    }

    @Test
    void tokenGateAnswersEachCaseAt200() throws Exception {
        TokenResponse first = TokenParser.getToken(1L, 303L, "carol", null, 1L, "first");
        TokenResponse second = TokenParser.getToken(1L, 303L, "carol", null, 1L, "second");
        tokenCheckerService.saveTokenToRedis(1L, 303L, first);
        tokenCheckerService.saveTokenToRedis(1L, 303L, second);

        // Each pair is the token sent (null sends none) and the expected bizCode. The gate answers
        // HTTP 200 in every case and reports the failure only in the body, with 0 for the latest
        // token.
        String[][] cases = {{null, "-2002"}, {"garbage", "-2002"}, {expiredToken(), "-2003"}, {first.getToken(), "-2004"}, {second.getToken(), "0"}};
        for (String[] c : cases) {
            ResponseEntity<String> answer = exchange("/query/get?id=1", c[0], null);
            assertThat(answer.getStatusCodeValue()).isEqualTo(200);
            assertThat(JSONObject.parseObject(answer.getBody()).getString("bizCode")).isEqualTo(c[1]);
        }
        // Login answers success without any token, so this path is not held by the gate.
        assertThat(post("/note/login?orgAccountId=1&accountId=304&name=dave", null, null).getBoolean("success")).isTrue();
    }
}
