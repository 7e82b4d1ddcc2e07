package com.jaldeza.context.engine.report;

import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.api.resolution.EvidenceBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extendable basic EvidenceSourceCursor which reads in evidence one line at a time
 */
public class AbstractReaderEvidenceSourceCursor extends AbstractEvidenceSourceCursor {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractReaderEvidenceSourceCursor.class);
	
	private final BufferedReader bufferedReader;
	private final Reader reader;
	private boolean closed = false;

	/**
	 * The cursor takes ownership of the reader, and close() closes it.
	 */
	public AbstractReaderEvidenceSourceCursor(Reader reader) {
		this.reader = reader;
		this.bufferedReader = new BufferedReader(reader);
	}
	
	@Override
	protected Evidence getNextCandidateEvidence() {
		try {
			while(true) {
				LOG.debug("... reading next line {}", getIndex());

				String userAgent = bufferedReader.readLine();
				
				if (userAgent == null) {
					return null;
				}
				
				// skip blank lines and comment lines
				userAgent = userAgent.trim();
				if (userAgent.length() == 0 || userAgent.startsWith("#")) {
					continue;
				}
				
				LOG.debug("... creating evidence for {}", userAgent);

				return new EvidenceBuilder().with("user-agent", userAgent, "http").build();
			}
		} catch (IOException e) {
			// A read error is logged and then rethrown unchecked, so it is not mistaken for
			// end of input.
			LOG.error("Cannot read next candidate evidence", e);
			throw new UncheckedIOException("Cannot read next candidate evidence", e);
		}
	}
	
	@Override
	public void close() throws IOException {
		// A second close throws IllegalStateException instead of being ignored.
		if (!closed) {
			// Close the bufferedReader first then the Reader
			bufferedReader.close();
			reader.close();
			closed = true;
		} else {
			throw new IllegalStateException("Only call close once on a " + this.getClass());
		}
	}
}
