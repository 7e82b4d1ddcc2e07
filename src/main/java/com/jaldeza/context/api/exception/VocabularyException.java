/*
 * Checked exception carrying a message and, through the second constructor, an optional underlying
 * cause.
 */
package com.jaldeza.context.api.exception;

public class VocabularyException extends Exception {

    private static final long serialVersionUID = 1L;

    public VocabularyException(String message) {
        super(message);
    }

    public VocabularyException(String message, Throwable cause) {
        super(message, cause);
    }
}
