/*
 * Decodes each received BizEvent payload into BizInfoDTO and logs it; a payload whose log text
 * holds the marker is rejected by throwing.
 */
package com.jalvivik.example.listener;

import com.alibaba.fastjson.JSON;
import com.jalvivik.mscore.event.events.BizEvent;
import com.jalvivik.mscore.event.impl.JalvivikAbstractEventListener;
import com.jalvivik.mscore.monitor.dto.BizInfoDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Logs each BizEvent received over Redis. An audit whose log holds "listener-fail" is refused, to
 * show the receiver's DingTalk alert.
 */
@Component
public class BizEventLogListener extends JalvivikAbstractEventListener {

    private static final Logger log = LoggerFactory.getLogger(BizEventLogListener.class);

    @Override
    protected String getEventClassName() {
        // Matched against the eventClass of each received message, so only BizEvent payloads reach
        // onMessage.
        return BizEvent.class.getName();
    }

    @Override
    public void onMessage(String message) {
        // message is the event's jsonData, not the whole event wrapper.
        BizInfoDTO bizInfo = JSON.parseObject(message, BizInfoDTO.class);
        log.info("BizEvent received: {} {} by {}, {}", bizInfo.getEventType(), bizInfo.getEventName(), bizInfo.getWho(), bizInfo.getLog());
        // The null check comes first because a BizInfoDTO may arrive without a log.
        if (bizInfo.getLog() != null && bizInfo.getLog().contains("listener-fail")) {
            throw new IllegalStateException("listener refused " + bizInfo.getEventName());
        }
    }
}
