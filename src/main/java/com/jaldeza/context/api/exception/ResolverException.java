/*
 * Checked exception carrying a message, optionally with the cause that led to it.
 */
package com.jaldeza.context.api.exception;

public class ResolverException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResolverException(String message) {
        super(message);
    }

    public ResolverException(String message, Throwable cause) {
        super(message, cause);
    }
}
