/*
 * Binds jalvivik.prop.sms settings: live and sandbox hosts, port, dev-mode switch, account
 * credentials, expiry minutes and a maximum count.
 */
package com.jalvivik.mscore.config.prop;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix="jalvivik.prop.sms")
@Data
public class JalvivikSmsProperties {

    private String hostSandBox = "sandboxapp.cloopen.com";

    private String host = "app.cloopen.com";

    private Integer port = 8883;

    /**
     * Defaults to true, so dev mode is on until configured off.
     */
    private Boolean devMode = true;

    private String accountSid;

    private String authToken;

    private String appId;

    private Integer expireInMinutes = 5;

    private Integer maxTimes = 5;

}
