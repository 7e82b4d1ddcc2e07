/*
 * Builds a text report of near-duplicate vendor and model values across all stored context maps.
 * Session.call first walks every context map from the repository and files each long enough vendor
 * or model value into a Patricia trie keyed by "aspect.property". It then runs a TrieMatcher with
 * Levenshtein scanning over each trie and writes groups of similar values to the report file. The
 * with* setters change fields that Session reads, so they must be called before toReportAsString.
 * That method returns only a short summary; the findings go to the file.
 */
package com.jaldeza.context.engine.repository.reports;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.jaldeza.context.engine.repository.ContextRepository;
import com.jaldeza.context.engine.repository.domain.PersistableContextMap;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;
import com.jaldeza.context.engine.repository.matchers.TrieMatcher;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;

import org.ardverk.collection.PatriciaTrie;
import org.ardverk.collection.StringKeyAnalyzer;
import org.ardverk.collection.Trie;

/**
 * Report to compare similarities in specific properties (vendor, model) similarity in profiles using Levenstein distances.
 */
public class PropertyValueSimilarityReport {

    private static final int DEFAULT_ACCEPTABLE_DISTANCE = 1;
    private static final int DEFAULT_MINIMUM_PROPERTY_LENGTH = 3;
    private static final String DEFAULT_REPORT_NAME = "property-value-similarity-report.txt";

    /**
     * Only these two property names are scanned under every aspect of a context map, and each
     * pairing gets its own trie, so aspect "device" yields "device.vendor" and "device.model".
     */
    private static final String[] DEFAULT_REPORT_PROPERTIES = {"vendor", "model"};

    /**
     * When false, values containing any digit are not looked up for matches, though they still sit
     * in the tries.
     */
    private boolean includeNumbers = false;
    private int acceptableDistance = DEFAULT_ACCEPTABLE_DISTANCE; // used in trie matcher to propose similarities
    /**
     * The comparison is strict, so with the default 3 a value such as "xyz" (length 3) is skipped
     * while "abcd" (length 4) is kept.
     */
    private int minimumPropertyLength = DEFAULT_MINIMUM_PROPERTY_LENGTH; // values not longer than this are skipped, like "LG"
    private String reportFileName = DEFAULT_REPORT_NAME;
    private final ContextRepository repository;


    public PropertyValueSimilarityReport(ContextRepository repository) {
        this.repository = repository;
    }

    public PropertyValueSimilarityReport withReportFilename(String filename) {
        this.reportFileName = filename;
        return this;
    }

    public PropertyValueSimilarityReport withAcceptableDistance(int distance) {
        this.acceptableDistance = distance;
        return this;
    }

    public PropertyValueSimilarityReport withMinimumLength(int length) {
        this.minimumPropertyLength = length;
        return this;
    }

    public PropertyValueSimilarityReport withNumbers(boolean include) {
        this.includeNumbers = include;
        return this;
    }


    /**
     * Hands a new Session to the repository's withSession and returns the string that call gives
     * back; the report file is written as a side effect.
     */
    public String toReportAsString() throws ContextRepositoryException {
        return repository.withSession(new Session());
    }

    /**
     * Returns true for null or empty input and otherwise stops at the first digit, so "model 5"
     * gives false and "alpha" gives true.
     */
    final boolean containsNoDigits(String source) {
        boolean containsNoDigits = true; // default true, only false if a digit is encountered

        if (source == null || source.isEmpty()) {
            return containsNoDigits;
        }

        for (char character : source.toCharArray()) {
            if (Character.isDigit(character)) {
                containsNoDigits = false;
                break;
            }
        }

        return containsNoDigits;
    }

    private class Session implements Callable<String> {

