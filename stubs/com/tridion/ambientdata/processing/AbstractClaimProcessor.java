/*
 * Stand-in for com.tridion.ambientdata.processing.AbstractClaimProcessor of the ambient-data framework (not
 * served by any registry), written from this project's subclass (ContextEngineClaimProcessor): the base of a
 * claim processor, which the host calls at the start of each request with the request's claim store.
 */
package com.tridion.ambientdata.processing;

import com.tridion.ambientdata.AmbientDataException;
import com.tridion.ambientdata.claimstore.ClaimStore;

import java.net.URI;
import java.util.Map;

public abstract class AbstractClaimProcessor {

    /**
     * Called by the host at the start of each request; does nothing unless overridden.
     */
    public void onRequestStart(ClaimStore claimStore) throws AmbientDataException {
    }

    /**
     * @return the claim's value as a map, or null when the claim is absent or not a map
     */
    @SuppressWarnings("unchecked")
    protected <K, V> Map<K, V> getMapFromClaimStore(ClaimStore claimStore, URI claimUri) {
        Object value = claimStore.get(claimUri);
        return value instanceof Map ? (Map<K, V>) value : null;
    }
}
