/*
 * Error event carrying any source; its getEventClass value becomes the Redis channel when
 * published.
 */
package com.jalvivik.mscore.event.events;

import com.jalvivik.mscore.event.JalvivikBaseEvent;

/**
 * @Descrpiton 错误事件通知类
 */
public class ErrorEvent extends JalvivikBaseEvent {

    private static final long serialVersionUID = -119499805745877395L;

    public ErrorEvent(Object source) {
        super(source);
    }
}
