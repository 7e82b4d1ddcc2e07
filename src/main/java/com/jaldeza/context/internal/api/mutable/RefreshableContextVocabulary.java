package com.jaldeza.context.internal.api.mutable;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.exception.VocabularyException;

/**
 * A vocabulary whose combined definitions are rebuilt on refresh.
 */
public interface RefreshableContextVocabulary extends ContextVocabulary {

    void refresh() throws VocabularyException;
}
