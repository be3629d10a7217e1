/*
 * Binds jalvivik.prop.redis settings for a key prefix, key separator and hash-expiry flag.
 */
package com.jalvivik.mscore.config.prop;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "jalvivik.prop.redis")
@Data
public class JalvivikRedisProperties {

    /**
     * The default prefix already contains the default separator.
     */
    private String commPrefix = "com:jalvivik";

    private String keySplitter = ":";

    private boolean hashExpire = false;

}
