package com.jalvivik.mscore.event;

/**
 * Takes Object; the Redis implementation drops anything that is not a JalvivikBaseEvent.
 */
public interface JalvivikEventPublisher {

    void publishEvent(Object event);
}
