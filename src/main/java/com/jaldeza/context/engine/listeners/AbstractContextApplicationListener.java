package com.jaldeza.context.engine.listeners;

import com.jaldeza.context.engine.events.AbstractContextEvent;

import org.springframework.context.ApplicationListener;

/**
 * Abstract class to create Spring application listeners in the context of Context Communication Model.
 *
 * @param <E>   the type of context event the listener reacts to.
 */
public abstract class AbstractContextApplicationListener<E extends AbstractContextEvent> implements ContextListener<E>,
        ApplicationListener<E> {
}
