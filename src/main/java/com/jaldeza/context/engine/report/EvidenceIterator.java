package com.jaldeza.context.engine.report;

import com.jaldeza.context.api.resolution.Evidence;

import java.io.IOException;
import java.util.Iterator;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterates over the {@link com.jaldeza.context.api.resolution.Evidence} of an {@link EvidenceSourceCursor}, fetching one at a time.
 */
public class EvidenceIterator implements Iterator<Evidence> {
    private static final Logger LOG = LoggerFactory.getLogger(EvidenceIterator.class);

	/**
	 * This holds at most one evidence, a one-item lookahead. hasNext can then be called repeatedly
	 * without taking more from the cursor.
	 */
	private Stack<Evidence> evidenceBuffer = new Stack<Evidence>();
	private EvidenceSourceCursor cursor;

	public EvidenceIterator(EvidenceSourceCursor cursor) {
		this.cursor = cursor;
	}
	
	public final int getIndex() {
		return this.cursor.getIndex();
	}
	
	@Override
    public Evidence next() {
        if (hasNext()) {
            Evidence next = popEvidence();
            if (LOG.isDebugEnabled()) {
                LOG.debug("... returning next evidence " + cursor.getClass() + " : " + next);
            }
            return next;
        }
        return null;
	}
	
    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot remove from a " + this.getClass().getName());
    }

    @Override
	public boolean hasNext() {
		return peekEvidence() != null;
	}
	
	/**
	 * Allow to peek at the next value in the iterator, without removing the value.
	 * 
	 * @return the next value that would be returned, and keep the found evidence in an internal buffer
	 */
	private Evidence peekEvidence() {
		loadToEvidenceBuffer();
		
		if (evidenceBuffer.isEmpty()) {
			return null;
		}
		
		return evidenceBuffer.peek();
	}

	private Evidence popEvidence() {
		loadToEvidenceBuffer();
		
		if (evidenceBuffer.isEmpty()) {
			return null;
		}
		
		return evidenceBuffer.pop();
	}


    private void loadToEvidenceBuffer() {
        if (evidenceBuffer.isEmpty()) {
            Evidence evidence = cursor.getNextEvidence();
            // A null from the cursor means end of input. Nothing is buffered, so the next call
            // asks the cursor again.
            if (evidence != null) {
                evidenceBuffer.push(evidence);
            }
        }
    }
    
    public void close() throws IOException {
    	cursor.close();
    }
}
