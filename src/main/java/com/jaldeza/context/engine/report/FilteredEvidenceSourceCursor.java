/*
 * Wraps another evidence cursor and passes on only the evidence that meets a
 * FilteredEvidenceConfiguration, skipping or ending the scan as it reads. getNextEvidence pulls
 * items from the wrapped cursor one at a time and reads the wrapped cursor's index. It tests, in
 * order, a maximum index that stops the scan, a start index, an explicit index list and a sample
 * interval, each of which skips the item. Only when those pass does it read the user-agent and
 * apply the comment, match and ignore rules. Index and close are both delegated to the wrapped
 * cursor, so the two share position and lifetime.
 */
package com.jaldeza.context.engine.report;

import com.jaldeza.context.api.resolution.Evidence;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilteredEvidenceSourceCursor extends AbstractEvidenceSourceCursor {

	private static final Logger LOG = LoggerFactory
			.getLogger(FilteredEvidenceSourceCursor.class);

	private EvidenceSourceCursor evidenceSourceCursor = null;

	private FilteredEvidenceConfiguration filteredEvidenceConfiguration = null;

	/**
	 * The wrapped cursor is checked before the configuration, so when both are null the message
	 * names the cursor.
	 */
	public FilteredEvidenceSourceCursor(FilteredEvidenceConfiguration filteredEvidence,
			EvidenceSourceCursor evidenceSourceCursor) {
		if (evidenceSourceCursor == null) {
			throw new IllegalStateException(
					"evidenceSourceCursor MUST not be null");
		}
		if (filteredEvidence == null) {
			throw new IllegalStateException(
					"filteredEvidenceConfiguration MUST not be null");
		}
		this.evidenceSourceCursor = evidenceSourceCursor;
		this.filteredEvidenceConfiguration = filteredEvidence;
	}

	/**
	 * getNextEvidence is overridden below and never calls this hook, so any call to it raises
	 * IllegalStateException.
	 */
	@Override
	protected Evidence getNextCandidateEvidence() {
		// shouldn't get here
		throw new IllegalStateException(
				"getNextCandidateEvidence on "
						+ "FilteredEvidenceSourceCursor should never be called");
	}

	@Override
	public int getIndex() {
		// The index comes from the wrapped cursor, so every filter below tests the position in the
		// underlying source.
		return evidenceSourceCursor.getIndex();
	}

	@Override
	public Evidence getNextEvidence() {
		// Skipped items loop back for the next one; the loop exits only by returning an item,
		// returning null at the end, or breaking on the maximum.
		while (true) {
			Evidence evidence = evidenceSourceCursor.getNextEvidence();

			if (evidence == null) {
				return null;
			}

			LOG.debug("... found next evidence {} : {}",
					evidenceSourceCursor.getIndex(), evidence);

			boolean shouldStop = false;
			boolean shouldIgnore = false;
			// The test is strictly greater, so with maxIterations 10 the item at index 10 is still
			// returned and index 11 ends the scan; 0 or less means no limit.
			if (filteredEvidenceConfiguration.getMaxIterations() > 0 
					&& evidenceSourceCursor.getIndex() > filteredEvidenceConfiguration.getMaxIterations()) {
				// reached max iterations
				LOG.debug("... finishing {} - max iterations {}",
						evidenceSourceCursor.getIndex(),
						filteredEvidenceConfiguration.getMaxIterations());
				shouldStop = true;
			} else if (filteredEvidenceConfiguration.getStartIndex() > 0
					&& evidenceSourceCursor.getIndex() < filteredEvidenceConfiguration.getStartIndex()) {
				// skip unwanted start index's
				LOG.debug("... skipping {} - before start index {} ",
						evidenceSourceCursor.getIndex(),
						filteredEvidenceConfiguration.getStartIndex());
				// Items below startIndex are dropped; a startIndex of 0 or less disables this
				// check.
				shouldIgnore = true;
			} else if (!filteredEvidenceConfiguration.getIndexes().isEmpty() 
					&& !filteredEvidenceConfiguration.getIndexes().contains(this.getIndex())) {
				// skip unwanted index's
				LOG.debug("... skipping {} - not explicit index",
						this.getIndex());
				// An empty index list accepts every index; otherwise only listed indexes pass.
				shouldIgnore = true;
			} else if (filteredEvidenceConfiguration.getSampleInterval() > 0
					&& (this.getIndex() % filteredEvidenceConfiguration.getSampleInterval()) != filteredEvidenceConfiguration.getSampleIndex()) {
				// skip unwanted sample
				if (LOG.isDebugEnabled()) {
					LOG.debug("... skipping {} - not sample index", String.valueOf(this.getIndex()));
				}
				// An item is kept when index modulo the interval equals sampleIndex, e.g. interval
				// 5 and sampleIndex 2 keep 7 and drop 8, since 8 % 5 = 3.
				shouldIgnore = true;
			} else {
				String userAgent = evidence.get("user-agent")
						.getValueAsString();
				String userAgentLowerCase = userAgent.toLowerCase();
				if (userAgent.startsWith("#")) {
					// skip comments
					if (LOG.isDebugEnabled()) {
						LOG.debug("... skipping {} - commented out line", String.valueOf(this.getIndex()));
					}
					shouldIgnore = true;
				} else if (!filteredEvidenceConfiguration.getMatches().isEmpty()) {
					// we only want to process matches
					shouldIgnore = true;
					// Matches are tested against the lower-cased user-agent, so only lower-case
					// match strings can hit; any single hit keeps the item.
					for (String match : filteredEvidenceConfiguration.getMatches()) {
						if (userAgentLowerCase.contains(match)) {
							shouldIgnore = false;
						}
					}
					if (shouldIgnore) {
						LOG.debug("... skipping " + this.getIndex() + " - not a match");
					}
				}
				// Ignores run after the match check, so an ignored fragment drops an item even
				// when it also matched.
				for (String ignore : filteredEvidenceConfiguration.getIgnores()) {
					// configured User-Agent fragments to ignore
					if (userAgentLowerCase.contains(ignore)) {
						shouldIgnore = true;
						LOG.debug("... skipping " + this.getIndex() + " - ignored");
					}
				}
			}

			if (shouldStop) {
				break;
			} else if (shouldIgnore) {
				LOG.debug("... skipping");
				// Skipping calls this cursor's own increment before reading the next item.
				this.increment();
			} else {
				return evidence;
			}
		}

		LOG.debug("... stopping scanning for evidence");
		return null;
	}

	@Override
	public void close() throws IOException {
		// the wrapped cursor is closed along with this one
		evidenceSourceCursor.close();
	}

}
