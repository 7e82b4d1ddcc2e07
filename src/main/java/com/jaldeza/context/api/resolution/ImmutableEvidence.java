/*
 * Answers key, origin and iteration queries directly from the map and origin set it was given,
 * with no parent to fall back to.
 */
package com.jaldeza.context.api.resolution;

import com.jaldeza.context.internal.ToStringBuilder;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class ImmutableEvidence implements Evidence {
    private Map<String, EvidenceItem> map;
    private Set<String> origins;

    public ImmutableEvidence(Map<String, EvidenceItem> map, Set<String> origins) {
        this.map = map;
        this.origins = origins;
    }

    public EvidenceItem get(String key) {
        return map.get(key);
    }

    @Override
    public String toString() {
        // Only the items are printed; origins are left out.
        return new ToStringBuilder(this)
                .append("map", map)
                .toString();
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsOrigin(String origin) {
        return origins.contains(origin);
    }

    @Override
    public Iterator<EvidenceItem> iterator() {
        // Iterates the values view of the held map, in that map's own order.
        return map.values().iterator();
    }
}
