package com.jaldeza.context.engine.knowledge.exceptions;

import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;

/**
 * Exception thrown when there is problem reading environments from an input stream.
 */
public class ContextKnowledgeStreamException extends ContextRepositoryException {

    private static final long serialVersionUID = -1734291078091378898L;

    /**
     * Creates a new instance with <code>message</code> a string describing the reason for this exception. It is
     * advisable to prefix the message with the resource from which the context knowledge is loaded so problems can be
     * easily diagnosed when having multiple sources.
     *
     * @param msg   string message displayed with the exception.
     */
    public ContextKnowledgeStreamException(String msg) {
        super(msg);
    }

    /**
     * Creates a new instance with the provided arguments. It is advisable to prefix the message with the resource from
     * which the context knowledge is loaded so problems can be easily diagnosed when having multiple sources.
     *
     * @param msg   the string message.
     * @param cause the cause of the exception.
     */
    public ContextKnowledgeStreamException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
