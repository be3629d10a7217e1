package com.jalvivik.mscore.util;

import java.util.UUID;

public class UUIDUtil {

    /**
     * Random UUID without dashes: 32 hex characters.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
