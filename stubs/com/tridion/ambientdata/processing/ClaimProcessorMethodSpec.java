/*
 * Stand-in for com.tridion.ambientdata.processing.ClaimProcessorMethodSpec of the ambient-data framework
 * (not served by any registry), written from this project's caller (ContextEngineClaimProcessorConfigProvider):
 * the claims one processing step of a claim processor reads (input) and writes (output).
 */
package com.tridion.ambientdata.processing;

import java.util.Collections;
import java.util.Set;

public class ClaimProcessorMethodSpec {

    /** a step that reads and writes no claims */
    public static final ClaimProcessorMethodSpec EMPTY = new ClaimProcessorMethodSpec(
            Collections.<ClaimDefinition>emptySet(), Collections.<ClaimDefinition>emptySet());

    private final Set<ClaimDefinition> inputClaims;
    private final Set<ClaimDefinition> outputClaims;

    public ClaimProcessorMethodSpec(Set<ClaimDefinition> inputClaims, Set<ClaimDefinition> outputClaims) {
        this.inputClaims = inputClaims;
        this.outputClaims = outputClaims;
    }

    public Set<ClaimDefinition> getInputClaims() {
        return inputClaims;
    }

    public Set<ClaimDefinition> getOutputClaims() {
        return outputClaims;
    }
}
