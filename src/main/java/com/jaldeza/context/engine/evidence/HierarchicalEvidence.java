package com.jaldeza.context.engine.evidence;

import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.api.resolution.EvidenceItem;

import java.util.Map;

/**
 * HierarchicalEvidence wraps an Evidence object and a Map<String,EvidenceItem> and combines the results.
 * It is an immutable class if passed immutable arguments.
 */
public class HierarchicalEvidence implements Evidence {

    private Evidence parent;
    private Map<String, EvidenceItem> child;

    /**
     * @param parent the evidence instance below this hierarchy
     * @param child the values above this in the hierarchy
     */
    public HierarchicalEvidence(Evidence parent, Map<String, EvidenceItem> child) {
        this.parent = parent;
        this.child = child;
    }

    @Override
    public EvidenceItem get ( final String key ) {
        // The child wins. Both arguments must be non-null, since both are dereferenced. A key the
        // child maps to null still falls through to the parent here.
        EvidenceItem evidenceValue = child.get(key);
        if (evidenceValue == null) {
            evidenceValue = parent.get(key);
        }
        return evidenceValue;
    }

    @Override
    public boolean containsKey ( final String key ) {
        // True if either layer has the key, even when the child maps it to null.
        return child.containsKey(key) || parent.containsKey(key);
    }
}
