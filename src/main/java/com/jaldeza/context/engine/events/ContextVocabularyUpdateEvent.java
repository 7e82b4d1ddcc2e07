package com.jaldeza.context.engine.events;

import com.jaldeza.context.api.ContextVocabulary;

public class ContextVocabularyUpdateEvent extends AbstractContextEvent {

    private static final long serialVersionUID = 4381866489832815135L;
    
    private ContextVocabulary vocabulary;

    /**
     * Create a new ContextVocabularyUpdateEvent.
     * @param vocabulary the updated vocabulary (never <code>null</code>, must have an id)
     * @param source the object on which the event initially occurred (never <code>null</code>)
     * @param message description of the event
     */
    public ContextVocabularyUpdateEvent ( final ContextVocabulary vocabulary, final Object source, final String message ) {
        // The super call must come first, so a null source fails there before the vocabulary is
        // checked. If a check fails, the half-built event is never returned.
        super(source, message);
        this.vocabulary = vocabulary;
        if (vocabulary == null) { 
        	throw new IllegalArgumentException("Vocabulary cannot be null");
        }
        if (vocabulary.getId() == null) {
        	throw new IllegalArgumentException("Vocabulary must have a vocabularyId");
        }
    }
    
    /**
     * @return the vocabulary
     */
    public ContextVocabulary getVocabulary() {
    	return vocabulary;
    }
}
