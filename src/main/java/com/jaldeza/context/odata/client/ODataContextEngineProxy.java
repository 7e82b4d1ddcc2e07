/*
 * Implements the context engine by calling a remote context service over OData. The constructor
 * builds an OAuth token provider, an OData client given the service's entity classes, and a
 * version manager for the service URL. Each public call first checks service compatibility, then
 * builds a query and sends it with freshly built request properties, making up to three attempts.
 * Only failures whose cause chain is an ODataClientException wrapping an IOException are retried,
 * after a pause that grows with each attempt.
 */
package com.jaldeza.context.odata.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyType;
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
import com.jaldeza.odata.client.FunctionImportClientQuery;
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
import com.jaldeza.web.client.versions.ContentVersionManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client allows interacting with the context service using OData protocol
 */
public class ODataContextEngineProxy implements ContextEngine {

    private static final Logger LOG = LoggerFactory.getLogger(ODataContextEngineProxy.class);

    /**
     * The pause before the next attempt is (attempt + 1) times this many milliseconds: 200 ms
     * after the first failure and 300 ms after the second.
     */
    private static final int ATTEMPT_DELAY_FACTOR = 100;
    /**
     * Total attempts per call, not extra retries; the third failure is rethrown without a pause.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private static final String EVALUATE_EXPRESSION_FUNCTION = "EvaluateExpressionFunctionImport";

    private static final EvidenceSerializer EVIDENCE_SERIALIZER = new EvidenceSerializer();

    /**
     * Stays null when its construction fails; requests are then sent without an access token.
     */
    private OAuthTokenProvider tokenProvider;

    private ODataClient oDataClient;

    private ContentVersionManager versionManager;

    /**
     * Creates a new instance of the client
     *
     * @param configuration the configuration data
     * @throws ConfigurationException when configuration couldn't be read
     */
    public ODataContextEngineProxy(ContextServiceClientConfiguration configuration) throws ConfigurationException {
        // create a token provider
        Properties oauthProperties = new Properties();
        // The client configuration doubles as the OAuth settings, and a discovery service URI,
        // when set, is added under ServiceUri.
        oauthProperties.putAll(configuration.getClientConfigurations());
        if (configuration.getDiscoveryServiceUri() != null) {
            oauthProperties.put("ServiceUri", configuration.getDiscoveryServiceUri());
        }
        try {
            // Any failure here is only logged at info level, so the engine is still built and
            // later calls go out unauthenticated.
            tokenProvider = new OAuthTokenProvider(oauthProperties);
        } catch (Exception e) {
            LOG.info("Error Initializing Token Provider.", e);
        }

        // create an OData client
        ODataClientFactory clientFactory = new ODataClientFactoryImpl();
        // The OData client is given the fully qualified names of the service entity classes.
        List entityClasses = ContextODataServiceEntitiesProvider.getODataServiceEntities().stream()
                .map(cl -> cl.getName())
                .collect(Collectors.toList());
        ODataV4ClientComponentsProvider provider =
                new ODataV4ClientComponentsProvider(entityClasses, configuration.getClientConfigurations());
        oDataClient = clientFactory.create(provider);
        // Passes false to encodeURL; the entity key and function parameters below are URL-encoded
        // in this class before they reach the client.
        oDataClient.encodeURL(false);

        // create a version manager
        versionManager = new ContentVersionManager(provider.getWebServiceUrl().toString(), buildRequestProperties());
    }

