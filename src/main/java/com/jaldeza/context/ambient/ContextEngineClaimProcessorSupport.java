/*
 * Builds, on the first getInstance call, the shared state the claim processor works with. That
 * state is a SimpleContextEngine fed by an ordered list of resolvers, a translator that maps every
 * vocabulary property to a claim URI, and an immutable map from those claim URIs back to
 * aspect-qualified property names. Everything is drawn from one SpringBeans instance and its
 * context configuration. Package-private setters let the translator, cache map and vocabulary
 * update manager be replaced after construction; nothing in this class calls them.
 */
package com.jaldeza.context.ambient;

import com.google.common.collect.ImmutableMap;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.engine.SimpleContextEngine;
import com.jaldeza.context.engine.SpringBeans;
import com.jaldeza.context.engine.expressions.ExpressionEngine;
import com.jaldeza.context.engine.expressions.JexlContextExpressionEngine;
import com.jaldeza.context.engine.repository.ContextRepository;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;
import com.jaldeza.context.internal.api.resolution.ContextResolver;
import com.jaldeza.context.internal.api.translation.VocabularyTranslator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the context engine, translator and vocabulary state used by the claim processor.
 */
public final class ContextEngineClaimProcessorSupport {

    private static final Logger LOG = LoggerFactory.getLogger(ContextEngineClaimProcessorSupport.class);

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile ContextEngineClaimProcessorSupport singleton;
    private static final String CONFIG_CHECK_INTERVAL_ENTRY = "cartridge.vocabCheckIntervalMillis";
    private static final int DEFAULT_VOCABULARY_CHECK_INTERVAL_MILLIS = 10000;
    /**
     * Starts at the 10000 ms default and is replaced only when the configuration holds a parsable
     * integer under CONFIG_CHECK_INTERVAL_ENTRY.
     */
    private long vocabCheckIntervalMillis = DEFAULT_VOCABULARY_CHECK_INTERVAL_MILLIS;

    private SimpleContextEngine contextEngine;

    private VocabularyTranslator translator;

    private final SpringBeans beans;

    private ContextConfiguration contextConfiguration;

    /**
     * Null until initialise builds it; the getter returns whatever this holds.
     */
    private Set<String> evidenceNamesToTranslate = null;

    /**
     * Stays null until setVocabularyUpdateManager is called, so getVocabularyUpdateManager can
     * return null.
     */
    private VocabularyUpdateManager vocabularyUpdateManager = null;

    private Map<URI, String> vocabularyCacheMap;

    /**
     * Static and shared across instances: it starts as a Jexl engine and is overwritten with the
     * expression resolver's engine during initialize.
     */
    private static ExpressionEngine expressionEngine = new JexlContextExpressionEngine();

    public static ExpressionEngine getExpressionEngine() {
        return expressionEngine;
    }

    /**
     * Returns the singleton instance of this support class.
     *
     * @return the singleton instance
     * @throws ContextRepositoryException
     * @throws ResolverException
     * @throws VocabularyException
     */
    static ContextEngineClaimProcessorSupport getInstance()
            throws ContextRepositoryException, ResolverException, VocabularyException {
        // The first check avoids locking once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from constructing twice.
        if (singleton == null) {
            synchronized (ContextEngineClaimProcessorSupport.class) {
                if (singleton == null) {
                    // If the constructor throws, singleton stays null and the next call retries
                    // the whole initialisation.
                    singleton = new ContextEngineClaimProcessorSupport();
                }
            }
        }
        return singleton;
    }

    private ContextEngineClaimProcessorSupport()
            throws ContextRepositoryException, ResolverException, VocabularyException {

        long start = System.currentTimeMillis();
        LOG.info("Initialising context engine cartridge");

        beans = new SpringBeans();

        initialize();

        LOG.info("... initialised context engine cartridge in {}ms", (System.currentTimeMillis() - start));
    }

