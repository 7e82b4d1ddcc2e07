package com.jaldeza.context.ambient;

/**
 * Public interface for vocabulary update processor callback registration
 * 
 */
public interface VocabularyUpdateProcessor {

    /**
     * Called with the vocabulary URI and its XML, which may be null.
     */
    void updateVocabulary(String uri, String vocabularyXml);
}
