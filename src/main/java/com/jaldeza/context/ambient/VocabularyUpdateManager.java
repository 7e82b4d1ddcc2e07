package com.jaldeza.context.ambient;

import com.tridion.ambientdata.claimstore.ClaimStore;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages updates to the vocabulary map.
 *
 * An update will be triggered by a new or updated vocabulary in the claimstore
 */
public class VocabularyUpdateManager {

    private static final Logger LOG = LoggerFactory.getLogger(VocabularyUpdateManager.class);

    /**
     * Used as a try-lock: a caller that finds an update running skips it rather than waiting.
     */
    private volatile AtomicBoolean vocabularyUpdateInProgress = new AtomicBoolean(false);

    /**
     * Keyed by vocabulary URI string. Only discoverVocabularies adds entries.
     */
    private Map<String, VocabularyState> discoveredVocabularies = new HashMap<>();

    private long vocabularyCheckInterval = 0L;

    private long vocabulariesLastChecked;

    private VocabularyUpdateProcessor vocabularyUpdateProcessor;

    private static final String CLAIM_VOCABULARY_URI_SUFFIX = ":vocabulary";
    private static final String CLAIM_LAST_MODIFIED_KEY = "lastModified";
    private static final String CLAIM_VOCABULARY_XML_KEY = "vocabulary";

    /**
     * Constructor to create manager
     * @param claimStore Context Engine cartridge claim store
     * @param checkInterval time in milliseconds between checks
     * @param vocabularyUpdateProcessor vocabulary update processor
     */
    public VocabularyUpdateManager(ClaimStore claimStore, long checkInterval, VocabularyUpdateProcessor vocabularyUpdateProcessor) {

        vocabularyCheckInterval = checkInterval;
        this.vocabularyUpdateProcessor = vocabularyUpdateProcessor;

        // Discovery and a first update pass both run during construction. Because
        // vocabulariesLastChecked starts at 0, that first check is always due.
        initialiseVocabularies(claimStore);
    }

    private void initialiseVocabularies(ClaimStore claimStore) {
        discoverVocabularies(claimStore, discoveredVocabularies);
        processVocabularyUpdates(claimStore);
    }

    /**
     * Discover any new vocabularies in the claim store
     * @param claimStore Context Engine cartridge claim store
     * @param currentVocabularies Current state of vocabularies in the cartridge
     */
    protected void discoverVocabularies(ClaimStore claimStore, Map<String, VocabularyState> currentVocabularies) {
        Map<URI, Object > allClaims = claimStore.getAll();
        for (Map.Entry<URI, Object> claimEntry : allClaims.entrySet()) {
            String vocabUri = claimEntry.getKey().toString();

            if (currentVocabularies.get(vocabUri) == null) {
                ClaimStoreVocabularyEntry vocabularyEntry = createEntryForClaimObject(vocabUri, claimEntry.getValue());
                if (vocabularyEntry != null ) {
                    VocabularyState vocabularyState = createVocabularyStateFromClaim(vocabularyEntry);
                    // Any stored lastModified above 0 is newer than this, so the next update pass
                    // loads the vocabulary.
                    vocabularyState.setLastModifiedDate(0L);             // ensure that vocabulary is marked as updated
                    currentVocabularies.put(vocabularyState.getVocabularyUri(), vocabularyState);
                }
            }
        }
    }

    /**
     * Check for new or updated vocabularies and update cartridge vocabulary state
     * @param claimStore Context Engine cartridge claim store
     */
    public void processVocabularyUpdates(ClaimStore claimStore) {

        // New vocabulary URIs are discovered first, so they are loaded in the same pass.
        if (isVocabularyUpdateCheckDue()) {
            if (!vocabularyUpdateInProgress.getAndSet(true)) {          // prevent concurrent update
                try {
                    discoverVocabularies(claimStore, discoveredVocabularies);
                    updateChangedVocabularies(claimStore, vocabularyUpdateProcessor);

                    // This is recorded only after a pass completes. If the pass throws, the next
                    // call checks again straight away.
                    vocabulariesLastChecked = getMillisecondsSinceEpoch();
                } finally {
                    vocabularyUpdateInProgress.set(false);
                }
            }
        }
    }

