package com.jaldeza.context.engine.vocabulary;

import com.jaldeza.context.api.ContextVocabulary;

/**
 * Can be used to implement a vocabulary that will allow properties to 'fall back' to an existing vocabulary
 */
public interface ExtendedVocabulary extends ContextVocabulary {
    /**
     * Get the vocabulary used to resolve 'fallback' properties that are not defined here
     * @return the fallback vocabulary
     */
    ContextVocabulary getFallback();
}
