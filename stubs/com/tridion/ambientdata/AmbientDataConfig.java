/*
 * Stand-in for com.tridion.ambientdata.AmbientDataConfig of the ambient-data framework (not served by any
 * registry), written from this project's caller (ContextEngineClaimProcessor logs a claim's scope): the
 * host's view of the claims that the loaded claim processor declares.
 */
package com.tridion.ambientdata;

import com.tridion.ambientdata.processing.ClaimDefinition;
import com.tridion.ambientdata.processing.ClaimValueScope;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AmbientDataConfig {

    private final Map<URI, ClaimValueScope> claimScopes = new HashMap<>();

    /**
     * @param claimDefinitions the claims a claim processor declares
     */
    public AmbientDataConfig(Set<ClaimDefinition> claimDefinitions) {
        for (ClaimDefinition claimDefinition : claimDefinitions) {
            claimScopes.put(claimDefinition.getUri(), claimDefinition.getScope());
        }
    }

    /**
     * @return the scope the claim is declared with, or null for a claim not declared
     */
    public ClaimValueScope getConfiguredClaimScope(URI claimUri) {
        return claimScopes.get(claimUri);
    }
}
