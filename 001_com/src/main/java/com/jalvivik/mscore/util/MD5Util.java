package com.jalvivik.mscore.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class MD5Util {

    /**
     * MD5 of the UTF-8 bytes, as 32 lower-case hex characters.
     */
    public static String getMD5String(String value) {
        return DigestUtils.md5DigestAsHex(value.getBytes(StandardCharsets.UTF_8));
    }
}
