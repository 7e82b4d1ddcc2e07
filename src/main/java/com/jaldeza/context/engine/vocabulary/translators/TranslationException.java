/*
 * Checked exception for a failed translation, with a message and, in the second constructor, an
 * underlying cause.
 */
package com.jaldeza.context.engine.vocabulary.translators;

public class TranslationException extends Exception {

    private static final long serialVersionUID = 1L;

    public TranslationException(String message) {
        super(message);
    }

    public TranslationException(String message, Throwable cause) {
        super(message, cause);
    }
}
