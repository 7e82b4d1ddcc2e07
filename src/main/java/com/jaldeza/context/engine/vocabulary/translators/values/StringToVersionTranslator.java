/*
 * Parses a string into a GenericVersion and turns a version back into text with its toString, so
 * the round trip depends on how GenericVersion parses and prints.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.api.types.GenericVersion;
import com.jaldeza.context.api.types.Version;
import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

public class StringToVersionTranslator implements ValueTranslator<String, Version> {

    private static final long serialVersionUID = 5552485711069519654L;

    @Override
    public Version translate(String propertyValue) {
        return new GenericVersion(propertyValue);
    }

    @Override
    public String translateBack(Version propertyValue) {
        return propertyValue.toString();
    }
}
