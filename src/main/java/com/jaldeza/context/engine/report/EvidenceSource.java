/*
 * Evidence that can be iterated or read through a cursor.
 */
package com.jaldeza.context.engine.report;

import com.jaldeza.context.api.resolution.Evidence;

import java.io.IOException;

public interface EvidenceSource extends Iterable<Evidence> {
    EvidenceSourceCursor createCursor() throws IOException;

}
