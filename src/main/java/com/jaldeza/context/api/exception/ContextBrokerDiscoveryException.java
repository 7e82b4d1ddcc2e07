/*
 * Checked exception built from either a message or an underlying cause, not both together.
 */
package com.jaldeza.context.api.exception;

public class ContextBrokerDiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public ContextBrokerDiscoveryException(String message) {
        super(message);
    }

    public ContextBrokerDiscoveryException(Throwable cause) {
        super(cause);
    }
}
