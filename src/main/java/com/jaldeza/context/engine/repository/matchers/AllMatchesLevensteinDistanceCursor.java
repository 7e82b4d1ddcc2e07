/*
 * A trie cursor that collects every key within an acceptable Levenshtein distance of a fixed
 * value, mapped to its distance, and never ends the scan early.
 */
package com.jaldeza.context.engine.repository.matchers;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.ardverk.collection.Cursor;

public class AllMatchesLevensteinDistanceCursor implements Cursor<Object, Object> {

    /**
     * Defaults to 30 edits. It can be changed with setAcceptableDistance or withAcceptableDistance
     * before the scan.
     */
    private int acceptableDistance = 30;
    private String value;
    private Map<String, Integer> matches;

    public AllMatchesLevensteinDistanceCursor(final String value) {
        this.value = value;
        this.matches = new HashMap<String, Integer>();
    }

    public void setAcceptableDistance(final int acceptableDistance) {
        this.acceptableDistance = acceptableDistance;
    }

    public AllMatchesLevensteinDistanceCursor withAcceptableDistance(final int acceptableDistanceToSet) {
        setAcceptableDistance(acceptableDistanceToSet);
        return this;
    }

    public int getAcceptableDistance() {
        return acceptableDistance;
    }

    public Decision select(final Map.Entry<?, ?> entry) {
        String key = (String) entry.getKey();
        int distance = StringUtils.getLevenshteinDistance(value, key);
        // Distance 0 is excluded, so an exact match never appears in the result. For example,
        // value "cat" keeps "cart" at 1 but not "cat".
        if (distance > 0 && distance <= acceptableDistance) {
            matches.put(key, distance);
        }
        // Always continues, so every entry the trie offers is checked.
        return Decision.CONTINUE;
    }

    public Map<String, Integer> getMatches() {
        return matches;
    }
}
