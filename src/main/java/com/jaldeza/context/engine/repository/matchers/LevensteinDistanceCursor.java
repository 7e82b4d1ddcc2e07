/*
 * A trie cursor that looks for the single key closest to a value by Levenshtein distance and
 * records that key and its Integer value, which TrieMatcher.findNearest reads after the scan. An
 * exact match ends the scan at once. A closer key within the acceptable distance replaces the
 * current best. A run of entries that bring no improvement can end the scan early. Progress
 * messages go to the supplied processor, some only when the matching log level is enabled.
 */
package com.jaldeza.context.engine.repository.matchers;

import com.jaldeza.context.internal.api.mutable.ContextMapMessageProcessor;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.ardverk.collection.Cursor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LevensteinDistanceCursor implements Cursor<Object, Object> {

    private static final Logger LOG = LoggerFactory.getLogger(LevensteinDistanceCursor.class);

    private ContextMapMessageProcessor contextMapMessageProcessor;
    private int notFoundBetterCount = 0;
    private int maxNotFoundBetterCount = 40;
    private int acceptableDistance = 30;
    /**
     * Starts at the acceptable distance, so only keys strictly closer than it are recorded.
     * setAcceptableDistance resets this value as well.
     */
    private int bestDistance = acceptableDistance;
    private boolean started = false;
    private Integer nearest;
    private String value;
    private String matchedKey;

    public LevensteinDistanceCursor(final String value,
                                    final ContextMapMessageProcessor contextMapMessageProcessor) {
        this.contextMapMessageProcessor = contextMapMessageProcessor;
        this.value = value;
    }

    public void setAcceptableDistance(final int acceptableDistance) {
        this.acceptableDistance = acceptableDistance;
        bestDistance = acceptableDistance;
    }

    public LevensteinDistanceCursor withAcceptableDistance(final int acceptableDistanceToSet) {
        setAcceptableDistance(acceptableDistanceToSet);
        return this;
    }

    public int getAcceptableDistance() {
        return acceptableDistance;
    }

    public void setMaxNotFoundBetterCount(final int maxNotFoundBetterCount) {
        this.maxNotFoundBetterCount = maxNotFoundBetterCount;
    }

    public LevensteinDistanceCursor withMaxNotFoundBetterCount(final int maxNotFoundBetterCountToSet) {
        setMaxNotFoundBetterCount(maxNotFoundBetterCountToSet);
        return this;
    }

    public Decision select(final Map.Entry<?, ?> entry) {
        if (!started) {
            if (LOG.isDebugEnabled()) {
                contextMapMessageProcessor.processMessage("  Starting " + getClass().getSimpleName() + " scan");
            }
            started = true;
        }
        // Runs on every entry and caps the limit at half the value's length. For example,
        // "abcdefg" (7 characters) lowers 30 to 3. bestDistance is not lowered with it, so until a
        // key qualifies, keys between the cap and bestDistance are reported as too far and do not
        // count toward early exit.
        int halfLength = value.length() / 2;
        if (acceptableDistance > halfLength) {
            LOG.debug("Reducing acceptable distance to {} , because value length is less than double default value", halfLength);
            acceptableDistance = halfLength;
        }
        String key = (String) entry.getKey();
        int distance = StringUtils.getLevenshteinDistance(value, key);
        if (distance == 0) {
            nearest = (Integer) entry.getValue();
            matchedKey = key;
            contextMapMessageProcessor.processMessage("  " + LevensteinDistanceCursor.class.getSimpleName() + "(perfect match)");
            return Decision.EXIT;
        }
        // Ties count as no improvement, so the first key found at a given distance keeps the
        // place. The counter is tested before it is incremented, so with the default of 40 the
        // scan exits on the 41st such entry in a row, and only while bestDistance is within
        // acceptableDistance.
        if (distance >= bestDistance) {
            if (notFoundBetterCount >= maxNotFoundBetterCount && bestDistance <= acceptableDistance) {
                return Decision.EXIT;
            } else {
                notFoundBetterCount++;
            }
            if (LOG.isTraceEnabled()) {
                contextMapMessageProcessor.processMessage("  Continuing from " + key + " distance is " + distance + " (acceptable distance is " + acceptableDistance + ") - not good enough");
            }
            return Decision.CONTINUE;
        } else if (distance <= acceptableDistance) {
            bestDistance = distance;
            nearest = (Integer) entry.getValue();
            matchedKey = key;
            contextMapMessageProcessor.processMessage("  Levenstein distance = " + distance);
            // Any improvement restarts the run of entries that brought no improvement.
            notFoundBetterCount = 0;
            LOG.debug("Found acceptable key {} distance is {}", key, distance);
        } else if (LOG.isDebugEnabled()) {
            contextMapMessageProcessor.processMessage("  Levenstein distance (too far) = " + distance);
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("Continuing from " + key + " distance is " + distance + " (acceptable distance is " + acceptableDistance + ")");
        }
        return Decision.CONTINUE;
    }

    /**
     * Null when no key came within range.
     */
    public Integer getNearest() {
        return nearest;
    }

    public String getMatchedKey() {
        return matchedKey;
    }
}
