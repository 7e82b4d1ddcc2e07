/*
 * Passes property values through unchanged in both directions, so only the property name differs
 * between the two vocabularies. The constructor records both names through the inherited setters,
 * and each translate call logs the value and hands back the very same object, null included.
 */
package com.jaldeza.context.engine.vocabulary.translators;

import com.jaldeza.context.api.definition.ContextPropertyName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Defines a one-to-one string mapping translator.
 * </p>
 */
public class OneToOneStringMappingTranslator extends AbstractPropertyTranslator {

    private static final Logger LOG = LoggerFactory.getLogger(OneToOneStringMappingTranslator.class);

    public OneToOneStringMappingTranslator(ContextPropertyName propertyName, ContextPropertyName translatedPropertyName) {
        setPropertyName(propertyName);
        setTranslatedPropertyName(translatedPropertyName);
    }

    @Override
    public Object translateValue(Object value) {
        // Both placeholders get the same object because input and output are identical.
        LOG.debug("Translating one-to-one from {} to {}", value, value);
        return value;
    }

    @Override
    public Object translateValueBack(Object value) {
        LOG.debug("Translating one-to-one back from {} to {}", value, value);
        return value;
    }
}