    private void initialize() throws VocabularyException, ResolverException, ContextRepositoryException {

        LOG.info("... initialising configuration");
        // Must be loaded first, since the interval, evidence names and repository location below
        // all read from it.
        contextConfiguration = beans.getContextConfiguration();

        initialiseVocabularyCheckInterval();
        initialiseEvidenceNamesToTranslate();

        LOG.info("... finding repository location");
        String repositoryLocation = contextConfiguration.getString("repository.location");
        LOG.info("... found repository location at {}", repositoryLocation);

        List<ContextResolver> contextResolvers = new ArrayList<>();

        // When the repository is unavailable, its resolver is left out and the engine runs with
        // only the other resolvers.
        if (beans.getContextRepositoryAvailabilityChecker().isAvailable()) {

            LOG.info("... initialising context repository data source");
            // The returned beans are discarded; these two lookups only make the application
            // context initialise the data source and session factory before the repository itself
            // is fetched.
            beans.getApplicationContext().getBean("contextRepositoryDataSource");
            LOG.info("... initialising context repository session factory");
            beans.getApplicationContext().getBean("contextRepositorySessionFactory");

            LOG.info("... starting context repository");
            ContextRepository contextRepository = beans.getContextRepository();
            LOG.info("... context repository URI is {}", contextRepository.getUri());
            // The repository resolver, when present, heads the list; the array handed to the
            // engine keeps this insertion order.
            contextResolvers.add(beans.getContextRepositoryResolver());
        } else {
            LOG.info("... context repository is not enabled since repository is not located at {}", repositoryLocation);
        }

        contextResolvers.add(beans.getEvidenceTranslationResolver());
        contextResolvers.add(beans.getPresetPropertyResolver());
        contextResolvers.add(beans.getUserAgentResolver());
        contextResolvers.add(beans.getDiscoverResolver());
        contextResolvers.add(beans.getExpressionResolver());

        ContextVocabulary contextVocabulary = beans.getContextVocabulary();

        contextEngine = new SimpleContextEngine(contextVocabulary, beans.getApplicationContextEventPublisher(), contextResolvers.toArray(new ContextResolver[contextResolvers.size()]));
        // The vocabulary update listener is handed the engine only after the engine exists, so it
        // cannot act on a half-built engine.
        beans.getContextVocabularyUpdateListener().setContextEngine(contextEngine);

        // Replaces the static engine for every caller of getExpressionEngine, including callers
        // that obtained the Jexl default earlier.
        expressionEngine = beans.getExpressionResolver().getExpressionEngine();

        translator = new CwdToAdfUriVocabularyTranslator(contextVocabulary);
        // The translator must already be assigned, because initializeClaimsHashMap reaches it
        // through getTranslator().
        vocabularyCacheMap = initializeClaimsHashMap(contextVocabulary);
    }

    /**
     * A null or blank value keeps the default. Surrounding spaces pass the blank check but make
     * parseInt fail, so " 5000" logs an error and leaves 10000, while "5000" sets 5000. Values
     * outside int range also fail and keep the default.
     */
    private void initialiseVocabularyCheckInterval() {
        String intervalValue = contextConfiguration.getString(CONFIG_CHECK_INTERVAL_ENTRY);
        try {
            if (intervalValue != null && intervalValue.trim().length() > 0) {
                vocabCheckIntervalMillis = Integer.parseInt(intervalValue);
            }
        } catch (NumberFormatException e) {
            LOG.error("Cartridge configuration parameter '{}' value is not a valid integer, value provided is '{}'", CONFIG_CHECK_INTERVAL_ENTRY, intervalValue);
        }

    }

    /**
     * Builds the set only on the first call and returns the same set afterwards.
     */
    private Set<String> initialiseEvidenceNamesToTranslate() {
        if (evidenceNamesToTranslate == null) {
            evidenceNamesToTranslate = buildEvidenceItemsToTranslate();
        }
        return evidenceNamesToTranslate;
    }

