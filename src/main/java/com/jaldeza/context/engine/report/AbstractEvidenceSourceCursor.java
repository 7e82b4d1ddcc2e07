/*
 * Counts requests for evidence so that subclasses only need to supply the next candidate item.
 */
package com.jaldeza.context.engine.report;

import com.jaldeza.context.api.resolution.Evidence;

public abstract class AbstractEvidenceSourceCursor implements EvidenceSourceCursor {
    private int index;

    protected void increment() {
        index++;
    }

    protected abstract Evidence getNextCandidateEvidence();

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public Evidence getNextEvidence() {
        // The index rises before the fetch, so after the first call getIndex returns 1, not 0.
        increment();
        return getNextCandidateEvidence();
    }
}
