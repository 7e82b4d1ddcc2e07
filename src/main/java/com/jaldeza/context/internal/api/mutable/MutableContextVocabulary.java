package com.jaldeza.context.internal.api.mutable;

import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.exception.VocabularyException;

/**
 * Represents the optional dynamic part of the vocabulary. It contains methods to add properties to aspects
 * and also methods to add whole aspects.
 */
public interface MutableContextVocabulary extends RefreshableContextVocabulary {
    /**
     * Adds a context property definition.
     *
     * @param propertyDefinition the definition to add.
     * @throws com.jaldeza.context.api.exception.VocabularyException in case the property is already here or the aspect name does not exist.
     */
    void put(ContextPropertyDefinition propertyDefinition) throws VocabularyException;

    /**
     * Adds an aspect definition.
     *
     * @param aspectDefinition the aspect definition to add.
     * @throws com.jaldeza.context.api.exception.VocabularyException in case the aspect is already here or the aspect name does not exist.
     */
    void put(AspectDefinition aspectDefinition) throws VocabularyException;
}