    /**
     * Collects the "from" value of every property configuration under the aspects of the
     * translator named "adf"; other translators and null entries are skipped.
     */
    private Set<String> buildEvidenceItemsToTranslate() {
        Set<String> evidenceItemsNamesToTranslate = new HashSet<>();

        Collection<ContextConfiguration> translatorsConfiguration = contextConfiguration.configurationsAt("resolvers.translation.translators");
        for (ContextConfiguration translatorConfiguration : translatorsConfiguration) {
            if (translatorConfiguration != null && translatorConfiguration.getName().equals("adf")) {
                for (ContextConfiguration aspectConfiguration : translatorConfiguration.configurationsAt("aspects")) {
                    if (aspectConfiguration != null) {
                        for (ContextConfiguration propertyConfiguration : aspectConfiguration.getConfigurations()) {
                            if (propertyConfiguration != null) {
                                evidenceItemsNamesToTranslate.add(propertyConfiguration.getString("from"));
                            }
                        }
                    }
                }
            }
        }
        return evidenceItemsNamesToTranslate;
    }

    /**
     * Initialises the vocabulary cache that contains Map of CWD claim URIs to aspects+property name
     *
     * @param contextVocabulary context vocabulary
     * @return Map of claim URIs to aspect property names
     */
    public Map<URI, String> initializeClaimsHashMap(ContextVocabulary contextVocabulary) {
        // The key is the translated claim URI of each aspect and property, and the value is the
        // aspect-qualified name; for example browser/model maps taf:claim:context:browser:model to
        // that property's qualified name.
        Map<URI, String> vocabMap = new HashMap<>();
        for (String aspectName : contextVocabulary.keySet()) {
            AspectDefinition aspectDefinition = contextVocabulary.get(aspectName);
            for (String propertyName  : aspectDefinition.keySet()) {
                ContextPropertyName contextPropertyName = new GenericContextPropertyName(aspectName, propertyName);

                // Uses the translator registered for this property; with
                // CwdToAdfUriVocabularyTranslator that is the taf:claim:context:aspect:property
                // name.
                ContextPropertyName translatedName = getTranslator().findPropertyTranslatorFor(contextPropertyName).translateName();
                try {
                    vocabMap.put(new URI(translatedName.getLocalPropertyName()), contextPropertyName.getAspectQualifiedName());
                } catch (URISyntaxException e) {
                    LOG.error("An error occurred during the translation of URI ", e);
                }
            }
        }
        // Guava's ImmutableMap rejects later modification and throws on null keys or values, so
        // the cache handed out is read-only.
        return ImmutableMap.copyOf(vocabMap);
    }

    public Map<URI, String> getVocabularyCacheMap() {
        return vocabularyCacheMap;
    }
    
    /**
     * @return the translator
     */
    public VocabularyTranslator getTranslator() {
        return translator;
    }

    /**
     * @return the contextEngine
     */
    public SimpleContextEngine getContextEngine() {
        return contextEngine;
    }

    /**
     * @return the vocabularyUpdateManager
     */
    public VocabularyUpdateManager getVocabularyUpdateManager() {
        return vocabularyUpdateManager;
    }

    /**
     * @return the evidenceNamesToTranslate
     */
    public Set<String> getEvidenceNamesToTranslate() {
        return evidenceNamesToTranslate;
    }

    /**
     * Package-private so code in this package can swap the translator; the cached claim map is not
     * rebuilt when this is called.
     */
    void setTranslator(VocabularyTranslator translator) {
        this.translator = translator;
    }

    /**
     * @return the Spring beans instance
     */
    public SpringBeans getBeans() {
        return beans;
    }

    /**
     * @return the vocabCheckIntervalMillis
     */
    public long getVocabCheckIntervalMillis() {
        return vocabCheckIntervalMillis;
    }

    /**
     * Replaces the cache wholesale; initializeClaimsHashMap can produce a fresh map to pass in
     * here.
     */
    void setVocabularyCacheMap(Map<URI, String> vocabularyCacheMap) {
        this.vocabularyCacheMap = vocabularyCacheMap;
    }

    void setVocabularyUpdateManager(VocabularyUpdateManager vocabularyUpdateManager) {
        this.vocabularyUpdateManager = vocabularyUpdateManager;
    }
}
