/*
 * Binds the jalvivik.prop.event settings with defaults and holds the fixed exchange, queue and
 * Redis key names used for data broadcasts.
 */
package com.jalvivik.mscore.config.prop;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "jalvivik.prop.event")
@Data
public class JalvivikEventProperties {
    public static final String SEND_TYPE_SPRING = "spring";
    public static final String SEND_TYPE_RABBIT_MQ = "rabbit_mq";
    public static final String BROADCAST_EXCHANGE_NAME = "jalvivik-data-broadcast-exchange";
    public static final String BROADCAST_QUEUE_NAME = "jalvivik-data-broadcast-queue";
    public static final String BROADCAST_REDIS_KEY = "jalvivik:data:broadcast:queue";
    public static final String SEND_REDIS = "redis";

    private Boolean enable = true;

    /**
     * Code that reads this bean sees this default. Property conditions, such as the one on
     * reactiveRedisTemplate, look only at the environment.
     */
    private String type = SEND_REDIS;

    private Boolean springAsync = false;

    private String exchangeName = BROADCAST_EXCHANGE_NAME;

    private String queueName = BROADCAST_QUEUE_NAME;

    /**
     * Stays null when unset, because no default list is assigned.
     */
    private List<String> listenEvents;
}
