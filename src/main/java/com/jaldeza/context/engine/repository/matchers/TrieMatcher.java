/*
 * Resolves a string to an Integer id held in a trie, either by a fuzzy Levenshtein scan or by the
 * trie's own selectValue, as chosen by doLevensteinDistanceScan. findNearest returns one id or
 * null and reports each step to the supplied message processor. findMatches returns every key
 * within the acceptable distance, mapped to its distance. The settings are read on each call, and
 * each call builds a new cursor, so no scan state carries from one lookup to the next.
 */
package com.jaldeza.context.engine.repository.matchers;

import com.jaldeza.context.internal.api.mutable.ContextMapMessageProcessor;

import java.util.Map;

import org.ardverk.collection.Trie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrieMatcher {

    private static final Logger LOG = LoggerFactory.getLogger(TrieMatcher.class);

    private final Trie<String, Integer> trie;
    private boolean doLevensteinDistanceScan = true;
    /**
     * -1, or any value not above zero, leaves the cursor's own default in force: 30 edits here,
     * and 40 entries in a row for the count below.
     */
    private int levensteinDistanceAcceptableDistance = -1;
    private int levensteinDistanceMaxNotFoundBetterCount = -1;

    public TrieMatcher(final Trie<String, Integer> trie) {
        this.trie = trie;
    }

    public void setDoLevensteinDistanceScan(final boolean doLevensteinDistanceScan) {
        this.doLevensteinDistanceScan = doLevensteinDistanceScan;
    }

    public boolean getDoLevensteinDistanceScan() {
        return doLevensteinDistanceScan;
    }

    public void setLevensteinDistanceAcceptableDistance(
            final int levensteinDistanceAcceptableDistance) {
        this.levensteinDistanceAcceptableDistance = levensteinDistanceAcceptableDistance;
    }

    public int getLevensteinDistanceAcceptableDistance() {
        return levensteinDistanceAcceptableDistance;
    }

    public void setLevensteinDistanceMaxNotFoundBetterCount(
            final int levensteinDistanceMaxNotFoundBetterCount) {
        this.levensteinDistanceMaxNotFoundBetterCount = levensteinDistanceMaxNotFoundBetterCount;
    }

    public int getLevensteinDistanceMaxNotFoundBetterCount() {
        return levensteinDistanceMaxNotFoundBetterCount;
    }

    public Integer findNearest(final String value,
                               final ContextMapMessageProcessor contextMapMessageProcessor) {
        // A null value skips both lookups and falls through to the null return without sending any
        // message to the processor.
        if (value == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Value is null, not resolving with " + getClass().getSimpleName());
            }
        } else if (doLevensteinDistanceScan) {
            contextMapMessageProcessor.processMessage(
                    "Before - trie select with levenstein distance : trie size "
                            + trie.size()
                            + " ; maxNotFoundBetterCount = "
                            + levensteinDistanceMaxNotFoundBetterCount
                            + " and acceptableDistance = "
                            + levensteinDistanceAcceptableDistance);
            LevensteinDistanceCursor cursor = new LevensteinDistanceCursor(value, contextMapMessageProcessor);
            // Settings are applied before the scan because the cursor reads them on the first
            // entry it sees.
            if (levensteinDistanceAcceptableDistance > 0) {
                cursor.setAcceptableDistance(levensteinDistanceAcceptableDistance);
            }
            if (levensteinDistanceMaxNotFoundBetterCount > 0) {
                cursor.setMaxNotFoundBetterCount(levensteinDistanceMaxNotFoundBetterCount);
            }
            // The entry that select returns is ignored. The result is read from the cursor's state
            // afterwards.
            trie.select(value, cursor);
            // Null here covers both a scan that saw no entries and one where every key was out of
            // range.
            if (cursor.getNearest() != null) {
                contextMapMessageProcessor.processMessage(
                        "After - trie select with levenstein distance - Matched with distance scan (matched on \"" + cursor.getMatchedKey() + "\")");
                return cursor.getNearest();
            } else {
                contextMapMessageProcessor.processMessage(
                        "After - trie select with levenstein distance - Not matched with distance scan");
            }
        } else {
            contextMapMessageProcessor.processMessage(
                    "Before - trie select (non levenstein) with : "
                            + value + " ; trie size " + trie.size());
            // Without the scan no distance limit applies. Whatever selectValue returns is used as
            // is, and null counts as no match.
            Integer contextMapId = trie.selectValue(value);
            if (contextMapId != null) {
                contextMapMessageProcessor.processMessage(
                        "After - trie select (non levenstein) - Matched with select value from " + TrieMatcher.class.getSimpleName());
                return contextMapId;
            } else {
                contextMapMessageProcessor.processMessage(
                        "After - trie select (non levenstein) - Not matched with trie select");
            }
        }

        // Reached for a null value or when the chosen lookup found nothing. Both cases return
        // null.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Cannot find match for " + value);
        }
        return null;
    }

    /**
     * Unlike findNearest, no early-exit count applies, because the all-matches cursor never exits
     * early, and exact key matches are left out of the map. With the scan turned off this returns
     * null rather than an empty map.
     */
    public Map<String, Integer> findMatches(final String value) {
        if (doLevensteinDistanceScan) {
            AllMatchesLevensteinDistanceCursor cursor =
                    new AllMatchesLevensteinDistanceCursor(value);
            if (levensteinDistanceAcceptableDistance > 0) {
                cursor.setAcceptableDistance(levensteinDistanceAcceptableDistance);
            }
            trie.select(value, cursor);
            return cursor.getMatches();
        } else {
            return null;
        }
    }
}
