/*
 * Binds jalvivik.prop.security settings: an on/off switch and three visit-frequency limits.
 */
package com.jalvivik.mscore.config.prop;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "jalvivik.prop.security")
@Data
public class JalvivikSecurityProperties {

    /**
     * Defaults are off, with limits 10, 100 and 200; all bind from jalvivik.prop.security.
     */
    private Boolean enable = false;

    /**
     * Boxed like the others, but the initializer gives it a value before any binding.
     */
    private Integer visitFrequency = 10;

    private Integer totalVisitFrequency = 100;

    /**
     * Largest of the three defaults.
     */
    private Integer totalIPVisitFrequency = 200;

}
