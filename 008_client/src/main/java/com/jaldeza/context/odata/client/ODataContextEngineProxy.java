/*
 * Acts as a remote ContextEngine that sends OData v4 requests to the context service. The
 * constructor sets up an optional OAuth token provider and an OData client that knows the
 * service's entity classes. resolve turns the evidence into URL-encoded JSON and fetches one
 * ODataContextMap by that key, while getVocabulary lists ODataContextVocabulary entities and keeps
 * the first. Both run the same loop of up to three attempts, retrying only failures whose cause
 * chain ends in an IOException and waiting longer after each one. Every attempt builds its request
 * headers anew, so a token is fetched per attempt, and the results are returned inside adapters.
 */
package com.jaldeza.context.odata.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.engine.ContextEngine;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.odata.ContextODataServiceEntitiesProvider;
import com.jaldeza.context.odata.model.ODataContextMap;
import com.jaldeza.context.odata.model.ODataContextVocabulary;
import com.jaldeza.context.odata.model.adapter.ODataContextMapAdapter;
import com.jaldeza.context.odata.model.adapter.ODataContextVocabularyAdapter;
import com.jaldeza.context.odata.serialization.EvidenceSerializer;
import com.jaldeza.odata.client.BasicODataClientQuery;
import com.jaldeza.odata.client.ODataClientFactoryImpl;
import com.jaldeza.odata.client.ODataV4ClientComponentsProvider;
import com.jaldeza.odata.client.URLConnectionRequestPropertiesBuilder;
import com.jaldeza.odata.client.api.ODataClient;
import com.jaldeza.odata.client.api.ODataClientFactory;
import com.jaldeza.odata.client.api.ODataClientQuery;
import com.jaldeza.odata.client.api.exception.ODataClientException;
import com.jaldeza.odata.client.api.exception.ODataClientRuntimeException;
import com.jaldeza.web.client.configuration.api.ConfigurationException;
import com.jaldeza.web.client.impl.OAuthTokenProvider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A proxy class to allow client interaction with Context Engine.
 */
public class ODataContextEngineProxy implements ContextEngine {

    private static final Logger LOG = LoggerFactory.getLogger(ODataContextEngineProxy.class);
    /**
     * The wait after a failed attempt n is (n + 1) * 100 ms: 200 ms after the first and 300 ms
     * after the second, so at most 500 ms in all.
     */
    private static final int ATTEMPT_DELAY_FACTOR = 100;
    /**
     * Counts all attempts, the first included, and not just the retries; a third failure is
     * rethrown without a wait.
     */
    private static final int MAX_RETRY_COUNT = 3;

    private static final EvidenceSerializer EVIDENCE_SERIALIZER =  new EvidenceSerializer();
    /**
     * Stays null when the token provider cannot be built, and requests then go out without an
     * access token.
     */
    private OAuthTokenProvider tokenProvider;
    private ODataClient oDataClient;

    /**
     * Instantiates a new {@link ODataContextEngineProxy}, representing a simple contract
     * for using ContextEngine as a client.
     * @param configuration the service configuration properties
     * @throws ConfigurationException if configuration is not proper
     */
    public ODataContextEngineProxy(ContextServiceClientConfiguration configuration) throws ConfigurationException {
        // Copies the client settings into a new Properties object, so adding ServiceUri here
        // leaves the configuration's own object alone; the token provider gets the discovery
        // service URI, while the OData client below still receives the unmodified settings.
        Properties oauthProperties = new Properties();
        oauthProperties.putAll(configuration.getClientConfigurations());
        if (configuration.getDiscoveryServiceUri() != null) {
            oauthProperties.put("ServiceUri", configuration.getDiscoveryServiceUri());
        }
        try {
            // Any failure is only logged, and the proxy goes on without authentication.
            tokenProvider = new OAuthTokenProvider(oauthProperties);
        } catch (Exception e) {
            LOG.info("Error Initializing Token Provider.", e);
        }

        ODataClientFactory clientFactory = new ODataClientFactoryImpl();
        // The client is given the class names of every entity the context OData service provides.
        List<String> entityClasses = ContextODataServiceEntitiesProvider.getODataServiceEntities().stream().map(Class::getName).collect(Collectors.toList());
        oDataClient = clientFactory.create(new ODataV4ClientComponentsProvider(entityClasses, configuration.getClientConfigurations()));
        // resolve URL-encodes the evidence key itself, so the client's own encoding is turned off;
        // with both, the key would be encoded twice.
        oDataClient.encodeURL(false);
    }

