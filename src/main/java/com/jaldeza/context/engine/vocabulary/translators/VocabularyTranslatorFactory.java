/*
 * Reads the translator list under "resolvers.translation.translators" and builds one
 * ConfigurableVocabularyTranslator for each child node. Each translator is keyed by its node's
 * name, and all of them translate into the given vocabulary. Each call returns new instances.
 */
package com.jaldeza.context.engine.vocabulary.translators;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.internal.api.translation.VocabularyTranslator;

import java.util.Collection;

/**
 * Sets up a translation instance according to configuration.
 */
public class VocabularyTranslatorFactory {

    private static final String TRANSLATION_CONFIG_ENTRY_LOCATION = "resolvers.translation.translators";

    public VocabularyTranslatorMap createTranslatorMap(ContextConfiguration configuration, ContextVocabulary toContextVocabulary) {
        VocabularyTranslatorMap vocabularyTranslatorMap = new VocabularyTranslatorMap();
        ContextConfiguration translationConfig = configuration.configurationAt(TRANSLATION_CONFIG_ENTRY_LOCATION);
        // Without this node the map is empty, so every origin lookup returns null and
        // EvidenceTranslationResolver skips every item.
        if (translationConfig != null) {
            Collection<ContextConfiguration> translatorConfigs = translationConfig.getConfigurations();
            for (ContextConfiguration translatorConfig : translatorConfigs) {
                // The node name must equal the origin of the evidence items it should translate; a
                // repeated name replaces the earlier translator.
                String fromVocabularyName = translatorConfig.getName();
                VocabularyTranslator vocabularyTranslator =
                        new ConfigurableVocabularyTranslator(translatorConfig, fromVocabularyName, toContextVocabulary);
                vocabularyTranslatorMap.add(fromVocabularyName, vocabularyTranslator);
            }
        }
        return vocabularyTranslatorMap;
    }
}
