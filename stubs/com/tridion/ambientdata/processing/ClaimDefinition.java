/*
 * Stand-in for com.tridion.ambientdata.processing.ClaimDefinition of the ambient-data framework (not served
 * by any registry), written from this project's caller (ContextEngineClaimProcessorConfigProvider): a claim
 * a claim processor reads or writes. Definitions are kept in sets, one per claim URI.
 */
package com.tridion.ambientdata.processing;

import java.net.URI;

public class ClaimDefinition {

    private final URI uri;
    private final ClaimValueScope scope;
    private final String description;

    /**
     * @param uri the claim URI
     * @param scope how long the claim lives
     * @param value passed as null by the project; not kept by this stand-in
     * @param description a description of the claim
     */
    public ClaimDefinition(URI uri, ClaimValueScope scope, Object value, String description) {
        this.uri = uri;
        this.scope = scope;
        this.description = description;
    }

    public URI getUri() {
        return uri;
    }

    public ClaimValueScope getScope() {
        return scope;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ClaimDefinition && uri.equals(((ClaimDefinition) other).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri + " (" + scope + ")" + (description == null || description.isEmpty() ? "" : " " + description);
    }
}
