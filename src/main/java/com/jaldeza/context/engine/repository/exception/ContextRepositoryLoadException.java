/*
 * Checked subtype of ContextRepositoryException, so handlers catching the parent also catch it; it
 * adds nothing beyond the message and optional cause.
 */
package com.jaldeza.context.engine.repository.exception;

public class ContextRepositoryLoadException extends ContextRepositoryException {

    private static final long serialVersionUID = -2930142146212076718L;

    public ContextRepositoryLoadException(String msg) {
        super(msg);
    }

    public ContextRepositoryLoadException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
