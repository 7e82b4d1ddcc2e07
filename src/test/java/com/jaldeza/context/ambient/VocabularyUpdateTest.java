/*
 * Checks VocabularyUpdateManager on claims whose URI ends in ":vocabulary". Constructing the
 * manager already loads the vocabulary claims in the store. A later processVocabularyUpdates
 * reloads a claim only when its lastModified is greater than before, and it also finds vocabulary
 * claims under URIs it has not seen. Results are read from the engine held by the
 * ContextEngineClaimProcessorSupport instance.
 */
package com.jaldeza.context.ambient;

import static com.jaldeza.context.ambient.ContextEngineClaimProcessorTest.DESKTOP;
import static com.jaldeza.context.ambient.ContextEngineClaimProcessorTest.claim;
import static com.jaldeza.context.ambient.ContextEngineClaimProcessorTest.requestWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tridion.ambientdata.claimstore.ClaimStore;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Vocabularies in claims ending ":vocabulary": loaded when first seen and when lastModified grows.
 */
public class VocabularyUpdateTest {

    private static final URI VOCABULARY_CLAIM = URI.create("taf:claim:test:vocabulary");

    /**
     * Builds a vocabulary claim: a lastModified number and context-knowledge XML with one aspect
     * holding a single boolean property named flag.
     */
    private static Map<String, Object> vocabulary(long lastModified, String aspect) {
        Map<String, Object> claim = new HashMap<>();
        claim.put("lastModified", lastModified);
        claim.put("vocabulary", "<context-knowledge><vocabulary><aspect name=\"" + aspect + "\">"
                + "<property name=\"flag\" type=\"boolean\"/></aspect></vocabulary></context-knowledge>");
        return claim;
    }

    private static boolean engineKnows(String aspect) throws Exception {
        // A null aspect definition means the engine does not know that aspect.
        return ContextEngineClaimProcessorSupport.getInstance().getContextEngine().getVocabulary().get(aspect) != null;
    }

    @Test
    public void newerVocabularyClaimUpdatesTheVocabulary() throws Exception {
        ContextEngineClaimProcessor processor = new ContextEngineClaimProcessor();
        ClaimStore claimStore = requestWith(DESKTOP);
        claimStore.put(VOCABULARY_CLAIM, vocabulary(1L, "extraOne"));
        // The assertion right after shows that construction loads the vocabulary claim already in
        // the store.
        VocabularyUpdateManager manager = new VocabularyUpdateManager(claimStore, 0, processor);
        assertTrue(engineKnows("extraOne"));

        // the new aspect's claims are written, and a preset claim of it is evidence
        claimStore.put(URI.create("taf:claim:context:extraOne:flag"), true);
        processor.onRequestStart(claimStore);
        assertEquals(true, claim(claimStore, "extraOne:flag"));

        // Same lastModified as before, so the changed content is ignored and extraTwo stays
        // unknown.
        claimStore.put(VOCABULARY_CLAIM, vocabulary(1L, "extraTwo"));
        manager.processVocabularyUpdates(claimStore);
        assertFalse(engineKnows("extraTwo"));
        // lastModified grows from 1 to 2, which triggers the reload.
        claimStore.put(VOCABULARY_CLAIM, vocabulary(2L, "extraTwo"));
        manager.processVocabularyUpdates(claimStore);
        assertTrue(engineKnows("extraTwo"));

        // a vocabulary claim that appears later is discovered and loaded
        claimStore.put(URI.create("taf:claim:other:vocabulary"), vocabulary(1L, "extraThree"));
        manager.processVocabularyUpdates(claimStore);
        assertTrue(engineKnows("extraThree"));
    }
}
