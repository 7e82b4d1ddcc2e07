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
        // A new wrapper is created on every call. A missing translator throws or comes back as a
        // wrapped null, depending on the underlying strict flag; the wrapped null then fails only
        // when used.
        return new ReversedPropertyTranslator(underlyingVocabularyTranslator.findPropertyTranslatorFor(fromPropertyName));
    }

    @Override
    public PropertyTranslator findBackPropertyTranslatorFor(ContextPropertyName toPropertyName) {
        return new ReversedPropertyTranslator(underlyingVocabularyTranslator.findBackPropertyTranslatorFor(toPropertyName));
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
        // The back translator's translateValueBack is its wrapped translateValue, so this equals
        // the underlying translateBack. Reversing twice cancels out.
        return findBackPropertyTranslatorFor(propertyName).translateValueBack(propertyValue);
    }

    @Override
    public Object translateBack(ContextPropertyName propertyName, Object propertyValue) {
        // Unwraps to the underlying forward translator's translateValue, which equals the
        // underlying translate.
        return findPropertyTranslatorFor(propertyName).translateValueBack(propertyValue);
    }
}
