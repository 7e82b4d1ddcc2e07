/*
 * Collects resolutions in insertion order and gives access by index, size and iteration. Both add
 * methods end in the same list.
 */
package com.jaldeza.context.engine.report;

import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.resolution.Evidence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Resolutions implements Iterable<com.jaldeza.context.engine.report.Resolution> {
    private List<com.jaldeza.context.engine.report.Resolution> resolutions = new ArrayList<>();

    public void add(Evidence evidence, ContextMap<Aspect> contextMap) {
        // Wraps the pair in a new Resolution, whose constructor can only be reached from this
        // package.
        add(new com.jaldeza.context.engine.report.Resolution(evidence, contextMap));
    }

    public void add(com.jaldeza.context.engine.report.Resolution resolution) {
        resolutions.add(resolution);
    }

    /**
     * The index is the insertion position; out-of-range values throw IndexOutOfBoundsException
     * from the list.
     */
    public com.jaldeza.context.engine.report.Resolution get(int index) {
        return resolutions.get(index);
    }

    @Override
    public Iterator<com.jaldeza.context.engine.report.Resolution> iterator() {
        return resolutions.iterator();
    }

    public int size() {
        return resolutions.size();
    }

    public boolean isEmpty() {
        return resolutions.isEmpty();
    }
}
