/*
 * Supplies the Iterable side of an evidence source: each call to iterator opens a fresh cursor and
 * wraps it in an EvidenceIterator.
 */
package com.jaldeza.context.engine.report;

import com.jaldeza.context.api.resolution.Evidence;

import java.io.IOException;
import java.util.Iterator;

public abstract class AbstractEvidenceSource implements EvidenceSource {

    @Override
    public Iterator<Evidence> iterator() {
        // Iterable.iterator cannot declare IOException, so a cursor failure is rethrown unchecked
        // with the cause kept.
        try {
            return new EvidenceIterator(createCursor());
        } catch (IOException e) {
            throw new RuntimeException("Cannot create cursor", e);
        }
    }


}
