/*
 * Collects evidence items keyed by name, each tagged with an origin, and turns them into an
 * Evidence. The public with overloads fill in defaults and feed the private with(String,
 * EvidenceItem), which stores the item and records its origin. build then returns an
 * ImmutableEvidence, or a HierarchicalEvidence when a parent was set.
 */
package com.jaldeza.context.api.resolution;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EvidenceBuilder {
    private static final String DEFAULT_ORIGIN = "http";
    private static final String DEFAULT_KEY = "user-agent";

    private Map<String, EvidenceItem> map;
    private Set<String> origins;
    private Evidence parent;

    public EvidenceBuilder() {
        origins = new HashSet<String>();
        map = new HashMap<String, EvidenceItem>();
    }

    /**
     * Example: withUserAgent("x") stores one item under "user-agent" with origin "http".
     */
    public static Evidence withUserAgent(String value) {
        EvidenceBuilder builder = new EvidenceBuilder();
        builder.with(value);
        return builder.build();
    }

    public static Evidence withEvidence(Map<String, Object> values) {
        EvidenceBuilder builder = new EvidenceBuilder();
        builder.with(values);
        return builder.build();
    }

    public EvidenceBuilder with(Object value) {
        return with(DEFAULT_KEY, value);
    }

    public EvidenceBuilder with(String key, Object value) {
        return with(key, value, DEFAULT_ORIGIN);
    }

    public EvidenceBuilder with(String key, Object value, String origin) {
        return with(key, new ImmutableEvidenceItem(key, value, origin));
    }

    public EvidenceBuilder with(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet())
            with(entry.getKey(), entry.getValue());
        return this;
    }

    private EvidenceBuilder with(String key, EvidenceItem value) {
        // A repeated key replaces the earlier item, but the earlier item's origin stays in
        // origins.
        map.put(key, value);
        origins.add(value.getOrigin());
        return this;
    }

    /**
     * Only one parent is kept; a later call replaces it.
     */
    public EvidenceBuilder with(Evidence parent) {
        this.parent = parent;
        return this;
    }

    protected EvidenceItem get(String key) {
        EvidenceItem value = map.get(key);
        if (value == null && parent != null)
            value = parent.get(key);
        return value;
    }

    /**
     * The built Evidence holds this builder's own map and set, so items added to the builder
     * afterwards also show up in it.
     */
    public Evidence build() {
        if (parent == null)
            return new ImmutableEvidence(map, origins);
        else
            return new HierarchicalEvidence(parent, map, origins);
    }
}
