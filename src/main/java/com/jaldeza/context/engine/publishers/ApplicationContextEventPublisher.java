/*
 * Forwards context events to Spring's event publisher, which Spring injects through
 * setApplicationEventPublisher for an ApplicationEventPublisherAware bean. Only events that are
 * also Spring ApplicationEvents can be published.
 */
package com.jaldeza.context.engine.publishers;

import com.jaldeza.context.internal.api.events.ContextEvent;
import com.jaldeza.context.internal.api.events.ContextEventPublisher;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

/**
 * This class is aware of the Spring {@link org.springframework.context.ApplicationEventPublisher}.
 */
public class ApplicationContextEventPublisher implements ContextEventPublisher, ApplicationEventPublisherAware {
    private ApplicationEventPublisher eventPublisher;

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.eventPublisher = applicationEventPublisher;
    }

    @Override
	public void publishEvent(ContextEvent contextEvent) {
        // Any other ContextEvent type is rejected with UnsupportedOperationException instead of
        // being ignored.
        if (contextEvent instanceof ApplicationEvent) {
            eventPublisher.publishEvent((ApplicationEvent) contextEvent);
        } else {
            throw new UnsupportedOperationException("This publisher only publishes events to the Spring ApplicationContext, contextEvent '" + contextEvent.getClass().getSimpleName() + " is not a Spring ApplicationEvent");
        }
    }
}
