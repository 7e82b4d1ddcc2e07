/*
 * Supplies evidence from one input stream that is held from construction on; each createCursor
 * call wraps that same stream in a new InputStreamEvidenceSourceCursor.
 */
package com.jaldeza.context.engine.report;

import java.io.InputStream;

public class InputStreamEvidenceSource extends AbstractEvidenceSource {
    private final InputStream inputStream;

    public InputStreamEvidenceSource(InputStream inputStream) {
        // A null stream is rejected here with IllegalStateException, so createCursor can pass the
        // field on without checking it.
        if (inputStream == null) {
            throw new IllegalStateException("Input stream must not be null on instantiation of a " + InputStreamEvidenceSource.class);
        }
        this.inputStream = inputStream;
    }

    @Override
    public EvidenceSourceCursor createCursor() {
        return new InputStreamEvidenceSourceCursor(inputStream);
    }
}