        @Override
        public String call() throws ContextRepositoryException {

            // One trie per "aspect.property" name; each trie maps a property value to the id of a
            // context map holding it.
            Map<String, Trie<String, Integer>> aspectTries = new HashMap<String, Trie<String, Integer>>();

            // first collect all property values per aspect property
            for (PersistableContextMap persistedContextMap : repository.getContextMaps()) {

                Set<String> aspectKeys = persistedContextMap.keySet();
                for (String aspectKey : aspectKeys) {

                    for (String property : DEFAULT_REPORT_PROPERTIES) {

                        String globalName = aspectKey + "." + property;

                        Trie<String, Integer> trie = aspectTries.get(globalName);

                        // The trie is created even when this map has no value for the property, so
                        // every aspect seen gets a section in the report, possibly an empty one.
                        if (trie == null) {
                            trie = new PatriciaTrie<String, Integer>(StringKeyAnalyzer.CHAR);
                            aspectTries.put(globalName, trie);
                        }

                        if (persistedContextMap.hasProperty(aspectKey, property)) {

                            String propertyValue = persistedContextMap.get(aspectKey).get(property).toString();

                            // A value shared by several context maps occupies one trie key, and
                            // each put replaces the stored id, so the id of the last map read
                            // wins.
                            if (!propertyValue.isEmpty() && (persistedContextMap.get(aspectKey).get(property).toString().length() > minimumPropertyLength)) {
                                trie.put(persistedContextMap.get(aspectKey).get(property).toString(), persistedContextMap.getId());
                            }
                        }
                    }
                }
            }


            // FileOutputStream truncates any existing file at reportFileName; output is UTF-8, and
            // the try block closes the stream even on error.
            try (OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(reportFileName), StandardCharsets.UTF_8)) {

                BufferedWriter writer = new BufferedWriter(fileWriter);

                Multimap<String, String> reportedSimilarGroups = ArrayListMultimap.create();

                for (Entry<String, Trie<String, Integer>> trieMap : aspectTries.entrySet()) {

                    // Section order follows HashMap iteration over trie names, not the order in
                    // which aspects were found.
                    fileWriter.write("\n\n[" + trieMap.getKey() + "]");

                    TrieMatcher trieMatcher = new TrieMatcher(trieMap.getValue());
                    trieMatcher.setDoLevensteinDistanceScan(true);
                    trieMatcher.setLevensteinDistanceAcceptableDistance(acceptableDistance);

                    // check distance on every value
                    for (Entry<String, Integer> item : trieMap.getValue().entrySet()) {

                        // Equivalent to includeNumbers || containsNoDigits(value).
                        if ((includeNumbers == false) && containsNoDigits(item.getKey()) || includeNumbers == true) {

                            Map<String, Integer> matches = trieMatcher.findMatches(item.getKey());

                            boolean firstHit = true;

                            for (Entry<String, Integer> matchEntry : matches.entrySet()) {

                                // Skips a match when the pair was already written the other way
                                // round: after "abcd: abce, " is written, processing "abce" will
                                // not list "abcd" again.
                                if (matchEntry.getKey() != null && !reportedSimilarGroups.containsEntry(matchEntry.getKey(), item.getKey())) {
                                    // The value's own line is written only once it has at least
                                    // one new match, so values with nothing new produce no output;
                                    // every listed match is followed by ", ".
                                    if (firstHit) {
                                        fileWriter.write("\n   " + item.getKey() + ": ");
                                        firstHit = false;
                                    }
                                    reportedSimilarGroups.put(item.getKey(), matchEntry.getKey());
                                    fileWriter.write(matchEntry.getKey() + ", ");
                                }
                            }
                        }
                    }
                }

                writer.close();
                fileWriter.close();

            } catch (IOException e) {
                // I/O failures, including failure to open the file, surface as
                // ContextRepositoryException naming the file.
                throw new ContextRepositoryException("Error writing to " + reportFileName + ":", e);
            }

            // The returned summary only echoes the settings used, not any findings.
            StringBuilder sb = new StringBuilder();
            sb.append("Property value similarity report written to: ").append(reportFileName).append("\n ");
            sb.append("Acceptable distance: ").append(acceptableDistance).append("\n ");
            sb.append("Minimum property length: ").append(minimumPropertyLength).append("\n ");
            if (includeNumbers) {
                sb.append("Property values with numbers are included in the results\n ");
            }
            return sb.toString();
        }
    }
}
