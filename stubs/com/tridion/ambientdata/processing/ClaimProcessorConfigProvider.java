/*
 * Stand-in for com.tridion.ambientdata.processing.ClaimProcessorConfigProvider of the ambient-data framework
 * (not served by any registry), written from this project's implementation
 * (ContextEngineClaimProcessorConfigProvider): gives the host the definition of a claim processor.
 */
package com.tridion.ambientdata.processing;

import com.tridion.ambientdata.AmbientDataException;

import java.net.URI;

public interface ClaimProcessorConfigProvider {

    ClaimProcessorDefinition getClaimProcessorDefinition(URI claimProcessorUri) throws AmbientDataException;
}
