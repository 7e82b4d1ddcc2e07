/*
 * Builds a context engine that forwards resolve and vocabulary calls to an OData proxy, wrapped in
 * a caching layer unless configuration turns that off. The constructor reads the client
 * configuration once and creates the proxy from the same configuration object. It then checks the
 * CacheEnabled property, which counts as "true" when absent. Both interface methods delegate to
 * whichever engine the constructor chose.
 */
package com.jaldeza.context.odata.client.api;

import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.ContextVocabulary;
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
 * The entry point for access to the OData context engine.
 * <p>
 * This class provides access to the default OData Context engine service.
 * </p>
 */
public class ODataContextEngine implements ContextEngine {
    private ContextEngine contextEngineProxy;

    public ODataContextEngine() {
        ContextServiceClientConfiguration contextClientConfig = new ContextServiceClientConfiguration();
        Properties odataClientProperties;
        ContextEngine effectiveContextEngine;
        try {
            odataClientProperties = contextClientConfig.readClientConfiguration();
            effectiveContextEngine = new ODataContextEngineProxy(contextClientConfig);
            // Assigned before the cache check so that the bare proxy stays in use when caching is
            // off.
            this.contextEngineProxy = effectiveContextEngine;
        } catch (ConfigurationException e) {
            // A configuration failure is rethrown as an unchecked exception, so construction
            // either yields a usable engine or fails outright.
            throw new ODataClientRuntimeException("Could not create OData Context client");
        }
        // The comparison is exact and case-sensitive: only the literal "true" or a missing
        // property enables caching, so "TRUE" or "yes" leaves the uncached proxy in place.
        if ("true".equals(odataClientProperties.getProperty("CacheEnabled", "true"))) {
            this.contextEngineProxy = new CachingContextEngine(effectiveContextEngine, odataClientProperties);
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


}
