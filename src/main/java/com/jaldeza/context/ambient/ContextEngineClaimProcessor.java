/*
 * Acts as the ADF claim processor that, on each request, turns claims into evidence, resolves that
 * evidence with the context engine and writes the results back into the claim store.
 * onRequestStart first refreshes vocabularies, creating the update manager on the first request.
 * It then builds evidence from the cookie header, the configured claims, the whole store as
 * "claim", the vocabulary-mapped claims and the user agent. It resolves that evidence and stores
 * each translated property, then the full map under CONTEXT_MAP_URI. The engine, translator,
 * vocabulary cache map and update manager all live in the object from
 * ContextEngineClaimProcessorSupport.getInstance(). The updateVocabulary(String, String) callback
 * handed to the VocabularyUpdateManager rebuilds the translator and cache map after publishing a
 * new vocabulary.
 */
package com.jaldeza.context.ambient;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.api.resolution.EvidenceBuilder;
import com.jaldeza.context.engine.events.ContextVocabularyUpdateEvent;
import com.jaldeza.context.engine.expressions.ExpressionEngine;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoadConfiguration;
import com.jaldeza.context.engine.knowledge.ContextKnowledgeLoadConfigurationBuilder;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;
import com.jaldeza.context.engine.vocabulary.DefaultMutableContextVocabulary;
import com.jaldeza.context.internal.api.MetaEnrichedAspect;
import com.jaldeza.context.internal.api.MetaEnrichedContextMap;
import com.jaldeza.context.internal.api.MetaEnrichedContextProperty;
import com.tridion.ambientdata.AmbientDataConfig;
import com.tridion.ambientdata.AmbientDataContext;
import com.tridion.ambientdata.AmbientDataException;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.ambientdata.processing.AbstractClaimProcessor;
import com.tridion.ambientdata.web.WebClaims;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CWD integration with the ADF Ambient Data Claim Store. On each request gather
 * data from the claim store in order to set up the SDK Evidence Builder. Set or update
 * the resolved Context aspect values in the claim store.
 */
public class ContextEngineClaimProcessor extends AbstractClaimProcessor implements VocabularyUpdateProcessor{

    private static final Logger LOG = LoggerFactory.getLogger(ContextEngineClaimProcessor.class);

    private ContextEngineClaimProcessorSupport support;

    public ContextEngineClaimProcessor() throws ResolverException, IOException, VocabularyException,
            ContextRepositoryException {
        // All engine, translator and vocabulary state is read through this support object and is
        // not held on the processor itself.
        support = ContextEngineClaimProcessorSupport.getInstance();
        LOG.info("Created new context engine cartridge");
    }

    /**
     * Static, so ClaimStoreExpressionEngine can reach the expression engine without a processor
     * instance.
     */
    public static ExpressionEngine getExpressionEngine() {
        return ContextEngineClaimProcessorSupport.getExpressionEngine();
    }

    /**
     * Called at the start of each web request; resolves the context and puts it in the claim store.
     *
     * @throws com.tridion.ambientdata.AmbientDataException
     */
    @Override
    public void onRequestStart(final ClaimStore claimStore) throws AmbientDataException {
        LOG.trace("Registering claims from {}", getClass().getSimpleName());

        // Runs first, so any vocabulary update it applies is in place before evidence is built and
        // property names are translated.
        refreshVocabularies(claimStore);

        if (LOG.isDebugEnabled()) {
            displayAllClaimsInDebugMode(claimStore);
        }

        Evidence evidence = buildEvidence(claimStore);
        MetaEnrichedContextMap<MetaEnrichedAspect> contextMap = resolveEvidence(evidence);

        // Writing back happens only after resolution succeeds. A ResolverException surfaces as
        // AmbientDataException and nothing is stored.
        putContextClaims(claimStore, contextMap);

    }

    private void displayAllClaimsInDebugMode(final ClaimStore claimStore) {
        LOG.debug("Claims are ...");
        for (Map.Entry<URI, Object> entry : claimStore.getAll().entrySet()) {
            LOG.debug("Claim {} = {}", entry.getKey(), entry.getValue());
        }
    }

