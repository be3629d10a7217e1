/*
 * Subscribes to Redis channels and passes each message to the base receiver's listener dispatch.
 * Subscriptions are opened in @PostConstruct, one per configured listen-events channel. This
 * happens before ApplicationStartedEvent fills the listener list, so a message arriving in between
 * reaches no listener. Each message is handled inside the subscription callback. A failure is
 * caught, logged and reported through DingDingUtil, so the exception does not reach the reactive
 * stream.
 */
package com.jalvivik.mscore.event.receiver;

import com.jalvivik.mscore.config.prop.JalvivikEventProperties;
import com.jalvivik.mscore.util.DingDingUtil;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.util.CollectionUtils;

/**
 * @Descrpiton 事件接收
 */
public class JalvivikEventRedisReceiver extends JalvivikAbstractEventReceiver
        implements ApplicationListener<ApplicationStartedEvent> {

    private static final Logger log = LoggerFactory.getLogger(JalvivikEventRedisReceiver.class);

    @Autowired
    private JalvivikEventProperties jalvivikEventProperties;
    @Autowired
    private ReactiveRedisTemplate<String, String> reactiveRedisTemplate;
    @Value("${spring.application.name:unknown}")
    private String serverName;
    @Value("${spring.profiles.active:unknown}")
    private String env;

    @PostConstruct
    public void messageListener(){
        // Disabled events, or an empty or null channel list, leave the receiver with no
        // subscriptions at all.
        if(!jalvivikEventProperties.getEnable()){
            return;
        }
        List<String> listenEvents = jalvivikEventProperties.getListenEvents();
        if(CollectionUtils.isEmpty(listenEvents)){
            return;
        }
        for (String listenEvent : listenEvents) {
            reactiveRedisTemplate.listenToChannel(listenEvent).doOnNext(msg -> {
                try {
                    super.receiveMessage(msg.getMessage());
                } catch (Exception e) {
                    // serverName and env fall back to unknown when their properties are absent.
                    log.error("<<<<<<<<<<事件[{}]处理异常>>>>>>>>>>", listenEvent, e);
                    //钉钉告警
                    DingDingUtil.sendExceptionMessage("事件处理异常:" + e.getMessage(), serverName, env);
                }
            }).subscribe();
            log.info("开始监听事件>>>{}", listenEvent);
        }
    }
}
