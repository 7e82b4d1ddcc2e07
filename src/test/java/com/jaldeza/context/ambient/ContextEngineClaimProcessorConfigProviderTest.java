/*
 * Checks the claim processor definition made for a URI. It keeps that URI and names
 * ContextEngineClaimProcessor, reads two input claims, one of them the browser screen width, and
 * writes one request-scoped output claim per property definition in the broker's vocabulary.
 */
package com.jaldeza.context.ambient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaldeza.context.api.ContextualDelivery;
import com.tridion.ambientdata.processing.ClaimDefinition;
import com.tridion.ambientdata.processing.ClaimProcessorDefinition;
import com.tridion.ambientdata.processing.ClaimValueScope;

import java.net.URI;
import java.util.Set;

import org.junit.Test;

public class ContextEngineClaimProcessorConfigProviderTest {

    @Test
    public void definitionNamesTheProcessorWithItsInputAndOutputClaims() throws Exception {
        URI uri = URI.create("taf:claimprocessor:context");
        ClaimProcessorDefinition definition = new ContextEngineClaimProcessorConfigProvider().getClaimProcessorDefinition(uri);

        assertEquals(uri, definition.getUri());
        assertEquals(ContextEngineClaimProcessor.class, definition.getProcessorClass());
        Set<ClaimDefinition> in = definition.getRequestStartSpec().getInputClaims();
        // The set itself is the failure message, so a failing run shows which input claims were
        // there.
        assertTrue(in.toString(), in.contains(claim("taf:claim:browser:screenWidth")));
        assertEquals(2, in.size());
        Set<ClaimDefinition> out = definition.getRequestStartSpec().getOutputClaims();
        assertTrue(out.contains(claim("taf:claim:context:device:mobile")));
        // The expected count comes from the live vocabulary, so adding a property definition does
        // not break this test.
        assertEquals(ContextualDelivery.getBroker().getVocabulary().getPropertyDefinitions().size(), out.size());
        // Only the first output claim's scope is checked.
        assertEquals(ClaimValueScope.REQUEST, out.iterator().next().getScope());
    }

    private static ClaimDefinition claim(String uri) {
        return new ClaimDefinition(URI.create(uri), ClaimValueScope.REQUEST, null, "");
    }
}
