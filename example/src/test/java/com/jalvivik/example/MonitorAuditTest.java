/*
 * Integration tests that make HTTP calls and then wait for what the monitoring side emits. Request
 * records and business audit records arrive as JSON through the two TestListeners.Recorder beans,
 * and alert text arrives as lines printed by the process that RobotStandIn runs. Each test logs in
 * with its own account id, 901 to 904, and matches on text unique to itself, such as that id or a
 * title. This matters because the recorders and printed lines are shared across tests and each
 * next call skips unrelated entries.
 */
package com.jalvivik.example;

import com.alibaba.fastjson.JSON;
import com.jalvivik.example.biz.service.impl.AuditNamingService;
import com.jalvivik.mscore.exception.BizException;
import com.jalvivik.mscore.monitor.dto.BizInfoDTO;
import com.jalvivik.mscore.monitor.dto.RequestInfoDTO;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Request records, business audit and DingTalk alerts, with the stand-in robot.
 */
class MonitorAuditTest extends ExampleTestSupport {

    @Autowired
    private TestListeners.Recorder errorEvents;

    @Autowired
    private TestListeners.Recorder bizEvents;

    @Autowired
    private AuditNamingService namingService;

    /**
     * Runs once before all tests. start returns early if the process is already running, so other
     * classes in the same JVM reuse it.
     */
    @BeforeAll
    static void startRobot() throws Exception {
        RobotStandIn.start();
    }

    @Test
    void restCallsRecordedAndUnexpectedFailuresAlerted() throws Exception {
        String token = login(9, 901);
        // The id 901901 serves only as text for finding this call's record among the others.
        post("/note/get?id=901901", token, null);
        RequestInfoDTO success = JSON.parseObject(errorEvents.next(m -> m.contains("901901")), RequestInfoDTO.class);
        assertThat(success.getState()).isEqualTo("SUCCESS");
        assertThat(success.getUrl()).endsWith("/note/get");
        assertThat(success.getAccountId()).isEqualTo(901L);
        assertThat(success.getOrgAccountId()).isEqualTo(9L);
        assertThat(success.getTraceId()).startsWith("Java");

        // A title longer than 100 characters is expected to fail at the database. That is an
        // unexpected failure, so the record is FAIL and an alert is posted.
        post("/note/create", token, Collections.singletonMap("title", "monitor-alert-" + "z".repeat(100)));
        RequestInfoDTO failure = JSON.parseObject(errorEvents.next(m -> m.contains("monitor-alert-")), RequestInfoDTO.class);
        assertThat(failure.getState()).isEqualTo("FAIL");
        assertThat(failure.getExceptionMsg()).contains("Value too long");
        // The alert lines are read in the order they are printed: the header with the URL, then
        // the parameters, then the webhook's answer carrying errcode 0.
        assertThat(RobotStandIn.nextLine(">>> http://localhost:18081/note/create")).contains("title: 【通知】: 服务器错误");
        assertThat(RobotStandIn.nextLine("monitor-alert-")).startsWith("> 参数：");
        assertThat(RobotStandIn.nextLine("answer:")).contains("\"errcode\":0");
    }

    @Test
    void listenerFailureAlerted() throws Exception {
        String token = login(9, 902);
        post("/note/publish", token, Collections.singletonMap("title", "listener-fail-902"));
        // The listener for this publish refuses the title, and that failure inside event handling
        // is expected to be alerted as well.
        assertThat(RobotStandIn.nextLine("> 异常：事件处理异常:listener refused saveWithUniqueTitle")).isNotNull();
    }

    @Test
    void bizServiceCallsAudited() throws Exception {
        String token = login(9, 903);
        String id = post("/note/publish", token, Collections.singletonMap("title", "audit-903")).getJSONObject("data").getString("id");
        BizInfoDTO audit = JSON.parseObject(bizEvents.next(m -> m.contains("audit-903")), BizInfoDTO.class);
        assertThat(audit.getEventType()).isEqualTo("save");
        assertThat(audit.getEventName()).isEqualTo("saveWithUniqueTitle");
        assertThat(audit.getWho()).isEqualTo(903L);
        assertThat(audit.getOrgAccountId()).isEqualTo(9L);
        assertThat(audit.getObjClz()).isEqualTo("com.jalvivik.example.entity.Note");
        assertThat(audit.getObjPk()).isEqualTo(id);
        assertThat(audit.getLog()).startsWith("参数：").contains("；返回值：");
    }

    @Test
    void publicBizMethodsFollowTheNamingRule() throws Exception {
        bindContext(login(9, 904));
        // compute is expected to be rejected, with its own name in brackets in the message, while
        // saveTooLong fails with a runtime error.
        assertThatThrownBy(() -> namingService.compute()).isInstanceOf(BizException.class).hasMessageContaining("[compute]");
        assertThatThrownBy(() -> namingService.saveTooLong()).isInstanceOf(RuntimeException.class);
        // Each business call in the same request context is audited, not only the first, also
        // after a call that threw.
        for (int call = 0; call < 3; call++) {
            assertThat(namingService.doCount()).isEqualTo(2);
        }
        for (int call = 0; call < 3; call++) {
            // Three audit records are expected, one per doCount call, each typed query. Matching
            // on 904 keeps other tests' records out.
            BizInfoDTO audit = JSON.parseObject(bizEvents.next(m -> m.contains("doCount") && m.contains("904")), BizInfoDTO.class);
            assertThat(audit.getEventType()).isEqualTo("query");
            assertThat(audit.getOrgAccountId()).isEqualTo(9L);
        }
    }
}
