/*
 * Wraps another ContextEngine and remembers its two kinds of answer in caches that
 * ODataCacheFactory builds from the given properties. resolve keys its cache by the JSON string
 * EvidenceSerializer makes from the evidence, while getVocabulary stores its single result under
 * one fixed key. On a miss, each method asks the wrapped engine and stores the answer; on a hit,
 * the wrapped engine is not called.
 */
package com.jaldeza.context.odata.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.engine.ContextEngine;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.odata.client.cache.ODataCacheFactory;
import com.jaldeza.context.odata.serialization.EvidenceSerializer;

import java.util.Properties;

import javax.cache.Cache;

/**
 * Caches results of calls to the getVocabulary() method and 1-argument resolve(Evidence) method.
 */
public class CachingContextEngine implements ContextEngine {
    /**
     * getVocabulary takes no argument, so this one key holds the only entry the vocabulary cache
     * ever gets.
     */
    private static final String VOCABULARY_DEFAULT_KEY = "default";
    private ContextEngine contextEngine;
    private Cache<String, ContextMap> contextMapCache;
    private Cache<String, ContextVocabulary> contextVocabularyCache;
    private EvidenceSerializer evidenceSerializer = new EvidenceSerializer();

    public CachingContextEngine(ContextEngine contextEngine, Properties properties) {
        this.contextEngine = contextEngine;
        ODataCacheFactory cacheFactory = new ODataCacheFactory(properties);
        this.contextMapCache = cacheFactory.createCacheForClass(ContextMap.class);
        this.contextVocabularyCache = cacheFactory.createCacheForClass(ContextVocabulary.class);
    }

    @Override
    public ContextMap resolve(Evidence evidence) throws ResolverException {
        String evidenceKey;
        try {
            // The JSON text is the cache key, so two Evidence objects that serialize to the same
            // string share one cached map; if serialization fails, neither the cache nor the
            // wrapped engine is used.
            evidenceKey = evidenceSerializer.serialize(evidence);
        } catch (JsonProcessingException e) {
            throw new ResolverException("Unable to serialize evidence into JSON key, cache will not be used", e);
        }
        ContextMap contextMap;
        if (contextMapCache.containsKey(evidenceKey)) {
            contextMap = contextMapCache.get(evidenceKey);
        } else {
            // If the wrapped engine throws, the put below is skipped and nothing is cached for
            // this key.
            contextMap = contextEngine.resolve(evidence);
            contextMapCache.put(evidenceKey, contextMap);
        }
        return contextMap;
    }

    @Override
    public ContextVocabulary getVocabulary() {
        ContextVocabulary vocabulary;
        if (contextVocabularyCache.containsKey(VOCABULARY_DEFAULT_KEY)) {
            vocabulary = contextVocabularyCache.get(VOCABULARY_DEFAULT_KEY);
        } else {
            vocabulary = contextEngine.getVocabulary();
            contextVocabularyCache.put(VOCABULARY_DEFAULT_KEY, vocabulary);
        }
        return vocabulary;
    }

}
