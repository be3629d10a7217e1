/*
 * Looks up the file root folder from the configuration bean at call time, through the static
 * Spring context.
 */
package com.jalvivik.mscore.util;

import com.jalvivik.mscore.config.prop.JalvivikFileProperties;
import com.jalvivik.mscore.context.SpringContextUtil;

public class PathUtil {

    /**
     * The server's root folder for files: jalvivik.prop.file.server-absolute-root-path.
     */
    public static String getWebRootPath() {
        // Works only after Spring has started and set the context.
        return SpringContextUtil.getBean(JalvivikFileProperties.class).getServerAbsoluteRootPath();
    }
}
