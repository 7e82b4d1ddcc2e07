/*
 * Publishes events only by logging their class name and message at info level; no listener is
 * notified.
 */
package com.jaldeza.context.engine.publishers;

import com.jaldeza.context.internal.api.events.ContextEvent;
import com.jaldeza.context.internal.api.events.ContextEventPublisher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingEventPublisher implements ContextEventPublisher {
    private static final Logger LOG = LoggerFactory.getLogger(LoggingEventPublisher.class);

    @Override
    public void publishEvent(ContextEvent contextEvent) {
        LOG.info("Received request to publish event '" + contextEvent.getClass().getSimpleName() + "' containing message '" + contextEvent.getMessage() + "'");
    }
}
