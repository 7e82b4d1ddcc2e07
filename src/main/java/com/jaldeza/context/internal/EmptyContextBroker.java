/*
 * Stands in for a ContextBroker when discovery failed. It keeps the discovery exception, and each
 * accessor throws an IllegalStateException built from it.
 */
package com.jaldeza.context.internal;

import com.jaldeza.context.api.ContextBroker;
import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.engine.ContextEngine;
import com.jaldeza.context.api.exception.ContextBrokerDiscoveryException;

/**
 * Broker handed out when discovery failed: every call reports the failure.
 */
public class EmptyContextBroker implements ContextBroker {
    private final ContextBrokerDiscoveryException cause;

    public EmptyContextBroker(ContextBrokerDiscoveryException cause) {
        this.cause = cause;
    }

    @Override
    public ContextMap getMap() {
        throw unavailable();
    }

    @Override
    public ContextVocabulary getVocabulary() {
        throw unavailable();
    }

    @Override
    public ContextEngine getEngine() {
        throw unavailable();
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw unavailable(). The
     * discovery exception is chained as the cause, and a null cause would fail here on getMessage.
     */
    private IllegalStateException unavailable() {
        return new IllegalStateException("No context broker is available: " + cause.getMessage(), cause);
    }
}
