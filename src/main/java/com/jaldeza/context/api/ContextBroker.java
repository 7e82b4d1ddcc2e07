package com.jaldeza.context.api;

import com.jaldeza.context.api.engine.ContextEngine;

/**
 * Entry point to the context of the current request, found by {@link ContextualDelivery#getBroker()}.
 * Implementations need an accessible no-argument constructor.
 */
public interface ContextBroker {

    /**
     * The context map of the current request.
     */
    ContextMap getMap();

    ContextVocabulary getVocabulary();

    ContextEngine getEngine();
}
