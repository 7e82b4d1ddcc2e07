/*
 * Reads evidence one item at a time, counts the requests and must be closed.
 */
package com.jaldeza.context.engine.report;

import com.jaldeza.context.api.resolution.Evidence;

import java.io.IOException;

public interface EvidenceSourceCursor {

    Evidence getNextEvidence();

    void close() throws IOException;

    int getIndex();
}
