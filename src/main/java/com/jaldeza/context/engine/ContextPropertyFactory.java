package com.jaldeza.context.engine;

import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.internal.api.MetaEnrichedContextProperty;

import java.io.Serializable;

/**
 * Creates {@link com.jaldeza.context.internal.api.MetaEnrichedContextProperty} objects.
 */
public interface ContextPropertyFactory extends Serializable {

    /**
     * Create a context property given an aspect name, a property name and its value. It is expected that
     * the context property creation code uses the {@link com.jaldeza.context.api.ContextVocabulary} to check the
     * value, metadata, type, etc.
     *
     * @param aspectName   the aspect name
     * @param propertyName the property name
     * @param value        the property value, expected to be of the same type as defined in
     *                     the vocabulary
     * @return a newly created context property
     * @throws com.jaldeza.context.api.exception.VocabularyException if the property does not exist in the context vocabulary
     */
    MetaEnrichedContextProperty createProperty(String aspectName, String propertyName, Object value) throws VocabularyException;
}