    /**
     * Resolves a specific {@link ContextMap} object based on an {@link Evidence} value.
     * @param evidence an {@link Evidence} object
     * @return a {@link ContextMap} object
     */
    @Override
    public ContextMap<? extends Aspect> resolve(Evidence evidence) throws ResolverException {

        final String serializedEvidence;
        try {
            // Both JSON and runtime serialization failures surface as a ResolverException before
            // any request is sent.
            serializedEvidence = getSerializedEvidence(evidence);
        } catch (ODataClientException e) {
            throw new ResolverException("Unable serialize evidence argument", e);
        }

        final ODataClientQuery oDataClientQuery;
        try {
            // For example, evidence serialized as {"a":1} becomes the key '%7B%22a%22%3A1%7D', a
            // quoted OData string key.
            oDataClientQuery = new BasicODataClientQuery.Builder()
                    .withEntityType(ODataContextMap.class)
                    .withEntityKey(String.format("'%s'", URLEncoder.encode(serializedEvidence, "UTF-8")))
                    .build();
        } catch (UnsupportedEncodingException e) {
            throw new ResolverException("Unable to encode serialized evidence", e);
        }

        // Each way out of the loop either breaks after getEntity returned or throws, so reaching
        // the adapter means a response arrived.
        ODataContextMap result = null;
        int attempt = 1;
        while (attempt <= MAX_RETRY_COUNT) {
            try {
                result = (ODataContextMap) oDataClient.getEntity(buildRequestProperties(), oDataClientQuery);
                break; // The request has been successful. Retry loop can be broken.
            } catch (ODataClientRuntimeException e) {
                // Failures not caused by I/O are rethrown at once, without a wait or a retry.
                if (retryIfNecessary(e)) {
                    if (attempt == MAX_RETRY_COUNT) { // The retry limit is reached. Rethrow the exception.
                        LOG.debug("Retry limit exceeded.");
                        throw e;
                    }
                    // An interrupt during this wait ends the loop with an exception and keeps the
                    // thread's interrupt flag set.
                    sleep(attempt);
                } else {
                    throw e;
                }
            }
            attempt++;
        }

        return new ODataContextMapAdapter(result);
    }

    /**
     * @return a {@link ContextVocabulary} object
     */
    @Override
    public ContextVocabulary getVocabulary() {
        // No entity key is set, so the request asks for the whole vocabulary entity set.
        final ODataClientQuery oDataClientQuery = new BasicODataClientQuery.Builder()
                .withEntityType(ODataContextVocabulary.class)
                .build();

        List<?> vocabularies = null;
        int attempt = 1;
        while (attempt <= MAX_RETRY_COUNT) {
            try {
                vocabularies = oDataClient.getEntities(buildRequestProperties(), oDataClientQuery);
                break; // The request has been successful. Retry loop can be broken.
            } catch (ODataClientRuntimeException e) {
                if (retryIfNecessary(e)) {
                    if (attempt == MAX_RETRY_COUNT) { // The retry limit is reached. Rethrow the exception.
                        LOG.debug("Retry limit exceeded.");
                        throw e;
                    }
                    sleep(attempt);
                } else {
                    throw e;
                }
            }
            attempt++;
        }

        // A failed loop has already thrown by this point, so this only catches a response that was
        // null or contained no entities.
        if (vocabularies == null || vocabularies.isEmpty()) {
            throw new ODataClientRuntimeException("Response returned from endpoint doesn't contain a vocabulary");
        }

        // Only the first vocabulary is used, and any others in the response are ignored.
        return new ODataContextVocabularyAdapter((ODataContextVocabulary) vocabularies.get(0));
    }

    private String getSerializedEvidence(Evidence evidence) throws ODataClientException {
        try {
            return EVIDENCE_SERIALIZER.serialize(evidence);
        } catch (JsonProcessingException | RuntimeException e) {
            // The message names the cause type, as in "Caught exception
            // IllegalStateException:<message> when serialising evidence into json format".
            throw new ODataClientException("Caught exception " + e.getClass().getSimpleName() + ":" +
                    e.getMessage() + " when serialising evidence into json format", e);
        }
    }

    private Map<String, String> buildRequestProperties() {
        URLConnectionRequestPropertiesBuilder urlPropsBuilder = new URLConnectionRequestPropertiesBuilder();
        // Without a token provider, the request properties carry no access token.
        if (tokenProvider != null) {
            urlPropsBuilder.withAccessToken(tokenProvider.getToken());
        }
        return urlPropsBuilder.build();
    }


    /**
     * Returns true only for the chain ODataClientRuntimeException, then ODataClientException, then
     * IOException; a deeper or different cause is not retried.
     */
    private boolean retryIfNecessary(ODataClientRuntimeException exception) {
        Throwable cause = exception.getCause();
        if (cause != null && cause instanceof ODataClientException) {
            Throwable originalCause = cause.getCause();
            if (originalCause != null && originalCause instanceof IOException) {
                LOG.debug("Request failed, retrying.", exception);
                return true;
            }
        }
        return false;
    }

    private void sleep(int attempt) {
        try {
            // The attempt that just failed sets the wait: attempt 1 sleeps 200 ms and attempt 2
            // sleeps 300 ms.
            Thread.sleep((attempt + 1) * ATTEMPT_DELAY_FACTOR);
        } catch (InterruptedException e) {
            LOG.debug("Retry process was interrupted. Exiting.", e);
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // before the runtime exception is thrown.
            Thread.currentThread().interrupt();
            throw new ODataClientRuntimeException("Retry process was interrupted");
        }
    }
}
