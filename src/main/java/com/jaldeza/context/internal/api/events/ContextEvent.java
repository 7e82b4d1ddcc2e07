package com.jaldeza.context.internal.api.events;

/**
 * If an event occurs, it is expected that it will be some copy of a particular ContextEvent.
 * Each event is represented by an String message but can have subclasses that extend the
 * functionality.
 */
public interface ContextEvent {
    /**
     * @return the timestamp when this event was created.
     */
    long getTimestamp();

    /**
     * @return the message.
     */
    String getMessage();
}
