/*
 * Pairs a segment list with its key and bases identity on the key alone, so the key must be set.
 */
package com.jaldeza.context.api.types;

import java.util.List;

public class GenericContextSegmentPath implements ContextSegmentPath {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final List<String> segments;

    public GenericContextSegmentPath(String key, List<String> segments) {
        // The list is stored as passed, not copied, so later changes by the caller show through
        // getSegments.
        this.key = key;
        this.segments = segments;
    }

    @Override
    public List<String> getSegments() {
        return segments;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        // Paths with equal keys are equal even when their segment lists or classes differ; a null
        // key makes this throw.
        return o instanceof ContextSegmentPath && key.equals(((ContextSegmentPath) o).getKey());
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * The key.
     */
    @Override
    public String toString() {
        return key;
    }
}
