package com.jaldeza.context.engine.report;

import com.jaldeza.context.api.engine.ContextEngine;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.resolution.Evidence;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of the batch evidence processors: Provides a resolve method to process each Evidence from the Source in turn.
 *
 * @param <T> acts a generic bound to ensure that the return value of each of the builder functions can be correctly overridden to return the expected class type, and not this class,
 *            by casting
 */
public abstract class AbstractBatchEvidenceProcessor<T extends AbstractBatchEvidenceProcessor<T>> implements BatchEvidenceProcessor<T> {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractBatchEvidenceProcessor.class);
    /**
     * Optional next processor in the chain; null ends the chain.
     */
    private BatchEvidenceProcessor<?> postProcessor;
    private ContextEngine engine;

    /**
     * Forms a Builder pattern. Needed to provide a class of the correct type for the builder methods.
     * Override this method to return <code>this</code> from each of your classes.
     *
     * @return <code>this</code> cast to the correct return class (T)
     */
    protected abstract T getThis();

    /**
     * This processor's hook runs before the post processor's. The whole chain is notified, because
     * each post processor of this base class runs its own publish step.
     */
    private void publishBeforeAnyResolutionEvent() throws ResolverException {
        beforeAnyResolution();
        if (postProcessor instanceof AbstractBatchEvidenceProcessor) {
            ((AbstractBatchEvidenceProcessor<?>) postProcessor).publishBeforeAnyResolutionEvent();
        } else if (postProcessor != null) {
            postProcessor.beforeAnyResolution();
        }
    }

    @Override
    public void beforeAnyResolution() throws ResolverException {
        // empty implementation, so this function does not need to be
        // implemented by implementation subclasses
    }

    @Override
    public void resolve(EvidenceSource source) throws ResolverException {
        // The hooks run exactly once per resolve call, even when the source is empty.
        publishBeforeAnyResolutionEvent();

        LOG.debug("Resolving form evidence source {}", source);

        for(Evidence evidence : source) {

            // Create our Resolution object
            Resolution resolution = createResolution(evidence);

            // Do the additional processing
            if (handleResolution(resolution)) {
                // A resolution moves down the chain only when handleResolution returns true.
                // Returning false filters it out.
                forwardToPostProcessor(resolution);
            }
        }
    }

    protected ContextEngine getEngine() {
        return engine;
    }

    /**
     * withEngine must be called first, since getEngine returns null until then. This makes one
     * engine call per evidence.
     */
    protected Resolution createResolution(Evidence evidence) throws ResolverException {
        return new Resolution(evidence, getEngine().resolve(evidence));
    }

    public void forwardToPostProcessor(Resolution resolution) throws ResolverException {
        if (postProcessor != null) {
            // Calls handleResolution directly. The post processor's own post processor sees the
            // resolution when that handler returns true.
            if (postProcessor.handleResolution(resolution) && postProcessor instanceof AbstractBatchEvidenceProcessor) {
                ((AbstractBatchEvidenceProcessor<?>) postProcessor).forwardToPostProcessor(resolution);
            }
        }
    }

    /**
     * Sets the post processor (allows chaining of processors)
     *
     * @param postProcessorToSet the next processor to process the resolution from this processor, i.e. the post processor
     * @return itself
     */
    @Override
    public T withPostProcessor(BatchEvidenceProcessor<?> postProcessorToSet) {
        postProcessor = postProcessorToSet;
        return getThis();
    }

    /**
     * Sets the engine
     *
     * @param engineToSet Set the engine to use for resolution
     * @return itself
     */
    @Override
    public T withEngine(ContextEngine engineToSet) {
        engine = engineToSet;
        return getThis();
    }


    @Override
    public void close() throws IOException {
    	// default is to do nothing
    }
}
