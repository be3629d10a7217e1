/*
 * Base listener that accepts only events whose class name equals getEventClassName. Subclasses
 * supply that name and onMessage. Objects.equals makes a null name match only null.
 */
package com.jalvivik.mscore.event.impl;

import com.jalvivik.mscore.event.JalvivikEventListener;

import java.util.Objects;

/**
 * @Descrpiton 事件接收监听基类实现,过滤掉其他的不在监听范围内的事件回调
 */
public abstract class JalvivikAbstractEventListener implements JalvivikEventListener {

    /**
     * 获取监听事件全路径类名
     * @return 监听事件全路径类名
     */
    protected abstract String getEventClassName();

    @Override
    public boolean support(String eventClassName) {
        return Objects.equals(getEventClassName(), eventClassName);
    }
}
