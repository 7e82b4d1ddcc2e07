/*
 * Supplies evidence from a list; each createCursor call starts a fresh iterator, so each cursor
 * walks the list independently from its first element.
 */
package com.jaldeza.context.engine.report;

import com.jaldeza.context.api.resolution.Evidence;

import java.util.List;

public class ListEvidenceSource extends AbstractEvidenceSource {
    private List<Evidence> evidences;

    public ListEvidenceSource(List<Evidence> evidences) {
        this.evidences = evidences;
    }

    @Override
    public EvidenceSourceCursor createCursor() {
        // A null list is not caught at construction and fails here with NullPointerException.
        return new IteratorEvidenceSourceCursor(evidences.iterator());
    }
}
