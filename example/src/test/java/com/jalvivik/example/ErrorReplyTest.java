/*
 * Checks that failures come back at HTTP 200 as a failed ResponseJson. Validation errors and
 * unexpected errors are reached over HTTP. Client and Feign exceptions are fed straight into
 * GlobalRestControllerExceptionHandler with a mock request and response.
 */
package com.jalvivik.example;

import com.alibaba.fastjson.JSONObject;
import com.jalvivik.mscore.handler.GlobalRestControllerExceptionHandler;
import com.jalvivik.mscore.json.ResponseJson;
import com.netflix.client.ClientException;

import feign.FeignException;
import feign.JalvivikFeignException;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Every error is answered as a failed ResponseJson at HTTP 200.
 */
class ErrorReplyTest extends ExampleTestSupport {

    @Test
    void validationAndUnexpectedErrors() {
        String token = login(6, 601);
        // A body without a title fails validation; the reply carries bizCode -10, the constraint's
        // message and the jalvivik-biz-exception header.
        ResponseEntity<String> invalid = exchange("/note/create", token, Collections.singletonMap("content", "no title"));
        assertThat(invalid.getStatusCodeValue()).isEqualTo(200);
        assertThat(invalid.getHeaders().getFirst("jalvivik-biz-exception")).isEqualTo("yes");
        JSONObject json = JSONObject.parseObject(invalid.getBody());
        assertThat(json.getIntValue("bizCode")).isEqualTo(-10);
        assertThat(json.getString("msg")).isEqualTo("标题不能为空");

        // A 150-character title passes validation but fails later; the reply hides the cause
        // behind a generic message with bizCode -1.
        JSONObject unexpected = post("/note/create", token, Collections.singletonMap("title", "y".repeat(150)));
        assertThat(unexpected.getIntValue("bizCode")).isEqualTo(-1);
        assertThat(unexpected.getString("msg")).isEqualTo("服务器错误");
    }

    @Test
    void clientAndFeignExceptionsCarryServiceNameAndRemoteCode() {
        GlobalRestControllerExceptionHandler handler = new GlobalRestControllerExceptionHandler();
        MockHttpServletRequest request = new MockHttpServletRequest();
        ClientException noServer = new ClientException(ClientException.ErrorType.GENERAL,
                "Load balancer does not have available server for client: user-service");
        // The ClientException is wrapped in a RuntimeException, yet the handler still finds it and
        // takes the service name from its message, answering bizCode -2.
        ResponseJson down = handler.unknown(request, new MockHttpServletResponse(), new RuntimeException(noServer));
        assertThat(down.getBizCode()).isEqualTo(-2);
        assertThat(down.getMsg()).isEqualTo("服务不可用[user-service],请稍后再试！");

        // A JalvivikFeignException keeps the remote side's code and message.
        ResponseJson remote = handler.feignException(request, new MockHttpServletResponse(), new JalvivikFeignException(-11, "操作数据不存在"));
        assertThat(remote.getBizCode()).isEqualTo(-11);
        assertThat(remote.getMsg()).isEqualTo("操作数据不存在");
        // Any other FeignException falls back to bizCode -1 with its own message; the empty braces
        // make an anonymous subclass, since FeignException's constructors are protected.
        ResponseJson plain = handler.feignException(request, new MockHttpServletResponse(), new FeignException(503, "unavailable") {
        });
        assertThat(plain.getBizCode()).isEqualTo(-1);
        assertThat(plain.getMsg()).isEqualTo("unavailable");
    }
}
