package com.jaldeza.context.internal.api.events;

/**
 * The extension of this interface should take some ContextEvent(s) and treat them accordingly.
 * Expect as well that the ContextEventPublisher implementation will be thread safe as it will
 * respond to multiple threads.
 */
public interface ContextEventPublisher {

    /**
     * Each {@link ContextEvent} of the system will trigger this method to be executed.
     * This method is expected to implement the logic of processing the events.
     *
     * @param event the event to be processed.
     */
    void publishEvent(ContextEvent event);
}
