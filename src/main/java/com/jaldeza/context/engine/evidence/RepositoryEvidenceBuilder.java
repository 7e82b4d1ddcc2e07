/*
 * Evidence builder that rewrites stored evidence items through repository functions and reports
 * changed values as messages to a processor. withPublisher should set the processor before
 * transform runs, since transform sends its change messages straight to it.
 */
package com.jaldeza.context.engine.evidence;

import com.jaldeza.context.api.resolution.EvidenceBuilder;
import com.jaldeza.context.api.resolution.EvidenceItem;
import com.jaldeza.context.engine.repository.domain.functions.EvidenceFunction;
import com.jaldeza.context.internal.api.mutable.ContextMapMessageProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryEvidenceBuilder extends EvidenceBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(EvidenceBuilder.class);

    private ContextMapMessageProcessor contextMapMessageProcessor;


    /**
     * Returns the builder itself so this call can be chained with transform and the inherited with
     * methods.
     */
    public EvidenceBuilder withPublisher(ContextMapMessageProcessor contextMapMessageProcessorToSet) {
        this.contextMapMessageProcessor = contextMapMessageProcessorToSet;
        return this;
    }

    /**
     * A key with no item is left as it is. The function receives the item's string form.
     */
    public EvidenceBuilder transform(String key, EvidenceFunction function) {
        EvidenceItem original = get(key);
        if (original == null) {
            return this;
        }
        final String originalAsString = original.getValueAsString();
        LOG.debug("Filtering evidence with {}", function.getLabel());
        String result = function.apply(originalAsString);
        // The function always runs, but nothing is written when the item has no raw value or its
        // string form is unchanged; for example, a function that returns its input leaves the item
        // untouched.
        if (original.getValue() != null && !originalAsString.equals(result)) {
            // Messages are skipped when the raw value already equals the result even though its
            // string form differed, yet the item is still rewritten below.
            if (!original.getValue().equals(result)) {
                contextMapMessageProcessor.processMessage("Filtering evidence " + key);
                contextMapMessageProcessor.processMessage("  from \"" + original.getValue() + "\"");
                contextMapMessageProcessor.processMessage("  to   \"" + result + "\"");
            }
            // The result replaces the item under the same key, passing "http" as the third
            // argument to the inherited with.
            with(key, result, "http");
        }
        return this;
    }

}
