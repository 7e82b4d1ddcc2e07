/*
 * Declares the hooks of a batch evidence processor: setup before resolving, resolving a source,
 * handling each resolution, fluent configuration and closing.
 */
package com.jaldeza.context.engine.report;

import com.jaldeza.context.api.engine.ContextEngine;
import com.jaldeza.context.api.exception.ResolverException;

import java.io.IOException;

/**
 * The self-referential type parameter lets withPostProcessor and withEngine return the
 * implementing class for chaining.
 */
public interface BatchEvidenceProcessor<T extends BatchEvidenceProcessor> {
    void beforeAnyResolution() throws ResolverException;

    void resolve(EvidenceSource source) throws ResolverException;

    boolean handleResolution(Resolution resolution) throws ResolverException;

    T withPostProcessor(BatchEvidenceProcessor<?> postProcessor);

    T withEngine(ContextEngine engine);

    void close() throws IOException;
}
