/*
 * Publishes events through JalvivikEventPublisher and JalvivikEB, then waits for them on recording
 * listeners fed over Redis, checking that the current caller's identity is filled into the
 * payload. It also switches the shared event properties to show that disabled or non-Redis
 * publishing, and objects that are not events, are not delivered. Finally it feeds a receiver by
 * hand to show that only matching listeners get the jsonData.
 */
package com.jalvivik.example;

import com.alibaba.fastjson.JSON;
import com.jalvivik.mscore.config.prop.JalvivikEventProperties;
import com.jalvivik.mscore.event.JalvivikEB;
import com.jalvivik.mscore.event.JalvivikEventPublisher;
import com.jalvivik.mscore.event.events.BizEvent;
import com.jalvivik.mscore.event.events.NotifyEvent;
import com.jalvivik.mscore.event.receiver.JalvivikAbstractEventReceiver;
import com.jalvivik.mscore.event.vo.NotifyMessageVO;
import com.jalvivik.mscore.exception.BizException;
import com.jalvivik.mscore.monitor.dto.BizInfoDTO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Events published over Redis on the channel of their class and handed to matching listeners.
 */
class EventTest extends ExampleTestSupport {

    @Autowired
    private JalvivikEventPublisher publisher;

    @Autowired
    private JalvivikEventProperties eventProperties;

    /**
     * Two Recorder beans share one type; Spring tells them apart by the field name.
     */
    @Autowired
    private TestListeners.Recorder bizEvents;

    @Autowired
    private TestListeners.Recorder notifyEvents;

    @Test
    void eventsTravelOverRedisToTheirListeners() throws Exception {
        // Binds the logged-in caller, so the published payloads carry account 801 and user801.
        bindContext(login(8, 801));
        publisher.publishEvent(new NotifyEvent(new NotifyMessageVO("hello-801", "NOTE", "笔记")));
        // Filtering on text unique to this test skips messages left by other tests.
        NotifyMessageVO message = JSON.parseObject(notifyEvents.next(m -> m.contains("hello-801")), NotifyMessageVO.class);
        assertThat(message.getAccountId()).isEqualTo(801L);
        assertThat(message.getUserName()).isEqualTo("user801");
        assertThat(message.getBizObject()).isEqualTo("NOTE");
        // The publish time is filled in as yyyy-MM-dd HH:mm:ss.
        assertThat(message.getDateTime()).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d");

        JalvivikEB.biz(new BizInfoDTO().setEventName("eb-801"));
        BizInfoDTO biz = JSON.parseObject(bizEvents.next(m -> m.contains("eb-801")), BizInfoDTO.class);
        assertThat(biz.getWho()).isEqualTo(801L);
        assertThat(biz.getWhoName()).isEqualTo("user801");
        assertThat(biz.getTraceId()).startsWith("Java");
        // A null BizInfoDTO is refused with a BizException at the call.
        assertThatThrownBy(() -> JalvivikEB.biz(null)).isInstanceOf(BizException.class);
    }

    @Test
    void disabledOrUnsupportedEventsAreNotSent() throws Exception {
        bindContext(login(8, 802));
        try {
            // These settings live on a shared properties bean, so the finally block restores
            // enable and the Redis type for the other tests.
            eventProperties.setEnable(false);
            publisher.publishEvent(new NotifyEvent(new NotifyMessageVO("disabled-802")));
            eventProperties.setEnable(true);
            eventProperties.setType("spring");
            publisher.publishEvent(new NotifyEvent(new NotifyMessageVO("spring-802")));
        } finally {
            eventProperties.setEnable(true);
            eventProperties.setType("redis");
        }
        // A plain value object, not an event, is passed here.
        publisher.publishEvent(new NotifyMessageVO("unsupported-802"));
        publisher.publishEvent(new NotifyEvent(new NotifyMessageVO("sent-802")));
        // The first -802 message to arrive is sent-802, so none of the three earlier publishes
        // reached the listener.
        assertThat(notifyEvents.next(m -> m.contains("-802"))).contains("sent-802");
    }

    @Test
    void receiverHandsJsonDataOnlyToMatchingListeners() {
        TestListeners.Recorder bizRecorder = new TestListeners.Recorder(BizEvent.class);
        TestListeners.Recorder notifyRecorder = new TestListeners.Recorder(NotifyEvent.class);
        // An anonymous receiver uses an instance initializer to fill its listeners list and feed
        // one message straight in, without Redis.
        new JalvivikAbstractEventReceiver() {
            {
                listeners.add(bizRecorder);
                listeners.add(notifyRecorder);
                receiveMessage(JSON.toJSONString(new NotifyEvent("payload")));
            }
        };
        // The listener gets only the jsonData, here the JSON string "payload" with its quotes.
        assertThat(notifyRecorder.messages).containsExactly("\"payload\"");
        assertThat(bizRecorder.messages).isEmpty();
    }
}
