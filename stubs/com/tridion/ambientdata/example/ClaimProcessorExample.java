/*
 * Plays the ambient-data framework's part (not served by any registry) for the context engine cartridge,
 * the way AmbientDataServletFilter does in a web application: loads the claim processor that
 * ContextEngineClaimProcessorConfigProvider's definition names, then for each user agent given (or two
 * samples) builds a claim store with the request headers, runs the processor and prints the claims.
 */
package com.tridion.ambientdata.example;

import com.jaldeza.context.ambient.ContextEngineClaimProcessorConfigProvider;
import com.tridion.ambientdata.AmbientDataContext;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.ambientdata.processing.AbstractClaimProcessor;
import com.tridion.ambientdata.processing.ClaimProcessorDefinition;
import com.tridion.ambientdata.web.WebClaims;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs one processor instance for every user agent, making each fresh claim store the thread's
 * current store only while onRequestStart runs and clearing it in a finally block even on failure;
 * the claims are then printed sorted by URI string, leaving out the request headers claim.
 */
public final class ClaimProcessorExample {

    private static final String[] SAMPLE_USER_AGENTS = {
        "Mozilla/5.0 (iPhone; CPU iPhone OS 12_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/12.0 Mobile/15E148 Safari/604.1",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.102 Safari/537.36"
    };

    private ClaimProcessorExample() {
    }

    public static void main(String[] args) throws Exception {
        ClaimProcessorDefinition definition = new ContextEngineClaimProcessorConfigProvider()
                .getClaimProcessorDefinition(URI.create("taf:claimprocessor:context"));
        System.out.println("Claim processor " + definition.getProcessorClass().getName() + ": "
                + definition.getRequestStartSpec().getInputClaims().size() + " input claims "
                + definition.getRequestStartSpec().getInputClaims() + ", "
                + definition.getRequestStartSpec().getOutputClaims().size() + " output claims");
        AbstractClaimProcessor processor = definition.createProcessor();

        for (String userAgent : args.length > 0 ? args : SAMPLE_USER_AGENTS) {
            ClaimStore claimStore = new ClaimStore();
            claimStore.put(WebClaims.REQUEST_HEADERS,
                    Collections.singletonMap("user-agent", new String[] {userAgent}));
            AmbientDataContext.setCurrentClaimStore(claimStore);
            try {
                processor.onRequestStart(claimStore);
            } finally {
                AmbientDataContext.setCurrentClaimStore(null);
            }
            System.out.println();
            System.out.println("User agent: " + userAgent);
            Map<String, Object> claims = new TreeMap<>();
            for (Map.Entry<URI, Object> claim : claimStore.getAll().entrySet()) {
                claims.put(claim.getKey().toString(), claim.getValue());
            }
            for (Map.Entry<String, Object> claim : claims.entrySet()) {
                if (!claim.getKey().equals(WebClaims.REQUEST_HEADERS.toString())) {
                    System.out.println("  " + claim.getKey() + " = " + claim.getValue());
                }
            }
        }
    }
}
