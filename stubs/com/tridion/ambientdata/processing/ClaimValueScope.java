/*
 * Stand-in for com.tridion.ambientdata.processing.ClaimValueScope of the ambient-data framework (not served
 * by any registry), written from this project's caller (ContextEngineClaimProcessorConfigProvider): how
 * long a declared claim lives. Only the scope the project uses.
 */
package com.tridion.ambientdata.processing;

public enum ClaimValueScope {
    /** the claim lives as long as one request */
    REQUEST
}
