package com.jalvivik.mscore.util;

import com.jalvivik.mscore.exception.BizCode;
import com.jalvivik.mscore.exception.BizException;

/**
 * Redis 统一KEY
 */
public class RedisKey {

    public static final String JALVIVIK_PREFIX = "com:jalvivik";
    public static final String JALVIVIK_REDIS_SPLITTER = ":";

    private static final String S_S_S = "%s%s%s";

    /**
     * 获取Redis KEY
     *
     * @param keyName Redis Key name
     */
    public static String getKey(String keyName) {
        // Example: getKey("user") gives "com:jalvivik:user".
        return String.format(S_S_S, JALVIVIK_PREFIX, JALVIVIK_REDIS_SPLITTER, keyName);
    }

    /**
     * 获取前缀 + Redis KEY
     *
     * @param keyNames 多个Key分片
     */
    public static String getKey(String[] keyNames) {
        // A null or empty array is rejected with ERROR_ILLEGAL_ARGUMENTS.
        if (null == keyNames || keyNames.length < 1) {
            throw new BizException(BizCode.ERROR_ILLEGAL_ARGUMENTS);
        }
        StringBuilder sb = new StringBuilder();
        for (String keyName : keyNames) {
            sb.append(JALVIVIK_REDIS_SPLITTER).append(keyName);
        }
        // substring(1) drops the leading splitter, so {"a","b"} gives "com:jalvivik:a:b".
        return getKey(sb.substring(1));
    }

}
