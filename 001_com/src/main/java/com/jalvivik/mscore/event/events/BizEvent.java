package com.jalvivik.mscore.event.events;

import com.jalvivik.mscore.event.JalvivikBaseEvent;

/**
 * @Descrpiton 业务事件
 */
public class BizEvent extends JalvivikBaseEvent {

    private static final long serialVersionUID = 419016729552385780L;

    /**
     * JalvivikEB.biz passes the filled BizInfoDTO as the source.
     */
    public BizEvent(Object source) {
        super(source);
    }
}
