/*
 * Splits a URI string into a base part and a relative part. It tries three regular expressions in
 * a fixed order and keeps the groups of the first one that matches the whole string. If none
 * match, the base is null, the relative part is the whole string and the format is flagged as
 * unrecognised.
 */
package com.jaldeza.context.engine.knowledge;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextKnowledgeUpdateUri {

    private static final Logger LOG = LoggerFactory.getLogger(ContextKnowledgeUpdateUri.class);

    private static final Pattern URI_SPLIT_PATTERN_STANDARD = Pattern.compile(
            "(.*)(/[a-z]+/[0-9]+/[^/]+)"
    );

    private static final Pattern URI_SPLIT_PATTERN_PATH = Pattern.compile("(.*)(/[^/]+)");

    /**
     * Splits after the last colon, so "classpath:f.xml" gives base "classpath:" and relative
     * "f.xml".
     */
    private static final Pattern URI_SPLIT_PATTERN_CLASSPATH = Pattern.compile("(.*:)(.*)");

    /**
     * Order matters because the first match wins: the three-segment split is preferred, and the
     * colon split is reached only when the string does not end in a slash followed by a segment.
     */
    private static final Pattern[] URI_SPLIT_PATTERNS = new Pattern[]{
            URI_SPLIT_PATTERN_STANDARD,
            URI_SPLIT_PATTERN_PATH,
            URI_SPLIT_PATTERN_CLASSPATH
    };

    private String uriAsString;

    private String baseUri;

    private String relativeUri;

    private boolean isRecognisedFormat = false;

    public ContextKnowledgeUpdateUri(final String uriAsString) {
        this.uriAsString = uriAsString;
        for (final Pattern pattern : URI_SPLIT_PATTERNS) {
            final Matcher matcher = pattern.matcher(uriAsString);
            if (matcher.matches()) {
                baseUri = matcher.group(1);
                relativeUri = matcher.group(2);
                isRecognisedFormat = true;
                break;
            }
        }
        if (!isRecognisedFormat) {
            baseUri = null;
            relativeUri = uriAsString;
        }
    }

    public String getUriAsString() {
        return uriAsString;
    }

    public String getBaseUri() {
        return baseUri;
    }

    public String getRelativeUri() {
        return relativeUri;
    }

    public boolean isRecognisedFormat() {
        return isRecognisedFormat;
    }
}
