/*
 * Parses text into a Double and formats a Double back as text.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

/**
 * String to Double translator.
 */
public class StringToDoubleTranslator implements ValueTranslator<String, Double> {

    private static final long serialVersionUID = 1243498853101841544L;

    @Override
    public Double translate(String propertyValue) {
        // Unparsable text throws NumberFormatException, null throws NullPointerException, and
        // surrounding whitespace is trimmed, so " 2.5 " gives 2.5.
        return Double.parseDouble(propertyValue);
    }

    @Override
    public String translateBack(Double propertyValue) {
        return String.valueOf(propertyValue);
    }
}
