/*
 * Exercises the service-to-service call path in three ways. It goes end to end over HTTP through
 * the example's remote endpoints, applies FeignInterceptor directly to a request template under a
 * hand-built context, and feeds JalvivikSpringDecoder synthetic responses. The interceptor test
 * binds and then resets the thread's request context itself, so its second half runs with no
 * context at all. The response helper builds the minimal Feign Response that the decoder needs.
 */
package com.jalvivik.example;

import com.alibaba.fastjson.JSONObject;
import com.jalvivik.example.entity.Note;
import com.jalvivik.mscore.context.RequestContextHolder;
import com.jalvivik.mscore.interceptor.FeignInterceptor;
import com.jalvivik.mscore.token.TokenParser;

import feign.JalvivikFeignException;
import feign.JalvivikSpringDecoder;
import feign.Request;
import feign.RequestTemplate;
import feign.Response;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Feign calls back into the example, the interceptor's headers and the decoder's markers.
 */
class FeignTest extends ExampleTestSupport {

    @Test
    void remoteCallsCarryTheCallerAndDecodeRemoteErrors() {
        // The remote create is expected to record the caller's account id 701 as createBy, which
        // shows that the token travelled across the remote call.
        String token = login(7, 701);
        JSONObject created = post("/remote/create", token, Collections.singletonMap("title", "feign-1")).getJSONObject("data");
        assertThat(created.getString("createBy")).isEqualTo("701");
        JSONObject got = post("/remote/get?id=" + created.getString("id"), token, null).getJSONObject("data");
        assertThat(got.getString("title")).isEqualTo("feign-1");

        // A missing title fails on the remote side. Its business code -10 and its message are
        // expected to reach this caller unchanged rather than as a generic error.
        JSONObject remoteError = post("/remote/create", token, Collections.singletonMap("content", "no title"));
        assertThat(remoteError.getIntValue("bizCode")).isEqualTo(-10);
        assertThat(remoteError.getString("msg")).isEqualTo("标题不能为空");

        assertThat(post("/note/loop", token, null).getString("msg")).isEqualTo("服务循环调用异常");
    }

    @Test
    void interceptorPassesHeadersOnAndFillsWhatIsMissing() {
        MockHttpServletRequest incoming = new MockHttpServletRequest();
        incoming.addHeader("jalvivik-token", "caller-token");
        incoming.addHeader("jalvivik-trace-id", "trace-7");
        incoming.addHeader("x-custom", "passed");
        // The incoming request carries a custom header as well as the token and trace id. All
        // three are expected to be copied onto the outgoing template, while the interceptor adds
        // its remote-call marker and exactly one cycle header of its own.
        RequestContextHolder.initContextHolders(incoming, true);
        RequestTemplate template = new RequestTemplate().method(Request.HttpMethod.POST).uri("/note/get");
        new FeignInterceptor().apply(template);
        Map<String, Collection<String>> headers = template.headers();
        assertThat(headers.get("x-custom")).containsExactly("passed");
        assertThat(headers.get("jalvivik-token")).containsExactly("caller-token");
        assertThat(headers.get("jalvivik-trace-id")).containsExactly("trace-7");
        assertThat(headers.get("jalvivik-feign-remote-call")).containsExactly("yes");
        assertThat(headers.get("jalvivik-cycle")).hasSize(1);

        // With the context reset there is no caller. The interceptor must then supply its own
        // token, whose parsed account id equals TokenParser.FEIGN_DEFAULT_ID, and a trace id
        // starting with JavaFeign.
        RequestContextHolder.resetContextHolders();
        RequestTemplate bare = new RequestTemplate().method(Request.HttpMethod.POST).uri("/note/get");
        new FeignInterceptor().apply(bare);
        String defaultToken = bare.headers().get("jalvivik-token").iterator().next();
        assertThat(TokenParser.parseToken(defaultToken).getAccountId()).isEqualTo(TokenParser.FEIGN_DEFAULT_ID);
        assertThat(bare.headers().get("jalvivik-trace-id").iterator().next()).startsWith("JavaFeign");
    }

    /**
     * Builds a status-200 response with a JSON content type, and marked adds the
     * business-exception header. Feign's Response requires the originating request, so a plain
     * POST request is attached.
     */
    private static Response response(String body, boolean marked) {
        Map<String, Collection<String>> headers = new HashMap<>();
        headers.put("content-type", Collections.singletonList("application/json"));
        if (marked) {
            headers.put("jalvivik-biz-exception", Collections.singletonList("yes"));
        }
        Request request = Request.create(Request.HttpMethod.POST, "http://127.0.0.1/note/get", Collections.emptyMap(), null,
                StandardCharsets.UTF_8, null);
        return Response.builder().status(200).request(request).headers(headers).body(body, StandardCharsets.UTF_8).build();
    }

    @Test
    void decoderTurnsMarkedAnswersIntoRemoteErrors() throws Exception {
        JalvivikSpringDecoder decoder = new JalvivikSpringDecoder(() -> new HttpMessageConverters(new MappingJackson2HttpMessageConverter()));
        String error = "{\"success\":false,\"bizCode\":-11,\"msg\":\"gone\"}";
        // Marked and unmarked answers that carry success false are both expected to throw. bizCode
        // -11 becomes the exception's status and msg becomes its message, so the decoder does not
        // rely on the header alone.
        for (boolean marked : new boolean[]{true, false}) {
            assertThatThrownBy(() -> decoder.decode(response(error, marked), Note.class))
                    .isInstanceOfSatisfying(JalvivikFeignException.class, e -> assertThat(e.status()).isEqualTo(-11))
                    .hasMessage("gone");
        }
        // A body without the error fields decodes normally into the target type.
        Note note = (Note) decoder.decode(response("{\"title\":\"plain\"}", false), Note.class);
        assertThat(note.getTitle()).isEqualTo("plain");
    }
}
