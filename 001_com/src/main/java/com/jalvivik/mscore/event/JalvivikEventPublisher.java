package com.jalvivik.mscore.event;

/**
 * Takes Object; the Redis implementation drops anything that is not an JalvivikBaseEvent.
 */
public interface JalvivikEventPublisher {

    void publishEvent(Object event);
}
