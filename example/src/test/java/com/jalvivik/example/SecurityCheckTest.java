/*
 * Tests the rate limits by changing the shared JalvivikSecurityProperties bean at run time. One
 * test goes through HTTP with checking switched on; the other calls SecurityCheckService directly
 * for the account and IP limits. The properties bean is shared by the whole context, so restore
 * puts back disabled checking and the limits 10, 100 and 200 after every test.
 */
package com.jalvivik.example;

import com.jalvivik.mscore.config.prop.JalvivikSecurityProperties;
import com.jalvivik.mscore.filter.checker.SecurityCheckService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Rate limiting per URI, per account and per IP.
 */
class SecurityCheckTest extends ExampleTestSupport {

    @Autowired
    private JalvivikSecurityProperties security;

    @Autowired
    private SecurityCheckService securityCheckService;

    @AfterEach
    void restore() {
        security.setEnable(false);
        security.setVisitFrequency(10);
        security.setTotalVisitFrequency(100);
        security.setTotalIPVisitFrequency(200);
    }

    @Test
    void tooFrequentCallsAnswered1001WhenEnabled() {
        String token = login(5, 501);
        security.setEnable(true);
        security.setVisitFrequency(2);
        // With a per-URI limit of 2, three calls still pass and the fourth to the same URI answers
        // -1001. getByIds is counted apart from get, and once checking is switched off the call
        // goes through again.
        for (int i = 0; i < 3; i++) {
            assertThat(post("/query/get?id=1", token, null).getIntValue("bizCode")).isZero();
        }
        assertThat(post("/query/get?id=1", token, null).getIntValue("bizCode")).isEqualTo(-1001);
        assertThat(post("/query/getByIds", token, new long[]{1}).getIntValue("bizCode")).isZero();
        security.setEnable(false);
        assertThat(post("/query/get?id=1", token, null).getIntValue("bizCode")).isZero();
    }

    @Test
    void accountAndIpLimits() {
        security.setTotalVisitFrequency(3);
        for (int i = 0; i < 3; i++) {
            assertThat(securityCheckService.checkTooFast(502L, "/uri-" + i)).isFalse();
        }
        // The first call is counted once, so limit + 1 calls pass, as for the IP limit.
        assertThat(securityCheckService.checkTooFast(502L, "/uri-3")).isFalse();
        assertThat(securityCheckService.checkTooFast(502L, "/uri-4")).isTrue();
        // Another account starts its own count, so it is not blocked by 502's calls.
        assertThat(securityCheckService.checkTooFast(503L, "/uri-0")).isFalse();

        security.setTotalIPVisitFrequency(2);
        MockHttpServletRequest forwarded = new MockHttpServletRequest();
        // The first address in x-forwarded-for is expected to be the one counted. With a limit of
        // 2, three calls pass and the later ones are refused, while a direct request from another
        // address keeps its own count.
        forwarded.addHeader("x-forwarded-for", "203.0.113.7, 10.0.0.1");
        for (int i = 0; i < 3; i++) {
            assertThat(securityCheckService.checkIpTooFast(forwarded)).isFalse();
        }
        assertThat(securityCheckService.checkIpTooFast(forwarded)).isTrue();
        assertThat(securityCheckService.checkIpTooFast(forwarded)).isTrue();
        MockHttpServletRequest direct = new MockHttpServletRequest();
        direct.setRemoteAddr("203.0.113.8");
        assertThat(securityCheckService.checkIpTooFast(direct)).isFalse();
    }
}
