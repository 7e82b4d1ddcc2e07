/*
 * Wraps another evidence source and applies a shared filter configuration to every cursor it
 * opens.
 */
package com.jaldeza.context.engine.report;

import java.io.IOException;

public class FilteredEvidenceSource extends AbstractEvidenceSource {
    private EvidenceSource evidenceSource;
    private FilteredEvidenceConfiguration filteredEvidenceConfiguration;

    public FilteredEvidenceSource(FilteredEvidenceConfiguration filteredEvidenceConfiguration, EvidenceSource evidenceSource) {

        this.evidenceSource = evidenceSource;
        this.filteredEvidenceConfiguration = filteredEvidenceConfiguration;
    }

    @Override
    public EvidenceSourceCursor createCursor() throws IOException {
        return new FilteredEvidenceSourceCursor(filteredEvidenceConfiguration, evidenceSource.createCursor());
    }

}
