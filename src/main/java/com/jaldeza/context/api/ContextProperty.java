package com.jaldeza.context.api;

import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.exception.VocabularyException;

import java.io.Serializable;

/**
 * Represents an individual property hold by an aspect.
 */
public interface ContextProperty extends Serializable {
    /**
     * @return the value that is set.
     */
    Object getValue();

    /**
     * @return the value as string if possible.
     * @throws com.jaldeza.context.api.exception.VocabularyException if type has not be found in vocabulary.
     */
    String getValueAsString() throws VocabularyException;

    /**
     * @return the property definition.
     */
    ContextPropertyDefinition getDefinition();
}
