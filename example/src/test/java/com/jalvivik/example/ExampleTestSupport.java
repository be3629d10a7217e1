/*
 * Base class for the HTTP-level tests. It starts the example application on a fixed port and gives
 * subclasses a few helpers: posting JSON with an optional token header, parsing answers with
 * fastjson, logging in to get a token, and binding a request context on the test thread. Tests
 * usually call login first and then pass its token to post or to bindContext. resetContext clears
 * the thread's context after every test so that a bound context cannot leak into the next one.
 */
package com.jalvivik.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalvivik.mscore.context.RequestContextHolder;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ActiveProfiles;

/**
 * The example service on port 18081 with the test profile; calls go over HTTP as a client's do.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@ActiveProfiles("test")
public abstract class ExampleTestSupport {

    @Autowired
    protected TestRestTemplate rest;

    /**
     * A null token leaves the header out, so the call goes unauthenticated. A null body sends an
     * entity with no JSON text instead of serializing null.
     */
    protected ResponseEntity<String> exchange(String path, String token, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (token != null) {
            headers.set("jalvivik-token", token);
        }
        String json = body == null ? null : JSON.toJSONString(body);
        return rest.postForEntity(path, new HttpEntity<>(json, headers), String.class);
    }

    protected JSONObject post(String path, String token, Object body) {
        return JSON.parseObject(exchange(path, token, body).getBody());
    }

    /**
     * Login takes all of its inputs as query parameters and sends no body. The name is derived
     * from the account, so login(4, 401) logs in as user401, which RequestContextTest later reads
     * back from the context.
     */
    protected String login(long orgAccountId, long accountId) {
        JSONObject answer = post("/note/login?orgAccountId=" + orgAccountId + "&accountId=" + accountId + "&name=user" + accountId, null, null);
        return answer.getJSONObject("data").getString("token");
    }

    /**
     * A request context on this thread, as RequestFilter makes one, for calls made outside HTTP.
     */
    protected void bindContext(String token) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("jalvivik-token", token);
        RequestContextHolder.initContextHolders(request);
    }

    @AfterEach
    void resetContext() {
        RequestContextHolder.resetContextHolders();
    }
}
