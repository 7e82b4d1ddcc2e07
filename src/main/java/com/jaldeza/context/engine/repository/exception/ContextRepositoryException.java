/*
 * Checked base exception for repository errors, built on Spring's NestedCheckedException so an
 * optional cause travels with the message.
 */
package com.jaldeza.context.engine.repository.exception;

import org.springframework.core.NestedCheckedException;

public class ContextRepositoryException extends NestedCheckedException {

    private static final long serialVersionUID = -1734291078091378898L;

    public ContextRepositoryException(String msg) {
        super(msg);

    }

    public ContextRepositoryException(String msg, Throwable cause) {
        super(msg, cause);

    }
}
