/*
 * Checks the request context from three sides. RequestFilter is driven directly with mock requests
 * and a lambda filter chain that records what the context holds mid-request. A form login goes
 * over HTTP to show that parameters still parse once the body is cached. RequestContextHoldThread
 * carries a bound context into a pool thread. CapturedOutput lets the first test look for the
 * slow-request warning in the log.
 */
package com.jalvivik.example;

import com.alibaba.fastjson.JSON;
import com.jalvivik.mscore.context.RequestContextHoldThread;
import com.jalvivik.mscore.context.RequestContextHolder;
import com.jalvivik.mscore.filter.RequestFilter;
import com.jalvivik.mscore.token.TokenParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.StreamUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The request context that RequestFilter builds, carries to other threads and clears.
 */
@ExtendWith(OutputCaptureExtension.class)
class RequestContextTest extends ExampleTestSupport {

    @Autowired
    private RequestFilter requestFilter;

    /**
     * The body is set so the filter has JSON to cache; the chain then reads it both from the
     * context and from the request stream.
     */
    private MockHttpServletRequest request(String token) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/note/create");
        request.addHeader("jalvivik-token", token);
        request.setContentType("application/json");
        request.setContent("{\"title\":\"ctx\"}".getBytes(StandardCharsets.UTF_8));
        return request;
    }

    @Test
    void requestFilterBuildsContextWarnsWhenSlowAndClears(CapturedOutput output) throws Exception {
        String token = login(4, 401);
        List<Object> seen = new ArrayList<>();
        requestFilter.doFilter(request(token), new MockHttpServletResponse(), (req, res) -> {
            // The context and the stream must give the same text, which shows that the filter
            // keeps the body without using up the stream the controller reads.
            seen.add(RequestContextHolder.getContext().getBody());
            seen.add(StreamUtils.copyToString(req.getInputStream(), StandardCharsets.UTF_8));
            seen.add(RequestContextHolder.getAccountId());
            seen.add(RequestContextHolder.getName());
            seen.add(RequestContextHolder.getOrgAccountId());
            seen.add(RequestContextHolder.getHeadersMap().get("jalvivik-trace-id"));
            // Sleeping 1.1 s is expected to push the request past the point where the filter logs
            // its warning. If the sleep is cut short, the interrupt flag is restored.
            try {
                Thread.sleep(1100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        assertThat(seen.subList(0, 5)).containsExactly("{\"title\":\"ctx\"}", "{\"title\":\"ctx\"}", 401L, "user401", 4L);
        assertThat((String) seen.get(5)).startsWith("Java");
        // Once doFilter returns, this thread holds no context any more.
        assertThat(RequestContextHolder.getContext()).isNull();
        assertThat(output).contains("Warning:/note/create");

        MockHttpServletRequest traced = request(token);
        // A trace id sent by the caller is kept instead of being replaced by a generated one.
        traced.addHeader("jalvivik-trace-id", "trace-401");
        requestFilter.doFilter(traced, new MockHttpServletResponse(),
                (req, res) -> seen.add(RequestContextHolder.getHeadersMap().get("jalvivik-trace-id")));
        assertThat(seen.get(6)).isEqualTo("trace-401");
    }

    @Test
    void formParametersReadAfterTheBodyIsCached() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // A form-encoded login must still see its parameters even though the filter reads the body
        // first.
        String answer = rest.postForObject("/note/login", new HttpEntity<>("orgAccountId=4&accountId=403&name=form", headers), String.class);
        String token = JSON.parseObject(answer).getJSONObject("data").getString("token");
        assertThat(TokenParser.parseToken(token).getAccountId()).isEqualTo(403L);
    }

    @Test
    void contextCarriedToAnotherThreadWithTenantBinding() throws Exception {
        bindContext(login(4, 402));
        // With nothing bound yet, the binding reads as 0.
        assertThat(RequestContextHolder.getBindOrgAccountId()).isEqualTo(0L);
        RequestContextHolder.bind(77L);
        RequestContextHolder.put("k", "v");
        assertThat(RequestContextHolder.getOrgAccountIdAllMS()).isFalse();
        // The carrier is built on the test thread and run on the pool thread, which is expected to
        // install the test thread's account, binding 77 and the k entry there.
        RequestContextHoldThread carrier = new RequestContextHoldThread();
        List<Object> seen = CompletableFuture.supplyAsync(() -> {
            carrier.run();
            List<Object> values = new ArrayList<>();
            values.add(RequestContextHolder.getAccountId());
            values.add(RequestContextHolder.getBindOrgAccountId());
            values.add(RequestContextHolder.get("k"));
            // The assertions below expect this rebinding on the pool thread to be visible on the
            // test thread afterwards: getOrgAccountIdAllMS turns true and the binding reads 78.
            RequestContextHolder.bindAllContext(78L);
            return values;
        }).get();
        assertThat(seen).containsExactly(402L, 77L, "v");
        assertThat(RequestContextHolder.getOrgAccountIdAllMS()).isTrue();
        assertThat(RequestContextHolder.getBindOrgAccountId()).isEqualTo(78L);
    }
}
