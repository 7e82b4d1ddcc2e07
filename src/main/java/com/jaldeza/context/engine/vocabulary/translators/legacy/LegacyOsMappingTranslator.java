/*
 * Translates an OS property value through a fixed two-way table of string pairs, leaving any value
 * not in the table unchanged. The static block fills a forward map and a reversed map together, so
 * translateValue and translateValueBack are exact inverses for the registered pair. Both
 * directions log the value before and after translation at debug level.
 */
package com.jaldeza.context.engine.vocabulary.translators.legacy;

import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.engine.vocabulary.translators.OneToOneStringMappingTranslator;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapping for 'iPhone/iPad OS'.
 */
public class LegacyOsMappingTranslator extends OneToOneStringMappingTranslator {
    private static final Logger LOG = LoggerFactory.getLogger(LegacyOsMappingTranslator.class);

    private static final Map<String, String> MAPPING = new HashMap<>();
    private static final Map<String, String> MAPPING_REVERSED = new HashMap<>();

    static {
        registerMapping("iOS", "iPhone OS");
    }

    /**
     * Writes the pair into both maps so they stay inverse; a second pair with the same target
     * would leave the reversed map pointing at the last source registered.
     */
    private static void registerMapping(String fromValue, String toValue) {
        MAPPING.put(fromValue, toValue);
        MAPPING_REVERSED.put(toValue, fromValue);
    }

    public LegacyOsMappingTranslator(GenericContextPropertyName propertyName, GenericContextPropertyName translatedPropertyName) {
        super(propertyName, translatedPropertyName);
    }

    @Override
    public Object translateValue(Object value) {
        Object toValue = MAPPING.get(value);
        toValue = toValue == null ? value : toValue;
        LOG.debug("Translating OS value from {} to {}", value, toValue);
        return toValue;
    }

    @Override
    public Object translateValueBack(Object value) {
        Object toValue = MAPPING_REVERSED.get(value);
        toValue = toValue == null ? value : toValue;
        LOG.debug("Translating OS value back from {} to {}", value, toValue);
        return toValue;
    }
}
