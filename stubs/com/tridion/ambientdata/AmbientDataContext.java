/*
 * Stand-in for com.tridion.ambientdata.AmbientDataContext of the ambient-data framework (not served by any
 * registry), written from this project's callers (AdfContextBroker, ContextEngineClaimProcessor): the claim
 * store of the request the current thread handles, and the host's configuration. The host (the servlet
 * filter or the example in this stand-in) sets both.
 */
package com.tridion.ambientdata;

import com.tridion.ambientdata.claimstore.ClaimStore;

public final class AmbientDataContext {

    private static final ThreadLocal<ClaimStore> CURRENT_CLAIM_STORE = new ThreadLocal<>();

    private static volatile AmbientDataConfig ambientDataConfig;

    private AmbientDataContext() {
    }

    /**
     * @return the current thread's claim store, or null outside a request
     */
    public static ClaimStore getCurrentClaimStore() {
        return CURRENT_CLAIM_STORE.get();
    }

    /**
     * Makes the claim store current for this thread; null clears it.
     */
    public static void setCurrentClaimStore(ClaimStore claimStore) {
        if (claimStore == null) {
            CURRENT_CLAIM_STORE.remove();
        } else {
            CURRENT_CLAIM_STORE.set(claimStore);
        }
    }

    /**
     * @return the host's configuration, or null when no host set one
     */
    public static AmbientDataConfig getAmbientDataConfig() {
        return ambientDataConfig;
    }

    public static void setAmbientDataConfig(AmbientDataConfig config) {
        ambientDataConfig = config;
    }
}