    /**
     * Queries context data for the provided evidence
     *
     * @param evidence the query
     * @return the context map
     * @throws ResolverException if error encountered while resolving
     */
    @Override
    public ContextMap<? extends Aspect> resolve(Evidence evidence) throws ResolverException {
        // Fails with ODataClientRuntimeException before any request when the service version is
        // not compatible.
        checkVersion();

        ODataContextMap result = null;

        String serializedEvidence;
        try {
                // Serialization failures arrive as ODataClientException and are rethrown as the
                // checked ResolverException.
                serializedEvidence = getSerializedEvidence(evidence);
            } catch (ODataClientException e) {
                throw new ResolverException("Unable serialize evidence " + evidence, e);
            }
        ODataClientQuery oDataClientQuery;
        try {
            // The evidence JSON is URL-encoded as UTF-8 and wrapped in single quotes to form the
            // entity key; for example {"a":1} becomes '%7B%22a%22%3A1%7D'.
            oDataClientQuery = new BasicODataClientQuery.Builder()
                    .withEntityType(ODataContextMap.class)
                    .withEntityKey(String.format("'%s'", URLEncoder.encode(serializedEvidence, "UTF-8")))
                    .build();
        } catch (UnsupportedEncodingException e) {
            throw new ResolverException("Unable to encode serialized evidence", e);
        }
        for (int i = 1; i <= MAX_RETRY_COUNT; i++) {
            try {
                // Request properties are rebuilt on every attempt, so each attempt asks the token
                // provider for a token.
                result = (ODataContextMap) oDataClient.getEntity(buildRequestProperties(), oDataClientQuery);
                break;
            } catch (ODataClientRuntimeException e) {
                // Failures not caused by an IOException are rethrown at once, without a pause.
                if (!retryIfNecessary(e)) {
                    throw e;
                }

                if (i == MAX_RETRY_COUNT) {
                    LOG.debug("Retry limit exceeded.", e);
                    throw e;
                }

                // An interrupted wait stops the retries and fails the call.
                if (sleep(i)) {
                    throw new ResolverException("Retry process was interrupted", e);
                }
            }
        }

        // wrap the result in a context map adapter
        return new ODataContextMapAdapter(result);
    }

    /**
     * Retrieves the context vocabulary
     *
     * @return the vocabulary
     */
    @Override
    public ContextVocabulary getVocabulary() {
        checkVersion();

        ODataClientQuery oDataClientQuery = new BasicODataClientQuery.Builder()
                .withEntityType(ODataContextVocabulary.class)
                .build();
        List dataVocabularies = null;
        for (int i = 1; i <= MAX_RETRY_COUNT; i++) {
            try {
                dataVocabularies = oDataClient.getEntities(buildRequestProperties(), oDataClientQuery);
                break;
            } catch (ODataClientRuntimeException e) {
                if (!retryIfNecessary(e)) {
                    throw e;
                }

                if (i == MAX_RETRY_COUNT) {
                    LOG.debug("Retry limit exceeded.", e);
                    throw e;
                }

                // Unlike resolve, an interrupted pause only leaves the loop; the list stays null,
                // so the missing-vocabulary exception below is thrown with the thread's interrupt
                // flag still set.
                if (sleep(i)) {
                    break;
                }
            }
        }

        // wrap the first returned vocabulary in a ContextVocabulary adapter
        if (dataVocabularies == null || dataVocabularies.isEmpty()) {
            // Reached both for an empty or absent response and after an interrupted pause; when
            // the list has entries, only the first vocabulary is used.
            throw new ODataClientRuntimeException("Response returned from endpoint doesn't contain a vocabulary");
        }
        return new ODataContextVocabularyAdapter((ODataContextVocabulary) dataVocabularies.get(0));
    }

