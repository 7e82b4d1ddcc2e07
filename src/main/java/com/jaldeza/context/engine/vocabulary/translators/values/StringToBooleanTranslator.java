/*
 * Maps a string to true only when it equals true ignoring case, so TRUE gives true while yes, 1 or
 * null give false; back, it writes true or false.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

public class StringToBooleanTranslator implements ValueTranslator<String, Boolean> {
    private static final long serialVersionUID = -1599592317462338162L;

    @Override
    public Boolean translate(String propertyValue) {
        return "true".equalsIgnoreCase(propertyValue);
    }

    @Override
    public String translateBack(Boolean propertyValue) {
        return propertyValue ? "true" : "false";
    }
}
