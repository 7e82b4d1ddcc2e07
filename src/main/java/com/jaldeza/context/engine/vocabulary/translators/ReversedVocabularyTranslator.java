package com.jaldeza.context.engine.vocabulary.translators;

import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.internal.api.translation.PropertyTranslator;
import com.jaldeza.context.internal.api.translation.VocabularyTranslator;

/**
 * Reverses a VocabularyTranslator so that a translator for use in the opposite direction is obtained without modifying the original VocabularyTranslator.
 */
public class ReversedVocabularyTranslator implements VocabularyTranslator {

    private VocabularyTranslator underlyingVocabularyTranslator;

    public ReversedVocabularyTranslator(VocabularyTranslator underlyingVocabularyTranslator) {
        this.underlyingVocabularyTranslator = underlyingVocabularyTranslator;
    }

    @Override
    public PropertyTranslator findPropertyTranslatorFor(ContextPropertyName fromPropertyName) {
        // The underlying back translator already translates from the underlying target names. A
        // missing translator throws or comes back as null, depending on the underlying strict flag.
        return underlyingVocabularyTranslator.findBackPropertyTranslatorFor(fromPropertyName);
    }

    @Override
    public PropertyTranslator findBackPropertyTranslatorFor(ContextPropertyName toPropertyName) {
        return underlyingVocabularyTranslator.findPropertyTranslatorFor(toPropertyName);
    }

    @Override
    public ContextPropertyName translateName(ContextPropertyName toPropertyName) {
        return underlyingVocabularyTranslator.translateNameBack(toPropertyName);
    }

    @Override
    public ContextPropertyName translateNameBack(ContextPropertyName fromPropertyName) {
        return underlyingVocabularyTranslator.translateName(fromPropertyName);
    }

    @Override
    public Object translate(ContextPropertyName propertyName, Object propertyValue) {
        // Equals the underlying translateBack.
        return findPropertyTranslatorFor(propertyName).translateValue(propertyValue);
    }

    @Override
    public Object translateBack(ContextPropertyName propertyName, Object propertyValue) {
        // Equals the underlying translate.
        return findBackPropertyTranslatorFor(propertyName).translateValue(propertyValue);
    }
}
