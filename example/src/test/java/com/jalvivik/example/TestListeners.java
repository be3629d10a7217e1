/*
 * Collects every message delivered to listeners of three event classes so tests can wait for one.
 * Each bean is a Recorder for BizEvent, ErrorEvent or NotifyEvent. A Recorder reports its class's
 * name through getEventClassName and appends each message from onMessage to its own queue. next
 * then takes messages off that queue in arrival order until the predicate accepts one or time runs
 * out.
 */
package com.jalvivik.example;

import com.jalvivik.mscore.event.events.BizEvent;
import com.jalvivik.mscore.event.events.ErrorEvent;
import com.jalvivik.mscore.event.events.NotifyEvent;
import com.jalvivik.mscore.event.impl.JalvivikAbstractEventListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Listeners that keep what the receiver hands them, one per event class.
 */
@Configuration
public class TestListeners {

    public static class Recorder extends JalvivikAbstractEventListener {
        private final String eventClassName;
        /**
         * Unbounded, so the add in onMessage never blocks or fails for capacity.
         */
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        Recorder(Class<?> eventClass) {
            this.eventClassName = eventClass.getName();
        }

        @Override
        protected String getEventClassName() {
            return eventClassName;
        }

        @Override
        public void onMessage(String message) {
            messages.add(message);
        }

        /**
         * The next message that the predicate accepts, skipping others; null after 10 s.
         */
        public String next(Predicate<String> accept) throws InterruptedException {
            return TestListeners.next(messages, accept, 10000);
        }
    }

    /**
     * The next queued entry that the predicate accepts, skipping others; null after millis.
     */
    static String next(BlockingQueue<String> queue, Predicate<String> accept, long millis) throws InterruptedException {
        // The deadline is fixed once, so each poll waits only for the time left. With millis 10000
        // and a message rejected at 4000 ms, the next poll waits about 6000 ms. Rejected messages
        // are gone from the queue for good.
        long end = System.currentTimeMillis() + millis;
        for (String m; (m = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (accept.test(m)) {
                return m;
            }
        }
        return null;
    }

    @Bean
    public Recorder bizEvents() {
        return new Recorder(BizEvent.class);
    }

    @Bean
    public Recorder errorEvents() {
        return new Recorder(ErrorEvent.class);
    }

    @Bean
    public Recorder notifyEvents() {
        return new Recorder(NotifyEvent.class);
    }
}
