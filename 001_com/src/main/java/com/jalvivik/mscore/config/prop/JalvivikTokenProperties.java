/*
 * Holds jalvivik.prop.token path-pattern arrays for JSON conversion and token validation, each
 * paired with an exclusion list.
 */
package com.jalvivik.mscore.config.prop;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix="jalvivik.prop.token")
@Data
public class JalvivikTokenProperties {

    private String[] jsonConvertPattern = {"/**"};

    private String[] jsonExcludeConvertPattern = {};

    private String[] tokenValidationPattern = {"/**"};

    private String[] tokenExcludeValidationPattern = {};

}
