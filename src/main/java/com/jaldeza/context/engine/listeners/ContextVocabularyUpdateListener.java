/*
 * Applies the vocabulary carried by an update event to the engine's vocabulary map. The engine
 * must be injected through the setter before any event arrives. The event is checked first, then
 * the vocabulary is added to the map and the map is refreshed.
 */
package com.jaldeza.context.engine.listeners;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.SimpleContextEngine;
import com.jaldeza.context.engine.events.ContextVocabularyUpdateEvent;
import com.jaldeza.context.engine.vocabulary.ContextVocabularyMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles updating the supported vocabulary to the Context Engine when a
 * {@link ContextVocabularyUpdateEvent} is received.
 */
public class ContextVocabularyUpdateListener extends AbstractContextApplicationListener<ContextVocabularyUpdateEvent> {
	private static final Logger LOG = LoggerFactory.getLogger(ContextVocabularyUpdateListener.class);
	
    private SimpleContextEngine contextEngine;

    public void setContextEngine(SimpleContextEngine contextEngine) {
        this.contextEngine = contextEngine;
    }

    @Override
    public void onApplicationEvent(ContextVocabularyUpdateEvent contextVocabularyUpdateEvent) {
		LOG.debug("Listener received event '{}'", contextVocabularyUpdateEvent.getClass().getSimpleName());
		
    	// Fails fast rather than dropping the update when no engine was set.
    	if (contextEngine == null) {
			throw new IllegalStateException("Context Engine has not been initialised (i.e. the engine which requires the vocabulary update)");
		}
		
		ContextVocabulary contextVocabulary = contextVocabularyUpdateEvent.getVocabulary();

		// Runs before the map is touched, so a null vocabulary or id leaves the map unchanged.
		validateVocabulary(contextVocabulary);
		
		try {
			ContextVocabularyMap vocabularyMap = contextEngine.getVocabulary();
            // put comes before refresh so that the refresh sees the new vocabulary.
            vocabularyMap.put(contextVocabulary);
            vocabularyMap.refresh();
		} catch (VocabularyException e) {
			// The checked VocabularyException is wrapped because onApplicationEvent declares no
			// checked exceptions.
			throw new RuntimeException("Cannot update vocabulary due to exception '" + e.getClass().getSimpleName() + ":" + e.getMessage() + "' ", e);
		}
    }

    private void validateVocabulary(ContextVocabulary contextVocabulary) {
    	if (contextVocabulary == null) {
    		throw new IllegalArgumentException("Error, vocabulary must not be null in the ContextVocabularyUpdateEvent");
    	}
    	if (contextVocabulary.getId() == null) {
    		throw new IllegalArgumentException("Error, vocabulary id must not be null in the ContextVocabularyUpdateEvent");
    	}
	}
}
