/*
 * Binds jalvivik.prop.file: a server root path, subfolder names for images, videos and documents,
 * and an access URL prefix that defaults to empty.
 */
package com.jalvivik.mscore.config.prop;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "jalvivik.prop.file")
@Data
public class JalvivikFileProperties {

    private String serverAbsoluteRootPath = "/";

    private String imageFolder = "image";

    private String videoFolder = "video";

    private String documentFolder = "document";

    private String accessUrlPrefix = "";

}
