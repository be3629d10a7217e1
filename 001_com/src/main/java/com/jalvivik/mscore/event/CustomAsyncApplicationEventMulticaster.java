package com.jalvivik.mscore.event;

import org.springframework.context.event.SimpleApplicationEventMulticaster;

/**
 * @Descrpiton 自定义事件广播器
 */
public class CustomAsyncApplicationEventMulticaster extends SimpleApplicationEventMulticaster {
}
