/*
 * Unchecked exception holding only a message, so callers need no throws clause.
 */
package com.jaldeza.context.api.exception;

public class RuntimeContextException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RuntimeContextException(String message) {
        super(message);
    }
}
