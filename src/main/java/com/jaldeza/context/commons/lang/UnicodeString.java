package com.jaldeza.context.commons.lang;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses Java escape sequences, with backslashes replaced, to store non-ASCII strings.
 *
 */
public class UnicodeString {
    private static final Logger LOG = LoggerFactory.getLogger(UnicodeString.class);

    private String string;

    /**
     * Replaces each backslash of a Java escape in the stored form, so "é" is stored as
     * "____u00E9".
     */
    private static final String BACKSLASH_REPLACEMENT = "____";

    private static final CharsetEncoder ASCII_ENCODER = Charset.forName("US-ASCII").newEncoder();

    private static final Pattern QUOTE_SPLITTER = Pattern.compile("(([^'\"]+)|(\"[^\"]*\")|('[^']*')|['\"])"); // hacky and does not handle quoted quotes inside quotes

    public UnicodeString(String string) {
        this.string = string;
    }

    /**
     * With escape set, only strings containing the marker are decoded. All others are kept exactly
     * as given.
     */
    public UnicodeString(String string, boolean escape) {
        if (escape && string.contains(BACKSLASH_REPLACEMENT)) {
            LOG.debug("Un-escaping {}", string);
            // The replacement "\\\\" yields a single backslash, because backslash is special in
            // replaceAll replacements.
            this.string = StringEscapeUtils.unescapeJava(string.replaceAll(BACKSLASH_REPLACEMENT, "\\\\"));
        } else {
            this.string = string;
        }
    }

    /**
     * Return boolean flag indicating whether or not this string can be encoded as ASCII
     *
     * @return true if the string contains only ASCII characters
     */
    public boolean isAscii() {
        synchronized (ASCII_ENCODER) {
            return ASCII_ENCODER.canEncode(string);
        }
    }

    /**
     * Get escaped version of string, leaving quoted parts unchanged.
     *
     * @return the escaped version of the string
     */
    public String toEscaped() {
        // Pure ASCII strings are returned unchanged, with no escaping at all.
        if (isAscii()) {
            return string;
        }
        StringBuilder sb = new StringBuilder();
        Matcher matcher = QUOTE_SPLITTER.matcher(string);
        // Runs that start with a quote are copied as they are. Only the unquoted runs between them
        // are escaped.
        while (matcher.find()) {

            String part = matcher.group(0);
            char firstCharacter = part.charAt(0);
            if (firstCharacter == '\"' || firstCharacter == '\'') {
                sb.append(part);
            } else {
                sb.append(toEscapedPart(matcher.group(0)));
            }
        }
        return sb.toString();
    }

    private String toEscapedPart(String part) {
        // escapeJava also turns an existing backslash into two, and each of those becomes the
        // marker.
        return StringEscapeUtils.escapeJava(part).replaceAll("\\\\", BACKSLASH_REPLACEMENT);
    }

    public String getString() {
        return string;
    }

}
