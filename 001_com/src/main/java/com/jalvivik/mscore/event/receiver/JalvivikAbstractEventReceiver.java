package com.jalvivik.mscore.event.receiver;

import com.alibaba.fastjson.JSON;
import com.jalvivik.mscore.event.JalvivikBaseEvent;
import com.jalvivik.mscore.event.JalvivikEventListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * @Descrpiton 事件接收基类
 */
public class JalvivikAbstractEventReceiver implements ApplicationListener<ApplicationStartedEvent> {

    protected List<JalvivikEventListener> listeners;
    protected Map<String, JalvivikEventListener> beans;

    /**
     * Empty until ApplicationStartedEvent, so any message received earlier reaches no listener.
     * Copy-on-write, so a message received while the list is filled iterates a stable copy.
     */
    public JalvivikAbstractEventReceiver() {
        listeners = new CopyOnWriteArrayList<>();
        beans = new HashMap<>();
    }

    @Override
    public void onApplicationEvent(ApplicationStartedEvent event) {
        ConfigurableApplicationContext applicationContext = event.getApplicationContext();
        // Collects every JalvivikEventListener bean once the application has started.
        Map<String, JalvivikEventListener> beans = applicationContext.getBeansOfType(JalvivikEventListener.class);
        register(beans);
    }

    private void register(Map<String, JalvivikEventListener> beans) {
        this.beans = beans;
        // Appends rather than replaces, so every started event adds all beans to the list again.
        listeners.addAll(beans.values());
    }

    /**
     * 接收消息
     * @param jsonMessage 事件JSON消息
     */
    protected void receiveMessage(String jsonMessage) {
        // Only base fields are read here. Each listener gets the raw jsonData string, which it
        // parses itself.
        JalvivikBaseEvent jalvivikBaseEvent = JSON.parseObject(jsonMessage, JalvivikBaseEvent.class);
        String eventClass = jalvivikBaseEvent.getEventClass();
        // Every matching listener is called in list order. An exception from one listener stops
        // the later ones.
        for (JalvivikEventListener listener : listeners) {
            if (listener.support(eventClass)) {
                listener.onMessage(jalvivikBaseEvent.getJsonData());
            }
        }
    }
}
