/*
 * Removes from a string the characters captured by a pattern's groups, logging each match at debug
 * level. Only a full match is changed; any other input comes back as it was.
 */
package com.jaldeza.context.commons.lang;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugRegexFunction implements Function<String, String> {
    private static final Logger LOG = LoggerFactory.getLogger(DebugRegexFunction.class);

    private Pattern pattern;

    public DebugRegexFunction(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public String apply(String input) {
        String output;

        Matcher matcher = pattern.matcher(input);
        if (matcher.matches()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Match " + input + " to " + pattern.pattern() + " with " + matcher.groupCount() + " groups");
            }
            int count = 0;

            int groupCounts = matcher.groupCount() + 1;
            // Captured characters are marked by overwriting them with NUL in a copy and dropped
            // when rebuilding, so a NUL already in the input is dropped as well.
            char[] characters = input.toCharArray();
            for (int group = 1; group < groupCounts; group++) {
                int start = matcher.start(group);
                int end = matcher.end(group);

                // A group that took no part in the match reports start -1 and is skipped.
                if (start != -1) {
                    for (int i = matcher.start(group); i < matcher.end(group); i++) {
                        characters[i] = 0;
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Matcher " + count + " : " + start + " to " + end + " is " + matcher.group(group));
                    }
                }
            }
            StringBuilder sb = new StringBuilder();
            // Example: pattern a(b)c on "abc" zeroes index 1, leaving "ac"; overlapping or nested
            // groups simply zero the same cells again.
            for (int i = 0; i < input.length(); i++) {
                if (characters[i] != 0) {
                    sb.append(characters[i]);
                }
            }
            output = sb.toString();
        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace("No Match " + input + " to " + pattern.pattern());
            }
            output = input;
        }

        return output;
    }
}