    /**
     * Properties are iterated from each aspect's definition, so a defined property with no
     * resolved value still gets a claim, holding whatever aspect.get returns for it.
     */
    void putContextClaims(final ClaimStore claimStore, final MetaEnrichedContextMap<MetaEnrichedAspect> contextMap) throws AmbientDataException {
        for (final String aspectName : contextMap.keySet()) {
            final MetaEnrichedAspect aspect = contextMap.get(aspectName);
            // An aspect without a definition is logged and skipped here, but it stays in the map
            // stored at the end.
            if (aspect.getDefinition() == null) {
                LOG.error("Aspect definition for " + aspectName + " is not set");
                continue;
            }
            for (final String propertyName : aspect.getDefinition().keySet()) {
                final ContextPropertyName contextPropertyName = new GenericContextPropertyName(aspectName, propertyName);
                MetaEnrichedContextProperty contextProperty = aspect.getProperty(propertyName);
                // Properties whose metadata marks them as translated from the "adf" vocabulary are
                // skipped, so they are not written back as claims.
                final String translatedFromOrigin = contextProperty == null ? null : aspect.getProperty(propertyName).getMetaData().get("translation:vocabulary");
                if (translatedFromOrigin!= null && translatedFromOrigin.equals("adf")) {
                    continue;
                }
                // The translator maps the aspect and property name to the local name that becomes
                // the claim URI.
                final ContextPropertyName translatedName = support.getTranslator().findPropertyTranslatorFor(contextPropertyName).translateName();
                URI uri;
                try {
                    uri = new URI(translatedName.getLocalPropertyName());
                } catch (URISyntaxException e) {
                    LOG.error("Cannot create uri from {}", translatedName.getLocalPropertyName(), e);
                    // One untranslatable name ends the loop, so later properties and the full
                    // context map are not stored for this request.
                    throw new AmbientDataException(e);
                }
                if (LOG.isDebugEnabled()) {
                    // The scope lookup only feeds the log line, and falls back to "n/a" when no
                    // ambient data config is present.
                    AmbientDataConfig ambientDataConfig = AmbientDataContext.getAmbientDataConfig();
                    Object scope = ambientDataConfig == null ? "n/a" : ambientDataConfig.getConfiguredClaimScope(uri);
                    LOG.debug("Setting claim {} with scope {} to {}", translatedName.getLocalPropertyName(),
                            scope, contextProperty);
                    if (contextProperty != null) {
                        LOG.debug("Resolved using {} with trust {}", contextProperty.getMetaData().getResolverName(),
                                contextProperty.getMetaData().getTrust());
                    }
                }
                claimStore.put(uri, aspect.get(propertyName));
            }
        }
        LOG.debug("Putting context map {} in claim store", contextMap);
        // Stored last, after the individual claims, so the map that AdfContextBroker and
        // ClaimStoreExpressionEngine read is written even when some aspects were skipped.
        claimStore.put(CartridgeConstants.CONTEXT_MAP_URI, contextMap);
    }

    /**
     * Resolves the evidence with the context engine.
     *
     * @throws com.tridion.ambientdata.AmbientDataException
     */
    public MetaEnrichedContextMap<MetaEnrichedAspect> resolveEvidence(final Evidence evidence) throws AmbientDataException {
        try {
            return support.getContextEngine().enrichedResolve(evidence);
        } catch (final ResolverException e) {
            throw new AmbientDataException("Cannot resolve context", e);
        }
    }

    /**
     * Gathers up evidence from claimstore for resolution
     */
    public Evidence buildEvidence(final ClaimStore claimStore) {
        final Map<String, String[]> headers = getMapFromClaimStore(claimStore, WebClaims.REQUEST_HEADERS);
        // Resolution needs request headers. A missing or empty header claim fails the request with
        // IllegalStateException instead of resolving defaults.
        if (headers == null || headers.isEmpty()) {
            throw new IllegalStateException("Request headers is required for context engine resolution");
        }
        // Only the first cookie value becomes evidence: {"a=1; b=2"} gives "a=1; b=2" with origin
        // "http".
        final String[] cookies = headers.get("cookie");
        if (LOG.isDebugEnabled()) {
            logHeadersAndCookies(headers, cookies);
        }
        EvidenceBuilder evidenceBuilder = new EvidenceBuilder();
        // Evidence is added in a fixed order: cookie, configured claims plus the claim-store map,
        // vocabulary-mapped claims, then user agent. The builder's handling of a repeated name
        // decides which value counts.
        putArrayValuesToEvidenceBuilder(cookies, "cookie", evidenceBuilder);
        defineAndPutConfiguredValuesToEvidenceBuilder(claimStore, evidenceBuilder);
        putContextClaimsIntoEvidenceBuilder(claimStore, evidenceBuilder);
        final ClaimStoreBasedUserAgentEvidencePopulator evidencePopulator = new ClaimStoreBasedUserAgentEvidencePopulator();
        evidencePopulator.populate(evidenceBuilder, headers, claimStore);
        return evidenceBuilder.build();
    }

    private void putContextClaimsIntoEvidenceBuilder(final ClaimStore claimStore, final EvidenceBuilder evidenceBuilder) {
        for (URI claimURI : claimStore.getAll().keySet()) {
            // Only claims whose URI appears in the vocabulary cache map are passed on, under the
            // name that map gives, with origin "context".
            if (support.getVocabularyCacheMap().containsKey(claimURI)) {
                evidenceBuilder.with(support.getVocabularyCacheMap().get(claimURI), claimStore.get(claimURI), "context");
            }
        }
    }

