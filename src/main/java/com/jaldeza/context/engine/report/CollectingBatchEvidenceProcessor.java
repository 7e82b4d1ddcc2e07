/*
 * Keeps every resolution it is handed in one Resolutions object that callers read afterwards.
 */
package com.jaldeza.context.engine.report;

public class CollectingBatchEvidenceProcessor extends AbstractBatchEvidenceProcessor<CollectingBatchEvidenceProcessor> {
    private final Resolutions resolutions = new Resolutions();

    public Resolutions getResolutions() {
        return resolutions;
    }

    @Override
    protected CollectingBatchEvidenceProcessor getThis() {
        return this;
    }

    @Override
    public boolean handleResolution(Resolution resolution) {
        resolutions.add(resolution);
        // Returns true for every resolution.
        return true;
    }

}
