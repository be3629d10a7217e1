/*
 * Publishes JalvivikBaseEvent objects over Redis pub/sub. It checks the object's type, reads the
 * enable flag and transport type from JalvivikEventProperties, serialises the event with fastjson
 * and sends it on a channel named by its event class. Other objects, a disabled flag or a type
 * other than redis (compared ignoring case) are logged and dropped without throwing.
 */
package com.jalvivik.mscore.event.impl;

import com.alibaba.fastjson.JSON;
import com.jalvivik.mscore.config.prop.JalvivikEventProperties;
import com.jalvivik.mscore.event.JalvivikBaseEvent;
import com.jalvivik.mscore.event.JalvivikEventPublisher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

public class JalvivikEventRedisPublisherImpl implements JalvivikEventPublisher {

    private static final Logger logger = LoggerFactory.getLogger(JalvivikEventRedisPublisherImpl.class);

    @Autowired
    private JalvivikEventProperties eventProperties;
    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Override
    public void publishEvent(Object event) {
        // Checked before the enable flag, so a wrong type is reported even when events are
        // disabled.
        if (!(event instanceof JalvivikBaseEvent)) {
            logger.error("不支持的事件类型,请继承com.jalvivik.mscore.event.JalvivikBaseEvent!");
            return;
        }
        //是否开启事件支持
        if (!eventProperties.getEnable()) {
            logger.warn("发送事件已经设置为禁用状态,请设置:jalvivik.prop.event.enable=true 开启事件发送功能!");
            return;
        }
        JalvivikBaseEvent jalvivikBaseEvent = (JalvivikBaseEvent) event;
        String type = eventProperties.getType();
        if ("redis".equalsIgnoreCase(type)) {
            // The whole event is sent as fastjson text, and receivers parse it back as
            // JalvivikBaseEvent.
            String message = JSON.toJSONString(jalvivikBaseEvent);
            // Receivers get the message only if this same name is among the channels they listen
            // to.
            String channel = jalvivikBaseEvent.getEventClass();
            stringRedisTemplate.convertAndSend(channel, message);
            logger.debug(">>>>Chanel:{},Message:{}", channel, message);
        }else{
            logger.error("不支持的事件发送类型:{}", type);
        }
    }
}
