package com.jaldeza.context.internal.api;

import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.ContextVocabulary;

/**
 * A context map whose aspects carry their metadata. Only meta-enriched maps carry a vocabulary.
 */
public interface MetaEnrichedContextMap<A extends MetaEnrichedAspect> extends ContextMap<Aspect> {

    @Override
    A get(String name);

    ContextVocabulary getVocabulary();

    ContextMetaData getMetaData();
}
