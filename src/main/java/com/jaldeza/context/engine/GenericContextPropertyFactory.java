/*
 * Builds a property from an aspect name, a property name and a raw value. It looks up the
 * definition in the vocabulary and converts the value to the definition's type.
 */
package com.jaldeza.context.engine;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.vocabulary.translators.values.ValueConverter;
import com.jaldeza.context.internal.api.MetaEnrichedContextProperty;

public class GenericContextPropertyFactory implements ContextPropertyFactory {
    private static final long serialVersionUID = 6503239249821987622L;

    private final ValueConverter valueConverter = new ValueConverter();
    private ContextVocabulary vocabulary;

    public GenericContextPropertyFactory(ContextVocabulary vocabulary) {
        this.vocabulary = vocabulary;
    }

    @Override
    public MetaEnrichedContextProperty createProperty(String aspectName, String propertyName,
                                                      Object value) throws VocabularyException {
        // The definition is found by the combined aspect and property name and must be non-null,
        // because its type is read on the next line.
        ContextPropertyDefinition definition = vocabulary.findPropertyDefinition(new GenericContextPropertyName(aspectName, propertyName));
        // Conversion happens once here, so the stored value already has the type the vocabulary
        // declares for the property.
        return new GenericContextProperty(definition, valueConverter.convert(value, definition.getType()));
    }
}
