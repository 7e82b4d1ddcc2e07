/*
 * Builds its delegate from the context service client configuration and forwards every
 * ContextEngine call to it unchanged. The delegate is a new ODataContextEngineProxy, wrapped in
 * the shared CachingContextEngine when the CacheEnabled property is true, with an absent property
 * meaning false.
 */
package com.jaldeza.context.odata.client.api;

import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.engine.ContextEngine;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.odata.client.CachingContextEngine;
import com.jaldeza.context.odata.client.ContextServiceClientConfiguration;
import com.jaldeza.context.odata.client.ODataContextEngineProxy;
import com.jaldeza.odata.client.api.exception.ODataClientRuntimeException;
import com.jaldeza.web.client.configuration.api.ConfigurationException;

import java.util.Properties;

/**
 * ODataContextEngine delegates all calls to an OData context engine proxy.
 */
public class ODataContextEngine implements ContextEngine {

    private ContextEngine contextEngineProxy;

    /**
     * Configuration errors from reading the configuration or building the proxy surface as an
     * unchecked ODataClientRuntimeException. Because CachingContextEngine keeps one instance, with
     * caching on every ODataContextEngine shares the cache and wrapped proxy of the first one
     * created.
     */
    public ODataContextEngine() {
        ContextServiceClientConfiguration contextClientConfig = new ContextServiceClientConfiguration();
        try {
            Properties configuration = contextClientConfig.readClientConfiguration();
            contextEngineProxy = new ODataContextEngineProxy(contextClientConfig);

            // Boolean.parseBoolean accepts only "true", ignoring case; any other value leaves the
            // proxy unwrapped.
            if (Boolean.parseBoolean(configuration.getProperty("CacheEnabled", "false"))) {
                // if caching is enabled wrap the proxy in the caching context engine
                contextEngineProxy = CachingContextEngine.getInstance(contextEngineProxy, configuration);
            }
        } catch (ConfigurationException e) {
            throw new ODataClientRuntimeException("Could not create OData Context client", e);
        }
    }

    @Override
    public ContextMap<? extends Aspect> resolve(Evidence evidence) throws ResolverException {
        return contextEngineProxy.resolve(evidence);
    }

    @Override
    public ContextVocabulary getVocabulary() {
        return contextEngineProxy.getVocabulary();
    }

    @Override
    public Object evaluateExpression(String expressionString, ContextPropertyType type) {
        return contextEngineProxy.evaluateExpression(expressionString, type);
    }
}
