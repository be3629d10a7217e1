package com.jalvivik.mscore.util;

/**
 * Id generator: time in milliseconds since 2020-01-01 shifted left by 12 bits, plus a sequence
 * within that millisecond. Ids are unique and increasing across the threads of one process.
 */
public class IdUtil {

    private static final long EPOCH = 1577836800000L;
    private static final long SEQUENCE_BITS = 12L;
    private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;

    private static final IdUtil INSTANCE = new IdUtil();

    private long lastTimestamp = -1L;
    private long sequence = 0L;

    private IdUtil() {
    }

    public static IdUtil getInstance() {
        return INSTANCE;
    }

    public synchronized long nextId() {
        // A clock that went back keeps counting on the last millisecond, so ids never decrease.
        long timestamp = Math.max(System.currentTimeMillis(), lastTimestamp);
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            // 4096 ids used in this millisecond: go on to the next one.
            if (sequence == 0) {
                timestamp = lastTimestamp + 1;
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        return ((timestamp - EPOCH) << SEQUENCE_BITS) | sequence;
    }

    /**
     * 链路追踪等使用的id
     */
    public static long id() {
        return INSTANCE.nextId();
    }
}
