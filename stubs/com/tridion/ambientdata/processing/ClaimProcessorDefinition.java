/*
 * Stand-in for com.tridion.ambientdata.processing.ClaimProcessorDefinition of the ambient-data framework
 * (not served by any registry), written from this project's caller (ContextEngineClaimProcessorConfigProvider):
 * what the host needs to load a claim processor, namely its class and the claims of its steps. The first
 * step is the request start (AbstractClaimProcessor.onRequestStart), the only one this stand-in runs; the
 * other two are kept as given.
 */
package com.tridion.ambientdata.processing;

import java.net.URI;

public class ClaimProcessorDefinition {

    private final URI uri;
    private final ClaimProcessorMethodSpec requestStartSpec;
    private final ClaimProcessorMethodSpec secondSpec;
    private final ClaimProcessorMethodSpec thirdSpec;
    private final Class<?> processorClass;
    private final String description;

    public ClaimProcessorDefinition(URI uri, ClaimProcessorMethodSpec requestStartSpec,
            ClaimProcessorMethodSpec secondSpec, ClaimProcessorMethodSpec thirdSpec,
            Class<?> processorClass, String description) {
        this.uri = uri;
        this.requestStartSpec = requestStartSpec;
        this.secondSpec = secondSpec;
        this.thirdSpec = thirdSpec;
        this.processorClass = processorClass;
        this.description = description;
    }

    public URI getUri() {
        return uri;
    }

    public ClaimProcessorMethodSpec getRequestStartSpec() {
        return requestStartSpec;
    }

    public Class<?> getProcessorClass() {
        return processorClass;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Instantiates the processor class through its public no-argument constructor.
     */
    public AbstractClaimProcessor createProcessor() throws ReflectiveOperationException {
        return (AbstractClaimProcessor) processorClass.getConstructor().newInstance();
    }
}
