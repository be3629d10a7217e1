/*
 * Notification event; like other JalvivikBaseEvent types, it is published on the channel named by
 * getEventClass.
 */
package com.jalvivik.mscore.event.events;

import com.jalvivik.mscore.event.JalvivikBaseEvent;

/**
 * @Descrpiton 通知事件
 */
public class NotifyEvent extends JalvivikBaseEvent {

    private static final long serialVersionUID = -6147378007319315226L;

    public NotifyEvent(Object source) {
        super(source);
    }
}
