/*
 * Translates evidence into context properties. Each enhance call builds a translator map from the
 * configuration against the context map's vocabulary. For each configured source name it finds
 * that evidence item, picks the translator registered under the item's origin, translates the
 * value and name, and sets the result with trust 50 and translation metadata. The source names
 * come from every translator in the configuration and are built once, lazily, under double-checked
 * locking, so contextConfiguration must be set before the first call.
 */
package com.jaldeza.context.engine.vocabulary.translators;

import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.api.resolution.EvidenceItem;
import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.engine.AbstractContextResolver;
import com.jaldeza.context.internal.api.ContextMetaData;
import com.jaldeza.context.internal.api.mutable.MutableContextMap;
import com.jaldeza.context.internal.api.translation.VocabularyTranslator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * An {@link com.jaldeza.context.internal.api.ContextResolver} that translates incoming evidence property names and values into a form suitable for placing into
 * the context map.
 */
public class EvidenceTranslationResolver extends AbstractContextResolver {

    private static final Logger LOG = LoggerFactory.getLogger(EvidenceTranslationResolver.class);

    private static final int EVIDENCE_TRANSLATION_RESOLVER_TRUST = 50;

    private static final String TRANSLATION_CONFIG_ENTRY_LOCATION = "resolvers.translation.translators";

    /**
     * Must match the source aspect that ConfigurableVocabularyTranslator registers under, or every
     * lookup misses.
     */
    private static final String DEFAULT_EVIDENCE_ASPECT_NAME = "default";

    @Autowired
    private ContextConfiguration contextConfiguration;

    private VocabularyTranslatorFactory vocabularyTranslatorFactory = new VocabularyTranslatorFactory();

    /**
     * Null until first built; volatile so a thread reading it without the lock sees the fully
     * built list.
     */
    private volatile List<String> evidenceNamesToTranslate = null;

    @Override
    public void enhance(MutableContextMap contextMap, Evidence evidence) throws ResolverException {

        // Rebuilt on every call, so the translators follow the vocabulary of this context map
        // rather than a cached one.
        VocabularyTranslatorMap translatorMap = vocabularyTranslatorFactory.createTranslatorMap(contextConfiguration, contextMap.getVocabulary());
        try {
            // A ResolverException for one item is logged and the rest still run.
            // A TranslationException aborts the whole pass. An
            // IllegalStateException from a strict lookup escapes enhance unchanged.
            for (String evidenceName : getEvidenceNamesToTranslate()) {
                try {
                    // A name configured under several translators appears that many times in the
                    // list, so its item is translated and set that many times.
                    translateItemAndAddToContextMap(evidenceName, contextMap, evidence, translatorMap);
                } catch (ResolverException e) {
                    LOG.error("Cannot translate evidence " + evidenceName + ". Evidence will be ignored. Please ensure that the context engine translation " +
                              "configuration refers to property name defined in the vocabulary.", e);
                }
            }
        } catch (TranslationException te) {
            throw new ResolverException(te.getMessage(), te);
        }
    }

    private void translateItemAndAddToContextMap(String evidenceName, MutableContextMap contextMap, Evidence evidence, VocabularyTranslatorMap translatorMap)
            throws TranslationException, ResolverException {
        EvidenceItem evidenceItem = evidence.get(evidenceName);
        if (evidenceItem != null) {
            VocabularyTranslator vocabularyTranslator = translatorMap.findTranslatorByName(evidenceItem.getOrigin());
            // Items whose origin has no translator in the map are skipped without logging.
            if (vocabularyTranslator != null) { // no translator is configured for this evidence origin
                // Example: evidence item "x" is looked up as default.x, the key under which the
                // configured translators were registered.
                ContextPropertyName evidencePropertyName = new GenericContextPropertyName(DEFAULT_EVIDENCE_ASPECT_NAME, evidenceName);
                // A null value is only logged; it is still passed to the translator.
                if (evidenceItem.getValue() == null) {
                    LOG.debug("Item '{}' in evidence has null value", evidenceName);
                }
                // The value is translated first, so in strict mode a missing translator fails
                // here, before the name is translated.
                Object translatedValue = vocabularyTranslator.translate(evidencePropertyName, evidenceItem.getValue());
                ContextPropertyName translatedPropertyName = vocabularyTranslator.translateName(evidencePropertyName);
                outputToContextMap(contextMap, translatedPropertyName, translatedValue, evidenceItem.getOrigin());
            }
        } else {
            LOG.debug("Could not find item '{}' in evidence", evidenceName);
        }
    }

    private void outputToContextMap(MutableContextMap contextMap, ContextPropertyName translatedPropertyName, Object translatedValue, String sourceVocabularyName)
            throws ResolverException {
        String resolverName = getClass().getSimpleName();
        String source = "server";
        // Every property written here carries trust 50, source "server", this class's simple name,
        // the "translation:vocabulary" tag and the item's origin as its vocabulary.
        ContextMetaData propertyMetaData = createMetaData(EVIDENCE_TRANSLATION_RESOLVER_TRUST, source, resolverName, "translation:vocabulary", sourceVocabularyName);
        setProperty(contextMap, translatedPropertyName, translatedValue, propertyMetaData);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Adding translated value to context map; {} = {}", translatedPropertyName.getAspectQualifiedName(), translatedValue);
        }
    }

    /**
     * Lets the configuration be set without injection. A change after the first enhance call
     * alters the translators built, but not the cached name list.
     */
    public void setContextConfiguration(ContextConfiguration contextConfiguration) {
        this.contextConfiguration = contextConfiguration;
    }

    private List<String> getEvidenceNamesToTranslate() {
        if (evidenceNamesToTranslate == null) {
            evidenceNamesToTranslate = initialiseEvidenceNamesToTranslate();
        }
        return evidenceNamesToTranslate;
    }

    /**
     * Synchronized re-check: a thread that lost the race finds the list already built and returns
     * it instead of building another.
     */
    private synchronized List<String> initialiseEvidenceNamesToTranslate() {
        if (evidenceNamesToTranslate == null) {
            evidenceNamesToTranslate = buildEvidenceItemsToTranslate();
        }
        return evidenceNamesToTranslate;
    }

    /**
     * Walks translators, then aspects, then properties, and collects every "from" value. With no
     * translators configured the list is empty and enhance does nothing.
     */
    private List<String> buildEvidenceItemsToTranslate() {
        List<String> evidenceItemsNamesToTranslate = new ArrayList<String>();
        Collection<ContextConfiguration> translatorsConfiguration = contextConfiguration.configurationsAt(TRANSLATION_CONFIG_ENTRY_LOCATION);
        for (ContextConfiguration translatorConfiguration : translatorsConfiguration) {
            for (ContextConfiguration aspectConfiguration : translatorConfiguration.configurationsAt("aspects")) {
                for (ContextConfiguration propertyConfiguration : aspectConfiguration.getConfigurations()) {
                    evidenceItemsNamesToTranslate.add(propertyConfiguration.getString("from"));
                }
            }
        }
        return evidenceItemsNamesToTranslate;
    }
}
