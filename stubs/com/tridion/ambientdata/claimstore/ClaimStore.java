/*
 * Stand-in for com.tridion.ambientdata.claimstore.ClaimStore of the ambient-data framework (not served by
 * any registry), written from this project's callers (the claim processor, ClaimStoreMapAdapter,
 * VocabularyUpdateManager, ClaimStoreExpressionEngine, AdfContextBroker): the claims of one request, each
 * a value under a claim URI.
 */
package com.tridion.ambientdata.claimstore;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ClaimStore {

    private final Map<URI, Object> claims = new LinkedHashMap<>();

    public synchronized Object get(URI claimUri) {
        return claims.get(claimUri);
    }

    public synchronized void put(URI claimUri, Object value) {
        claims.put(claimUri, value);
    }

    public synchronized boolean contains(URI claimUri) {
        return claims.containsKey(claimUri);
    }

    /**
     * @return a read-only copy of all claims, so that callers may put claims while they go through it
     */
    public synchronized Map<URI, Object> getAll() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(claims));
    }
}
