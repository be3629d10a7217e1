package com.jalvivik.mscore.config.prop;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from jalvivik.prop.app. The Long fields stay null when unset.
 */
@Component
@ConfigurationProperties(prefix = "jalvivik.prop.app")
@Data
public class JalvivikAppProperties {

    private Long organizationAccountId;

    private Long systemId;

    private String bizCode;
}
