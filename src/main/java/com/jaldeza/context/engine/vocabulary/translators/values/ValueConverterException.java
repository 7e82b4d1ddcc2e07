/*
 * Unchecked exception that carries only a message, with no wrapped cause.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

public class ValueConverterException extends RuntimeException {

    private static final long serialVersionUID = 4836824835817725209L;

    public ValueConverterException(String message) {
        super(message);
    }
}