    /**
     * Synchronized because discovered states are read and updated here.
     */
    private synchronized void updateChangedVocabularies(ClaimStore claimStore, VocabularyUpdateProcessor processor) {
        for (Map.Entry<String, VocabularyState> discoveredVocabularyEntry : discoveredVocabularies.entrySet()) {
            VocabularyState vocabularyState = discoveredVocabularyEntry.getValue();
            ClaimStoreVocabularyEntry claimStoreVocabularyEntry = getClaimVocabularyEntry(claimStore, vocabularyState.getVocabularyUri());

            // check if vocabulary in claim store is more recent than current definition
            if (claimStoreVocabularyEntry != null &&
                    claimStoreVocabularyEntry.getLastModified() > vocabularyState.getLastModifiedDate()) {
                // A vocabulary is reloaded only when the stored lastModified is strictly greater,
                // so an equal timestamp does not reload it.
                updateVocabulary(claimStoreVocabularyEntry, vocabularyState, processor);
            }
        }
    }

    private void updateVocabulary(ClaimStoreVocabularyEntry claimVocabulary, VocabularyState currentVocabulary, VocabularyUpdateProcessor processor) {

        // The processor runs before the timestamp advances. If it throws, the state keeps its old
        // date and the next pass retries.
        processor.updateVocabulary(claimVocabulary.getVocabularyUri(), claimVocabulary.getVocabularyXml());

        currentVocabulary.setLastModifiedDate(claimVocabulary.getLastModified());
    }

    private VocabularyState createVocabularyStateFromClaim(ClaimStoreVocabularyEntry vocabularyEntry) {
        VocabularyState vocabularyState = new VocabularyState();
        vocabularyState.setVocabularyUri(vocabularyEntry.getVocabularyUri());
        vocabularyState.setLastModifiedDate(vocabularyEntry.getLastModified());
        return vocabularyState;
    }

    /**
     * Retrieve a vocabulary entry from the claim store
     * @param claimStore Context Engine cartridge claim store
     * @param vocabularyUri The URI of the vocabulary
     * @return a claim store vocabulary entry object
     */
    private ClaimStoreVocabularyEntry getClaimVocabularyEntry(ClaimStore claimStore, String vocabularyUri) {
        // Returns null when the claim is absent or not a valid vocabulary. Both cases leave the
        // current state unchanged.
        Object claimStoreObject = claimStore.get(createUriFromString(vocabularyUri));
        if (claimStoreObject != null) {
            return createEntryForClaimObject(vocabularyUri, claimStoreObject);
        }
        return null;
    }

    /**
     * Create a claim store vocabulary entry object for the supplied vocabulary URI
     * @param claimUri Vocabulary URI
     * @param claimObject Vocabulary in object form taken directly from the claim store
     * @return a dedicated claim store vocabulary entry object
     */
    private ClaimStoreVocabularyEntry createEntryForClaimObject(String claimUri, Object claimObject) {
        ClaimStoreVocabularyEntry vocabularyEntry = null;
        // URIs ending in ":vocabulary" (matched case-insensitively) are considered. Any other URI
        // returns null without logging.
        if (claimUri.toLowerCase().endsWith(CLAIM_VOCABULARY_URI_SUFFIX)) {
            if (claimObject instanceof Map) {
                Map claimStoreEntryMap = (Map) claimObject;
                // A valid entry needs both keys, a String or null vocabulary, and a non-null Long
                // lastModified. A failure is logged at INFO and yields null.
                if (!claimStoreEntryMap.containsKey(CLAIM_LAST_MODIFIED_KEY)) {
                    LOG.info("Invalid vocabulary in claimStore uri '{}' as key '{}' not present in map", claimUri, CLAIM_LAST_MODIFIED_KEY);
                } else if (!claimStoreEntryMap.containsKey(CLAIM_VOCABULARY_XML_KEY)) {
                    LOG.info("Invalid vocabulary in claimStore uri '{}' as key '{}' not present in map", claimUri, CLAIM_VOCABULARY_XML_KEY);
                } else if (!isAString(claimStoreEntryMap.get(CLAIM_VOCABULARY_XML_KEY))) {
                    LOG.info("Invalid vocabulary in claimStore uri '{}' as key '{}' does not contain a String value, found object of class '{}'",
                            claimUri, CLAIM_VOCABULARY_XML_KEY, claimStoreEntryMap.get(CLAIM_VOCABULARY_XML_KEY).getClass().getSimpleName());
                } else if (claimStoreEntryMap.get(CLAIM_LAST_MODIFIED_KEY) == null) {
                    LOG.info("Invalid vocabulary in claimStore uri '{}' as key '{}' has a null value", claimUri, CLAIM_LAST_MODIFIED_KEY);
                } else if (!isALong(claimStoreEntryMap.get(CLAIM_LAST_MODIFIED_KEY))) {
                    LOG.info("Invalid vocabulary in claimStore uri '{}' as key '{}' does not contain a Long value, found object of class '{}'",
                            claimUri, CLAIM_LAST_MODIFIED_KEY, claimStoreEntryMap.get(CLAIM_LAST_MODIFIED_KEY).getClass().getSimpleName());
                } else {
                    try {
                        vocabularyEntry = new ClaimStoreVocabularyEntry();
                        vocabularyEntry.setLastModified((Long) claimStoreEntryMap.get(CLAIM_LAST_MODIFIED_KEY));
                        vocabularyEntry.setVocabularyUri(claimUri);
                        vocabularyEntry.setVocabularyXml((String) claimStoreEntryMap.get(CLAIM_VOCABULARY_XML_KEY));
                    } catch (RuntimeException e) {
                        LOG.info("Invalid vocabulary in claimStore uri '{}', caught exception '{}'",
                                claimUri, (e.getClass().getSimpleName() + ":" + e.getMessage()));
                        LOG.trace("Exception stack for \"Invalid vocabulary\" INFO", e);
                        vocabularyEntry = null;
                    }
                }
            } else {
                LOG.info("Invalid vocabulary in claimStore uri '{}' as it does not contain a Map, it contains an object of class '{}'", claimUri, claimObject.getClass().getSimpleName());
            }
        }
        return vocabularyEntry;
    }

