/*
 * Binds the jalvivik.prop.monitor switches. Monitoring and request recording are on by default and
 * DingTalk notification is off, with the webhook defaulting to DingDingUtil's constant.
 */
package com.jalvivik.mscore.config.prop;

import com.jalvivik.mscore.util.DingDingUtil;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "jalvivik.prop.monitor")
@Data
public class JalvivikMonitorProperties {

    private Boolean enable = true;

    private Boolean recordRequest = true;

    private Boolean dingNotify = false;

    /**
     * DingTalk robot webhook that DingDingUtil posts alerts to.
     */
    private String dingWebHookUrl = DingDingUtil.WEB_HOOK_URL;

}
