/*
 * Adapts an Iterator of Evidence to the cursor interface, handing out one element per call.
 */
package com.jaldeza.context.engine.report;

import com.jaldeza.context.api.resolution.Evidence;

import java.util.Iterator;

public class IteratorEvidenceSourceCursor extends AbstractEvidenceSourceCursor {
    private Iterator<Evidence> iterator;

    public IteratorEvidenceSourceCursor(Iterator<Evidence> iterator) {
        this.iterator = iterator;
    }

    @Override
    public Evidence getNextCandidateEvidence() {
        // Returns null once the iterator is exhausted, so null marks the end; a null element
        // inside the iterator can't be told apart from it.
        return iterator.hasNext() ? iterator.next() : null;
    }

    @Override
    public void close() {
        // nothing to release
    }
}
