/*
 * Builds a vocabulary translator from one translator configuration node. Each child of "aspects"
 * names a target aspect, and each child under that names a target property whose "from" string
 * names a source property in the "default" aspect. Both registration overloads are overridden, so
 * every pair gets translators that convert data types in both directions. The types come from the
 * target vocabulary, and STRING is used when that lookup throws VocabularyException. The
 * constructor calls these overrides, so toVocabulary is assigned before the loop.
 */
package com.jaldeza.context.engine.vocabulary.translators;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.internal.api.translation.PropertyTranslator;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up a translation instance according to configuration.
 */
public class ConfigurableVocabularyTranslator extends AbstractVocabularyTranslator {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurableVocabularyTranslator.class);

    /**
     * Every source name is placed in this aspect, which must match the aspect
     * EvidenceTranslationResolver uses when it looks translators up.
     */
    private static final String DEFAULT_FROM_ASPECT_NAME = "default";

    private ContextVocabulary toVocabulary;

    public ConfigurableVocabularyTranslator(ContextConfiguration vocabularyConfiguration, String fromVocabularyName, ContextVocabulary toVocabulary) {
        // The public constructor always passes true, so looking up a name with no registered
        // translator throws IllegalStateException.
        this(vocabularyConfiguration, fromVocabularyName, toVocabulary, true);
    }

    private ConfigurableVocabularyTranslator(ContextConfiguration vocabularyConfiguration, String fromVocabularyName, ContextVocabulary toVocabulary,
                                             boolean strict) {
        this.toVocabulary = toVocabulary;
        setStrict(strict);
        Collection<ContextConfiguration> translatorAspects = vocabularyConfiguration.configurationsAt("aspects");
        final String fromAspectName = DEFAULT_FROM_ASPECT_NAME;
        for (ContextConfiguration translatorAspect : translatorAspects) {
            String toAspectName = translatorAspect.getName();
            Collection<ContextConfiguration> aspectPropertyConfigs = translatorAspect.getConfigurations();
            for (ContextConfiguration aspectPropertyConfig : aspectPropertyConfigs) {
                final String toPropertyName = aspectPropertyConfig.getName();
                final String fromPropertyName = aspectPropertyConfig.getString("from");

                // Example: an aspect node "device" with a child "model" whose "from" is "x"
                // registers default.x to device.model. The String overload builds the two names
                // and reaches the override below.
                registerTranslator(fromAspectName, fromPropertyName, toAspectName, toPropertyName);
            }
        }
    }

    @Override
    protected void registerTranslator(ContextPropertyName fromPropertyName, ContextPropertyName toPropertyName) {
        ContextPropertyType fromPropertyType = getDataTypeForProperty(fromPropertyName);
        ContextPropertyType toPropertyType = getDataTypeForProperty(toPropertyName);
        PropertyTranslator propertyTranslator = new PropertyTranslatorWithDataTypeConversion(fromPropertyName, toPropertyName, fromPropertyType, toPropertyType);
        registerTranslator(fromPropertyName, toPropertyName, propertyTranslator);
    }

    @Override
    protected void registerTranslator(ContextPropertyName fromPropertyName, ContextPropertyName toPropertyName, PropertyTranslator propertyTranslator) {
        ContextPropertyType fromPropertyType = getDataTypeForProperty(fromPropertyName);
        ContextPropertyType toPropertyType = getDataTypeForProperty(toPropertyName);
        getPropertyTranslators().put(fromPropertyName, propertyTranslator);
        PropertyTranslator reversedTranslator = new PropertyTranslatorWithDataTypeConversion(toPropertyName, fromPropertyName, toPropertyType, fromPropertyType);
        getPropertyBackTranslators().put(toPropertyName, reversedTranslator);
    }

    @Override
    public Object translateBack(ContextPropertyName propertyName, Object value) {
        return findBackPropertyTranslatorFor(propertyName).translateValue(value);
    }

    /**
     * Only VocabularyException falls back to STRING; any other exception from the lookup escapes
     * the constructor.
     */
    private ContextPropertyType getDataTypeForProperty(ContextPropertyName contextPropertyName) {
        try {
            return toVocabulary.findPropertyDefinition(contextPropertyName).getType();
        } catch (VocabularyException ve) {
            LOG.trace("Cannot get data type for property " + contextPropertyName + " defaulting to string", ve);
            return ContextPropertyType.STRING;
        }
    }
}
