/*
 * Spring application event base that carries a message with its source; subclasses supply both
 * through the constructor and listeners read the message back through getMessage.
 */
package com.jaldeza.context.engine.events;

import com.jaldeza.context.internal.api.events.ContextEvent;

import org.springframework.context.ApplicationEvent;

public abstract class AbstractContextEvent extends ApplicationEvent implements ContextEvent {

    private String message;

    @Override
    public String getMessage() {
        return message;
    }

    public AbstractContextEvent(Object source, String message) {
        super(source);
        this.message = message;
    }
}
