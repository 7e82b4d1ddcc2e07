package com.jaldeza.context.engine.vocabulary.translators;

import java.io.Serializable;

/**
 * Value translator used to translate property values by {@link com.jaldeza.context.internal.api.translation.VocabularyTranslator} instance.
 * Implementations when used in production must be stateless to allow concurrent execution.
 *
 * @param <F> from class
 * @param <T> to class
 */
public interface ValueTranslator<F, T> extends Serializable {

    /**
     * Translate property value from one class to another.
     *
     * @param propertyValue value to translate
     * @return translated value or null if the passed value is null
     */
    T translate(F propertyValue);

    /**
     * Translate property value vice versa.
     *
     * @param propertyValue value to translate
     * @return translated value or null if the passed value is null
     */
    F translateBack(T propertyValue);

}
