/*
 * Holds an evidence source and three counters (a run count, a failure count and a configurable
 * failure limit), all starting at zero, which callers increment and read.
 */
package com.jaldeza.context.engine.validation;

import com.jaldeza.context.api.engine.ContextEngine;
import com.jaldeza.context.engine.report.EvidenceSource;

public class EngineResolutionComparator {

    private EvidenceSource evidenceSource;
    /**
     * Stays zero until setMaxFailCount is called, and nothing in this class compares it with
     * failCount.
     */
    private int maxFailCount = 0;
    private int failCount = 0;
    private int count = 0;

    public EngineResolutionComparator(final EvidenceSource evidenceSource, final ContextEngine... engines) {

        this.evidenceSource = evidenceSource;
    }

    public void setMaxFailCount(final int maxFailCount) {
        this.maxFailCount = maxFailCount;
    }

    public int getMaxFailCount() {
        return maxFailCount;
    }

    public void incrementFailCount() {
        failCount++;
    }

    public int getFailCount() {
        return failCount;
    }

    public void incrementCount() {
        count++;
    }

    public int getCount() {
        return count;
    }
}
