/*
 * Callback contract that receives one context event of type E per call.
 */
package com.jaldeza.context.engine.listeners;

import com.jaldeza.context.internal.api.events.ContextEvent;

public interface ContextListener<E extends ContextEvent> {

    void onApplicationEvent(E event);

}
