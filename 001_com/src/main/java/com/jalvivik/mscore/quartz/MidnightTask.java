/*
 * Runs a daily job at midnight that only writes a start and a finish message at info level.
 */
package com.jalvivik.mscore.quartz;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class MidnightTask {
    private static final Logger logger = LoggerFactory.getLogger(MidnightTask.class);


    /**
     * The cron fields are second, minute, hour, day, month and weekday, so this fires at 00:00:00.
     */
    @Scheduled(cron = "0 0 0 * * ?")
    public void reportCurrentTime() {
        if (logger.isInfoEnabled()) {
            logger.info(">>>>>>>>>>MidnightTask定时任务开始执行");
        }
        if (logger.isInfoEnabled()) {
            logger.info(">>>>>>>>>>MidnightTask定时任务开始执行完成");
        }
    }
}
