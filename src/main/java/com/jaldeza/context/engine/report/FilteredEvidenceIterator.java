package com.jaldeza.context.engine.report;

import com.jaldeza.context.api.resolution.Evidence;

import java.util.Iterator;

/**
 * Iterator over evidence whose hasNext returns false and whose next returns null.
 */
public class FilteredEvidenceIterator implements Iterator<Evidence> {
    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Evidence next() {
        return null;
    }

    @Override
    public void remove() {

    }
}
