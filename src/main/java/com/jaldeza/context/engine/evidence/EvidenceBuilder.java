package com.jaldeza.context.engine.evidence;

import com.jaldeza.context.internal.api.mutable.ContextMapMessageProcessor;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.api.resolution.EvidenceItem;
import com.jaldeza.context.engine.repository.domain.functions.EvidenceFunction;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects evidence items locally. Lookups fall back to an optional parent, and local entries
 * shadow the parent's.
 */
public class EvidenceBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(EvidenceBuilder.class);
    private Map<String, EvidenceItem> map = new HashMap<String, EvidenceItem>();
    private Evidence parent;
    private ContextMapMessageProcessor contextMapMessageProcessor;

    public EvidenceBuilder() {
    }

    /**
     * Add a piece of evidence
     *
     * @param key   the key for the piece of evidence to add
     * @param value the value for the piece of evidence to add
     * @return this EvidenceBuilder
     */
    public EvidenceBuilder put(final String key, final EvidenceItem value) {
        // Replaces any local entry for the key. The parent is never modified.
        map.put(key, value);
        return this;
    }

    public EvidenceBuilder withPublisher(final ContextMapMessageProcessor contextMapMessageProcessorToSet) {
        this.contextMapMessageProcessor = contextMapMessageProcessorToSet;
        return this;

    }


    /**
     * Allows defaults from another evidence instance
     *
     * @param evidence the evidence to use as a Parent
     * @return this EvidenceBuilder
     */
    public EvidenceBuilder withEvidence(final Evidence evidence) {
        this.parent = evidence;
        return this;
    }

    /**
     * Apply a transformation to a piece of evidence value
     *
     * @param key      key to select the value to transform
     * @param function the transformation function to apply to the selected value
     * @return this EvidenceBuilder instance
     */
    public EvidenceBuilder transform(final String key, final EvidenceFunction function) {
        // The value may come from the parent when the key was not put locally.
        EvidenceItem original = get(key);
        if (original == null) {
            return this;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Filtering evidence with " + function.getLabel());
        }
        final String result = function.apply(original.getValueAsString());

        if (!original.equals(result)) {
            // A message is published only when the value actually changes, so withPublisher must
            // have been called before such a transform.
            if (original.getValue() != null && !original.getValue().equals(result)) {
                contextMapMessageProcessor.processMessage("Filtered evidence " + key + " from " + original.getValue() + " to " + result);
            }
            //use an immutable evidence item.
            map.put(key, new ImmutableEvidenceItem(result, "http"));
        }
        return this;
    }

    /**
     * Checks the local map first, then the parent. Returns null when neither holds the key.
     */
    private EvidenceItem get(final String key) {
        EvidenceItem value = map.get(key);
        if (value == null && parent != null) {
            value = parent.get(key);
        }
        return value;
    }

    /**
     * Creates a Evidence entity from the input values.  It may include some state from a parent
     *
     * @return new Evidence instance
     */
    public Evidence build() {
        // With a parent, the result keeps parent fallback. Without one, only the locally put items
        // are visible.
        if (parent == null) {
            return new ImmutableEvidence(map);
        } else {
            return new HierarchicalEvidence(parent, map);
        }
    }

}
