/*
 * Registers an "adf" translation for every property in a context vocabulary, naming each one as a
 * claim URI of the form taf:claim:context:aspect:property. For aspect "browser" and property
 * "model" that gives "taf:claim:context:browser:model", matching the output claim names in
 * ContextEngineClaimProcessorConfigProvider.
 */
package com.jaldeza.context.ambient;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;
import com.jaldeza.context.engine.vocabulary.translators.AbstractVocabularyTranslator;

public class CwdToAdfUriVocabularyTranslator extends AbstractVocabularyTranslator {

    /**
     * @param vocabulary the CWD vocabulary
     * @param strict whether the translator is strict
     * @throws ContextRepositoryException
     * @throws VocabularyException
     */
    public CwdToAdfUriVocabularyTranslator(ContextVocabulary vocabulary, boolean strict)
            throws ContextRepositoryException, VocabularyException {
        // Every translation is registered by the one-argument constructor before the strict flag
        // is set.
        this(vocabulary);
        setStrict(strict);
    }

    /**
     * @param vocabulary the CWD vocabulary
     * @throws VocabularyException
     */
    public CwdToAdfUriVocabularyTranslator(ContextVocabulary vocabulary)
            throws VocabularyException {

        // Each property of each aspect gets exactly one registration, so an empty vocabulary
        // registers nothing.
        for (String aspectName : vocabulary.keySet()) {
            AspectDefinition definition = vocabulary.get(aspectName);
            for (String propertyName : definition.keySet()) {
                registerTranslator(
                        aspectName,
                        propertyName,
                        "adf",
                        "taf:claim:context:" + aspectName + ":" + propertyName);
            }
        }
    }
}
