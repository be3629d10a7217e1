package com.jalvivik.mscore.event;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * @Descrpiton 事件基类: eventClass is the full class name of the event (the Redis channel and what
 * listeners match), jsonData the source as JSON. The no-argument constructor and the setters let
 * fastjson read a received message back.
 */
public class JalvivikBaseEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String eventClass;

    private String jsonData;

    public JalvivikBaseEvent() {
    }

    public JalvivikBaseEvent(Object source) {
        this.eventClass = getClass().getName();
        this.jsonData = JSON.toJSONString(source);
    }

    public String getEventClass() {
        return eventClass;
    }

    public void setEventClass(String eventClass) {
        this.eventClass = eventClass;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
}
