/*
 * Binds jalvivik.prop.msg settings into a Spring bean: server host, inner and outer message thread
 * pool sizes, and app credentials.
 */
package com.jalvivik.mscore.config.prop;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix="jalvivik.prop.msg")
@Data
public class JalvivikMsgProperties {

    private String serverHost;

    /**
     * Primitive, so this stays 0 when jalvivik.prop.msg sets no pool size.
     */
    private int innerMsgThreadPoolSize;

    /**
     * Also an int, so it defaults to 0 when unset.
     */
    private int outerMsgThreadPoolSize;

    private String appKey;

    private String masterSecret;

    private String appId;

}
