package com.jaldeza.context.engine.evidence;

import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.api.resolution.EvidenceItem;

import java.util.Map;

import org.springframework.core.style.ToStringCreator;

/**
 * A simple Evidence object over a Map&lt;String,EvidenceItem>
 */
public class ImmutableEvidence implements Evidence {

    private Map<String, EvidenceItem> map;

    /**
     * @param map the map to associate with this Evidence instance
     */
    public ImmutableEvidence(Map<String, EvidenceItem> map) {
        // The map is kept by reference, not copied, so this evidence stays unchanged only while
        // the caller leaves the map alone.
        this.map = map;
    }

    @Override
    public EvidenceItem get(String key) {
        // Null both for an absent key and for a key mapped to null; containsKey tells the two
        // apart.
        return map.get(key);
    }

    @Override
    public String toString() {
        return new ToStringCreator(this)
                .append("map", map)
                .toString();
    }

    @Override
    public boolean containsKey ( final String key ) {
        return map.containsKey(key);
    }
}
