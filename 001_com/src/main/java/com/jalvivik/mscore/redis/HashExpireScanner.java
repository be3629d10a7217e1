/*
 * Gives fields of Redis hashes their own expiry times. Callers register a hash key's fields with
 * expiry instants through the static watch methods, which store them in RedisMemoryDB. On
 * application start, if the hash-expire property is on, one background thread wakes about once a
 * second. It checks each watched field against the current time, deletes the due fields from the
 * Redis hash, and then removes them from the in-memory table. The thread runs until interrupted,
 * which destroy triggers on shutdown.
 */
package com.jalvivik.mscore.redis;

import com.jalvivik.mscore.config.prop.JalvivikRedisProperties;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class HashExpireScanner implements ApplicationListener<ApplicationStartedEvent> {
    private Logger logger = LoggerFactory.getLogger(HashExpireScanner.class);
    private static final String MSG_DEL_FIELDS = ">>> 删除HashKey：%-20s , 过期的Field删除数量:%s";

    @Autowired
    private JalvivikRedisProperties redisProperties;

    @Autowired
    private StringRedisTemplate redisTemplate;

    private ExecutorService executorService = null;
    /**
     * Static so the static watch methods can read it. It stays false until the start event sets
     * it, so watch calls made earlier are not recorded yet still return true.
     */
    private static boolean enabledHashExpire = false;

    @Override
    public void onApplicationEvent(ApplicationStartedEvent applicationStartedEvent) {
        enabledHashExpire = redisProperties.isHashExpire();
        if (!enabledHashExpire) {
            return;
        }
        executorService = Executors.newFixedThreadPool(1);
        startScanner();
        logger.debug(">>>>> ExpireScanner Started >>>>> ");
    }


    private void startScanner() {
        executorService.execute(() -> {
            // The loop ends once sleep restores an interrupt, as shutdownNow in destroy causes.
            while (!Thread.currentThread().isInterrupted()) {
                sleep(1000);

                Set<String> monitorKeys = RedisMemoryDB.getKeys();
                if (CollectionUtils.isEmpty(monitorKeys)) {
                    continue;
                }
                // Taken once per pass, so every key in a pass is judged against the same instant.
                long now = System.currentTimeMillis();
                for (String key : monitorKeys) {
                    try {
                        scan(key, now);
                    } catch (Exception e) {
                        // A key that fails is logged; the other keys and later passes still run.
                        logger.error("HashExpireScanner scan error, hashKey:" + key, e);
                    }
                }
            }
        });
    }


    private void scan(String hashKey, long now) {
        logger.debug(String.format("[%-16s]----[%s] Start Scan Hash Key:[%s].", Thread.currentThread().getName(), now, hashKey));
        Map<String, Long> hashKeyFieldsMap = RedisMemoryDB.select(hashKey);
        if (hashKeyFieldsMap.size() == 0) {
            return;
        }
        Set<String> expireFields = new HashSet<>(32);
        for (Map.Entry<String, Long> entry : hashKeyFieldsMap.entrySet()) {
            // Expiry values are epoch milliseconds, and a field whose value equals now counts as
            // due; e.g. expiry 5000 with now 5000 is deleted.
            if (entry.getValue() <= now) {
                expireFields.add(entry.getKey());
            }
        }
        doRedisExpire(hashKey, expireFields);
    }

    private void doRedisExpire(String hashKey, Set<String> expireFields) {
        if (CollectionUtils.isEmpty(expireFields)) {
            return;
        }
        // Removes every due field of this key in one hash delete; the returned count can be lower
        // than the set's size if some fields were already gone in Redis.
        Long deletedSize = redisTemplate.opsForHash().delete(hashKey, expireFields.toArray());

        logger.debug(String.format(MSG_DEL_FIELDS, hashKey, deletedSize));
        // Runs only after the Redis delete returns. If that call throws, the fields stay watched
        // and the next pass tries them again.
        RedisMemoryDB.delete(hashKey, expireFields);
        sleep(5);
    }

    /**
     * Stops the scan thread when the application context closes.
     */
    @PreDestroy
    public void destroy() {
        if (executorService != null) {
            executorService.shutdownNow();
        }
    }

    private static void sleep(long msToSleep) {
        try {
            TimeUnit.MILLISECONDS.sleep(msToSleep);
        } catch (InterruptedException e) {
            // Keeps the interrupt, so the scan loop ends.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Merges the given field-to-expiry map into the key's entries; a field already watched gets
     * the new expiry. Returns true in both branches.
     */
    public static boolean watch(String hashKey, Map<String, Long> fieldExpireAtMs) {
        if (!enabledHashExpire) {
            return true;
        }
        RedisMemoryDB.watch(hashKey, fieldExpireAtMs);
        return true;

    }

    /**
     * Single-field form of watch, with the same enable check and result.
     */
    public static boolean watch(String hashKey, String field, Long fieldExpireAtMs) {
        if (!enabledHashExpire) {
            return true;
        }
        RedisMemoryDB.watch(hashKey, field, fieldExpireAtMs);
        return true;
    }


}
