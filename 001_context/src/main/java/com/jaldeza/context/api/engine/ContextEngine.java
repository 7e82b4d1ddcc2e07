package com.jaldeza.context.api.engine;

import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.resolution.Evidence;

/**
 * Represents and encapsulate the resolution process.
 *
 * It is expected that the ContextEngine will have a list Resolvers to be run in a particular order described in its configuration.
 * The {@link #resolve} method is intended to be executed for each {@link com.jaldeza.context.api.resolution.Evidence} that will
 * result in a new instance of {@link com.jaldeza.context.api.ContextMap}. This object should be thread safe.
 *
 */
public interface ContextEngine {
    /**
     * The resolution algorithm is described in this method.
     * The returned instance will contain all resolved aspects from an input given an evidence.
     *
     * @param evidence the evidence of where to find the required values.
     * @return the mapped output context.
     * @throws com.jaldeza.context.api.exception.ResolverException at any resolution error.
     */
    ContextMap<Aspect> resolve(Evidence evidence) throws ResolverException;

    /**
     * Vocabulary used by the Engine.
     *
     * @return vocabulary.
     */
    ContextVocabulary getVocabulary();
}
