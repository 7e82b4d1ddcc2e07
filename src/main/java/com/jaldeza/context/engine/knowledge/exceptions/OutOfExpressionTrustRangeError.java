package com.jaldeza.context.engine.knowledge.exceptions;

/**
 * An 'Error' thrown a Property trust value is outside the allowed range when an Expression object is created
 * or updated.
 */
public class OutOfExpressionTrustRangeError extends Error {

    private static final long serialVersionUID = 5581324501680161149L;

    /**
     * Creates a new exception with <code>message</code> as a string message.
     *
     * @param message   string message displayed along the exception.
     */
    public OutOfExpressionTrustRangeError(String message) {
        super(message);
    }
}
