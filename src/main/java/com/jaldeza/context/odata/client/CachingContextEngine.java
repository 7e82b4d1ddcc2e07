/*
 * Adds a cache in front of another ContextEngine: resolve results are stored under the evidence
 * serialized to JSON, and the vocabulary under one fixed key, while expression evaluation always
 * goes straight to the wrapped engine. One shared instance is built on first request, and both
 * caches come from the provider chosen by the given properties.
 */
package com.jaldeza.context.odata.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.engine.ContextEngine;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.odata.serialization.EvidenceSerializer;
import com.jaldeza.web.client.cache.CacheProvider;
import com.jaldeza.web.client.cache.CacheProviderInitializer;

import java.util.Properties;

import javax.cache.Cache;

/**
 * CachingContextEngine is a lightweight class that wraps by composition the actual implementation of the ContextEngine and adds caching features to
 * it using caching provided by web-client
 */
public final class CachingContextEngine implements ContextEngine {

    /**
     * getVocabulary takes no arguments, so the single vocabulary is cached under this one key.
     */
    private static final String VOCABULARY_DEFAULT_KEY = "default";

    private ContextEngine contextEngine;
    private Cache<String, ContextMap> contextMapCache;
    private Cache<String, ContextVocabulary> contextVocabularyCache;
    private EvidenceSerializer evidenceSerializer = new EvidenceSerializer();

    private static volatile CachingContextEngine instance;

    /**
     * Double-checked locking on the volatile field builds the instance once; later calls return it
     * and ignore their engine and properties arguments, so the engine passed first stays wrapped.
     */
    public static CachingContextEngine getInstance(ContextEngine contextEngine, Properties properties) {
        if (instance == null) {
            synchronized (CachingContextEngine.class) {
                if (instance == null) {
                    instance = new CachingContextEngine(contextEngine, properties);
                }
            }
        }

        return instance;
    }

    private CachingContextEngine(ContextEngine contextEngine, Properties properties) {
        this.contextEngine = contextEngine;
        final CacheProvider cacheProvider = CacheProviderInitializer.getCacheProvider(properties);
        contextMapCache = cacheProvider.provideCacheForClass(String.class, ContextMap.class);
        contextVocabularyCache = cacheProvider.provideCacheForClass(String.class, ContextVocabulary.class);
    }

    /**
     * Equal evidence must serialize to the same JSON string to hit the cache. On a miss the
     * wrapped engine resolves it and putIfAbsent stores it; two concurrent misses both call the
     * engine, the first value stored is kept, and each caller gets the map from its own call. A
     * serialization failure becomes a ResolverException before the wrapped engine is called.
     */
    public ContextMap resolve(Evidence evidence) throws ResolverException {
        try {
            String evidenceKey = evidenceSerializer.serialize(evidence);
            ContextMap contextMap = contextMapCache.get(evidenceKey);
            if (contextMap == null) {
                contextMap = contextEngine.resolve(evidence);
                contextMapCache.putIfAbsent(evidenceKey, contextMap);
            }
            return contextMap;
        } catch (JsonProcessingException e) {
            throw new ResolverException("Unable to serialize evidence " + evidence + " into JSON key, cache will not be used", e);
        }
    }

    /**
     * Same lookup-then-load steps as resolve, keyed by the constant default key.
     */
    public ContextVocabulary getVocabulary() {
        ContextVocabulary vocabulary = contextVocabularyCache.get(VOCABULARY_DEFAULT_KEY);
        if (vocabulary == null) {
            vocabulary = contextEngine.getVocabulary();
            contextVocabularyCache.putIfAbsent(VOCABULARY_DEFAULT_KEY, vocabulary);
        }
        return vocabulary;
    }

    public Object evaluateExpression(String expressionString, ContextPropertyType type) {
        // results of expression evaluation are never cached
        return contextEngine.evaluateExpression(expressionString, type);
    }

}
