/*
 * Keeps, in one static map, each watched hash key's fields with their expiry times; watch calls
 * add to it while the scanner reads and prunes it.
 */
package com.jalvivik.mscore.redis;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RedisMemoryDB {
    // hashKey -> {field  --> ExpireAt}
    private static Map<String, Map<String, Long>> db = new ConcurrentHashMap<>(1024);
    private static RedisMemoryDB ourInstance = new RedisMemoryDB();

    public static RedisMemoryDB getInstance() {
        return ourInstance;
    }

    private RedisMemoryDB() {
    }

    static boolean watch(String hashKey, Map<String, Long> fieldExpireMs) {
        // Creates the inner map once per key, so concurrent first watchers of one key share it.
        db.computeIfAbsent(hashKey, (key) -> new ConcurrentHashMap<>(0));

        db.get(hashKey).putAll(fieldExpireMs);
        return true;
    }

    static Set<String> getKeys() {
        return db.keySet();
    }

    static boolean watch(String hashKey, String field, Long fieldExpireMs) {
        Map<String, Long> map = new HashMap<>(1);
        map.put(field, fieldExpireMs);
        return watch(hashKey, map);
    }

    static Map<String, Long> select(String hashKey) {
        // Returns the stored inner map itself, or an empty map for an unknown key.
        return db.getOrDefault(hashKey, new HashMap<>(0));
    }

    static int delete(String hashKey, Set<String> fields) {
        db.get(hashKey).keySet().removeAll(fields);
        // Reports how many fields were asked for, not how many were present.
        return fields.size();

    }


}