    /**
     * Check whether object contains a String object
     * @param claimValue object to check
     * @return true if object is a String or null; otherwise false
     */
    private boolean isAString(Object claimValue) {
        // Null counts as a String here, so a vocabulary entry with a null XML value is accepted.
        return claimValue == null || claimValue instanceof String;
    }

    /**
     * Returns whether the supplied object is a Long object
     * @param claimValue object to check
     * @return true if object is a Long; otherwise false
     */
    private boolean isALong(Object claimValue) {
        return claimValue instanceof Long;
    }

    /**
     * Returns whether the cartridge should check for updated vocabularies
     * depending on time elapsed since last check
     * @return true if cartridge should check for updated vocabularies; otherwise false
     */
    private boolean isVocabularyUpdateCheckDue() {
        // For example, with an interval of 10000 and a last check at 50000, the next check becomes
        // due at 60000.
        long nextVocabUpdateDue = vocabulariesLastChecked + vocabularyCheckInterval;
        return nextVocabUpdateDue <= getMillisecondsSinceEpoch();
    }

    /** Gets the number of milliseconds since 1970/1/1
     */
    private long getMillisecondsSinceEpoch() {
        return Calendar.getInstance().getTimeInMillis();
    }

    private URI createUriFromString(String uri) {
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            // The checked URISyntaxException is rethrown unchecked.
            throw new RuntimeException("Cannot create URI for '" + uri + "', error = " + e.getClass().getSimpleName() + ":" + e.getCause(), e);
        }
    }

    /**
     * Holds the validated contents of one vocabulary claim.
     */
    public static class ClaimStoreVocabularyEntry {

        private String vocabularyUri;
        private long lastModified;
        private String vocabularyXml;

        public String getVocabularyUri() {
            return vocabularyUri;
        }

        public void setVocabularyUri(String vocabularyUri) {
            this.vocabularyUri = vocabularyUri;
        }

        public String getVocabularyXml() {
            return vocabularyXml;
        }

        public void setVocabularyXml(String vocabularyXml) {
            this.vocabularyXml = vocabularyXml;
        }

        public long getLastModified() {
            return lastModified;
        }

        public void setLastModified(long lastModified) {
            this.lastModified = lastModified;
        }
    }

    /**
     * Holds the last applied lastModified for each tracked vocabulary URI.
     */
    public static class VocabularyState {

        private String vocabularyUri;
        private long lastModifiedDate;

        public String getVocabularyUri() {
            return vocabularyUri;
        }

        public void setVocabularyUri(String vocabularyUri) {
            this.vocabularyUri = vocabularyUri;
        }

        public long getLastModifiedDate() {
            return lastModifiedDate;
        }

        public void setLastModifiedDate(long lastModifiedDate) {
            this.lastModifiedDate = lastModifiedDate;
        }

    }

    protected Map<String, VocabularyState> getDiscoveredVocabularies() {
        return discoveredVocabularies;
    }

}
