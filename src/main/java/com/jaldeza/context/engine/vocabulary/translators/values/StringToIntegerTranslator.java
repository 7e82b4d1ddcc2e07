/*
 * Parses decimal text into an Integer, turning parse failures into the context exception, and
 * formats an Integer back as its decimal text.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.api.exception.RuntimeContextException;
import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

/**
 * String to Integer translator. Throws {@link RuntimeContextException} if the passed string cannot be parsed to integer.
 */
public class StringToIntegerTranslator implements ValueTranslator<String, Integer> {

    private static final long serialVersionUID = -4591519619293416646L;

    @Override
    public Integer translate(String propertyValue) {
        try {
            // Null, empty, non-numeric and out-of-range text such as "2147483648" all raise
            // NumberFormatException; only the message with the input is kept, not the cause.
            return Integer.parseInt(propertyValue);
        } catch (NumberFormatException e) {
            throw new RuntimeContextException("Cannot convert " + propertyValue + " to an integer");
        }
    }

    @Override
    public String translateBack(Integer propertyValue) {
        return String.valueOf(propertyValue);
    }

}
