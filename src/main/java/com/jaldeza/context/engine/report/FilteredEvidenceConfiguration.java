/*
 * Mutable holder of filter settings: max iterations, explicit indexes, sampling interval and
 * index, start index, and match and ignore strings.
 */
package com.jaldeza.context.engine.report;

import java.util.ArrayList;
import java.util.List;

public class FilteredEvidenceConfiguration {
    /**
     * Not initialised here, so it is 0 until a setter runs.
     */
    private int maxIterations;
    private List<Integer> indexes = new ArrayList<>();
    private int sampleInterval = 0;
    private int sampleIndex = 0;
    private int startIndex = 0;
    private List<String> matches = new ArrayList<>();
    private List<String> ignores = new ArrayList<>();

    /**
     * Appends to the existing list rather than replacing it, so it has the same effect as
     * addMatches.
     */
    public FilteredEvidenceConfiguration withMatches(List<String> matchesToSet) {
        this.matches.addAll(matchesToSet);
        return this;
    }

    public FilteredEvidenceConfiguration withIgnores(List<String> ignoresToSet) {
        this.ignores.addAll(ignoresToSet);
        return this;
    }

    /**
     * Returns the live list, so changes made by callers change this configuration.
     */
    public List<Integer> getIndexes() {
        return indexes;
    }

    public int getMaxIterations() {
        return maxIterations;
    }

    @SuppressWarnings("SameParameterValue")
    public void setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    @SuppressWarnings("SameParameterValue")
    public FilteredEvidenceConfiguration withMaxIterations(int maxIterationsToSet) {
        setMaxIterations(maxIterationsToSet);
        return this;
    }

    /**
     * Parses each string with Integer.parseInt; for ["3", "x"], 3 is added and then
     * NumberFormatException is thrown, leaving 3 in the list.
     */
    public void addIndexFilters(List<String> list) {
        for (String indexAsString : list) {
            indexes.add(Integer.parseInt(indexAsString));
        }
    }

    public int getSampleIndex() {
        return sampleIndex;
    }

    public void setSampleIndex(int sampleIndex) {
        this.sampleIndex = sampleIndex;
    }

    public int getSampleInterval() {
        return sampleInterval;
    }

    public void setSampleInterval(int sampleInterval) {
        this.sampleInterval = sampleInterval;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public List<String> getIgnores() {
        return ignores;
    }

    public List<String> getMatches() {
        return matches;
    }

    public void addIgnore(String ignore) {
        ignores.add(ignore);
    }

    public void addIgnores(List<String> ignoresToAdd) {
        ignores.addAll(ignoresToAdd);
    }

    public void addMatches(List<String> matchesToAdd) {
        matches.addAll(matchesToAdd);
    }
}