    private void logHeadersAndCookies(final Map<String, String[]> headers, final String[] cookies) {
        LOG.debug("HTTP headers {}", headers);
        if (cookies == null) {
            LOG.debug("No cookies found");
        } else {
            for (String header : cookies) {
                LOG.debug("Cookie {}", header);
            }
        }
    }

    private void putArrayValuesToEvidenceBuilder(String[] array, String key, EvidenceBuilder evidenceBuilder) {
        // A null or empty array adds nothing, and only the first element is used.
        if (array != null && array.length > 0) {
            evidenceBuilder.with(key, array[0], "http");
        }
    }

    /**
     * Adds the claims named in the translation config, and the whole claim store as "claim", with origin "adf".
     */
    private void defineAndPutConfiguredValuesToEvidenceBuilder(final ClaimStore claimStore, final EvidenceBuilder evidenceBuilder) {
        for (Map.Entry<URI, Object> evidenceEntry : claimStore.getAll().entrySet()) {
            // Claim URIs are compared as strings against the configured evidence names.
            if (isInTranslationConfig(evidenceEntry.getKey().toString())) {
                evidenceBuilder.with(evidenceEntry.getKey().toString(), evidenceEntry.getValue(), "adf");
            }
        }
        // A new adapter is made on each call, so its cache lives only as long as this evidence.
        evidenceBuilder.with("claim", new ClaimStoreMapAdapter(claimStore), "adf");
    }

    /**
     * Synchronized on this processor with a null recheck, so concurrent first requests through the
     * same processor create a single manager.
     */
    private synchronized void initialiseVocabularyUpdateManager(final ClaimStore claimStore) {
        if (support.getVocabularyUpdateManager() == null) {
            support.setVocabularyUpdateManager(new VocabularyUpdateManager(claimStore, support.getVocabCheckIntervalMillis(), this));
        }
    }

    private boolean isInTranslationConfig(String propertyName) {
        return support.getEvidenceNamesToTranslate().contains(propertyName);
    }

    private void refreshVocabularies(ClaimStore claimStore) {
        // The first request only creates the manager and does not ask it for updates. Later
        // requests ask it to process updates against the current claim store.
        if (support.getVocabularyUpdateManager() == null) {
            initialiseVocabularyUpdateManager(claimStore);
        } else {
            support.getVocabularyUpdateManager().processVocabularyUpdates(claimStore);
        }
    }

    @Override
    public void updateVocabulary(final String vocabularyId, final String updatedVocabulary) {
        // A parse failure happens before anything is published, so the current vocabulary,
        // translator and cache map stay in place. Every listed exception is logged rather than
        // thrown, so requests carry on.
        try {
            LOG.debug("Updating vocabulary {}", vocabularyId);

            ContextVocabulary extraVocabulary = createVocabularyFromXml(vocabularyId, updatedVocabulary);
            updateVocabulary(vocabularyId, extraVocabulary);
        } catch (VocabularyException | URISyntaxException e) {
            LOG.error("Cannot update vocabulary {}", vocabularyId, e);
        } catch (ContextRepositoryException e) {
            // For XML stream errors the full vocabulary text is logged, so the invalid document
            // can be seen.
            if (e.getCause() != null && e.getCause() instanceof XMLStreamException) {
                LOG.error("Cannot update vocabulary '{}', the following vocabulary XML is invalid: '{}' " +
                        System.getProperty("line.separator") + " caused by ", vocabularyId, updatedVocabulary, e);
            } else {
                LOG.error("Cannot update vocabulary {}", vocabularyId, e);
            }
        }
    }

    private void updateVocabulary(final String vocabularyId, final ContextVocabulary updatedVocabularyXml) throws VocabularyException, URISyntaxException {
        // The translator and cache map are rebuilt from the engine's vocabulary only after the
        // event is published, so they follow whatever the engine holds once the event is handled.
        support.getContextEngine().publishEvent(new ContextVocabularyUpdateEvent(updatedVocabularyXml, this, ""));
        support.setTranslator(new CwdToAdfUriVocabularyTranslator(support.getContextEngine().getVocabulary()));
        support.setVocabularyCacheMap(support.initializeClaimsHashMap(support.getContextEngine().getVocabulary()));
    }

    private ContextVocabulary createVocabularyFromXml(final String vocabularyId, final String vocabularyXml) throws ContextRepositoryException, VocabularyException {
        DefaultMutableContextVocabulary vocabulary = new DefaultMutableContextVocabulary(vocabularyId);
        // Null or blank XML yields an empty vocabulary with the given id, which is still
        // published.
        if (vocabularyXml != null && vocabularyXml.trim().length() > 0) {
            ContextKnowledgeLoadConfiguration loadConfiguration = new ContextKnowledgeLoadConfigurationBuilder(vocabulary).withContent(vocabularyXml).build();
            support.getBeans().getContextKnowledgeLoader().load(loadConfiguration);
        }
        return vocabulary;
    }

}