    /**
     * Evaluates a CXL expression against the current known resolved context
     *
     * @param expressionString the CXL expression
     * @param type             the type that the result should have
     * @return the result of expression evaluation
     */
    @Override
    public Object evaluateExpression(String expressionString, ContextPropertyType type) {
        // Null arguments are rejected before the version check, so no request is made for them.
        if (expressionString == null || type == null) {
            throw new ODataClientRuntimeException("Expression or Type cannot be null");
        }
        checkVersion();

        Object result = null;
        // The expression is URL-encoded twice while the type name is only quoted; for example the
        // expression a b becomes a+b, then a%2Bb, and is sent as 'a%2Bb'.
        final ODataClientQuery query = new FunctionImportClientQuery.Builder()
                .withEntityType(String.class)
                .withFunctionName(EVALUATE_EXPRESSION_FUNCTION)
                .withFunctionParameter("Expression", encloseWithinQuotesDoubleEncoded(expressionString))
                .withFunctionParameter("Type", encloseWithinQuotes(type.name()))
                .build();

        for (int i = 1; i <= MAX_RETRY_COUNT; i++) {
            try {
                result = oDataClient.getEntity(buildRequestProperties(), query);
                break;
            } catch (ODataClientRuntimeException e) {
                if (!retryIfNecessary(e)) {
                    throw e;
                }

                if (i == MAX_RETRY_COUNT) {
                    LOG.debug("Retry limit exceeded.", e);
                    throw e;
                }

                if (sleep(i)) {
                    // An interrupted pause fails the call with a runtime exception here, since
                    // this method declares no ResolverException.
                    throw new ODataClientRuntimeException("Retry process was interrupted", e);
                }
            }
        }

        return result;
    }

    /**
     * Applies URLEncoder with UTF-8 twice, so a literal percent sign turns into %25 and then
     * %2525, before quoting the result.
     */
    private String encloseWithinQuotesDoubleEncoded(String value) {
        try {
            return encloseWithinQuotes(
                    URLEncoder.encode(
                            URLEncoder.encode(value, StandardCharsets.UTF_8.name()),
                            StandardCharsets.UTF_8.name()));
        } catch (UnsupportedEncodingException e) {
            throw new ODataClientRuntimeException("Error encoding expression.", e);
        }
    }

    private String encloseWithinQuotes(String value) {
        return "'" + value + "'";
    }

    private void checkVersion() {
        if (!versionManager.isCompatible()) {
            LOG.debug("CIL doesn't support CIS {}", versionManager.getServiceVersion());
            throw new ODataClientRuntimeException("Unsupported version: " + versionManager.getServiceVersion());
        }
    }

    /**
     * Folds both JSON and runtime failures of the serializer into one checked ODataClientException
     * for the caller to convert.
     */
    private String getSerializedEvidence(Evidence evidence) throws ODataClientException {
        try {
            return EVIDENCE_SERIALIZER.serialize(evidence);
        } catch (JsonProcessingException | RuntimeException e) {
            throw new ODataClientException("Caught exception  when serialising evidence into json format", e);
        }
    }

    /**
     * An access token is added only when the token provider was created, and getToken is called on
     * every build.
     */
    private Map<String, String> buildRequestProperties() {
        URLConnectionRequestPropertiesBuilder urlPropsBuilder = new URLConnectionRequestPropertiesBuilder();
        if (tokenProvider != null) {
            urlPropsBuilder.withAccessToken(tokenProvider.getToken());
        }
        return urlPropsBuilder.build();
    }

    /**
     * Tells whether a failed server call should be retried, which is the case when it was caused by an IOException.
     */
    private boolean retryIfNecessary(ODataClientRuntimeException e) {
        // Looks two levels down the cause chain: the runtime exception's cause must be an
        // ODataClientException whose own cause is an IOException; instanceof already rejects null,
        // so the null checks add nothing.
        Throwable cause = e.getCause();
        if (cause != null && cause instanceof ODataClientException) {
            Throwable originalCause = cause.getCause();
            if (originalCause != null && originalCause instanceof IOException) {
                LOG.debug("Request failed, retrying.", e);
                return true;
            }
        }

        return false;
    }

    /**
     * Sleeps before the next attempt; returns true if the sleep was interrupted.
     */
    private boolean sleep(int i) {
        try {
            // With i counting attempts from 1, the delays are 200 and 300 ms; the interrupt flag
            // is set again before returning true so code further up can still see it.
            Thread.sleep((i + 1) * ATTEMPT_DELAY_FACTOR);
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            LOG.debug("Retry process was interrupted. Exiting.");
            return true;
        }

        return false;
    }
}
