/*
 * Callback for received events; support first filters by event class name.
 */
package com.jalvivik.mscore.event;

public interface JalvivikEventListener {

    void onMessage(String message);

    boolean support(String eventClassName);

}
