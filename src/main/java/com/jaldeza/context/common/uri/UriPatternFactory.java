/*
 * Turns a path pattern string into a compiled Pattern. A string wrapped in slashes is compiled as
 * a raw regular expression. Any other string is a glob: its regex metacharacters are escaped, its
 * wildcards are swapped for regex fragments, and the result is anchored at both ends.
 */
package com.jaldeza.context.common.uri;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class UriPatternFactory {

    private static final String ESCAPE_CHAR = "\\";
    /**
     * Backslash comes first so the backslashes added for later characters are not escaped again.
     */
    private static final String[] REGEX_META_CHARACTERS = {"\\", "^", "$", ".", "|", "?", "*", "+", "(", ")", "[", "{"};
    /**
     * Insertion order matters: "**" is replaced before "*", otherwise each star of "**" would
     * become a single-segment wildcard.
     */
    private static final Map<String, String> GLOB_REGEX_REPLACEMENT_MAP = getGlobWildcardReplacementMap();

    public Pattern createPattern(String patternAsString) {
        return createPattern(patternAsString, false);
    }

    public Pattern createPattern(String patternAsString, boolean caseInsensitive) {
        int regexPatternOptions = 0;
        if (caseInsensitive) {
            // UNICODE_CASE extends case folding to non-ASCII letters.
            regexPatternOptions = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        }
        if (isRegexPattern(patternAsString)) {
            return getRegexForPatternString(patternAsString, regexPatternOptions);
        } else {
            return getRegexForGlobPattern(patternAsString, regexPatternOptions);
        }
    }

    private boolean isRegexPattern(String patternAsString) {
        // The length check keeps a lone "/" a glob, while "//" counts as a regex with an empty
        // body.
        return patternAsString.startsWith("/") && patternAsString.endsWith("/") && patternAsString.length() > 1;
    }

    private Pattern getRegexForPatternString(String pattern, int regexPatternOptions) {
        return Pattern.compile(pattern.substring(1, pattern.length() - 1), regexPatternOptions);
    }

    private Pattern getRegexForGlobPattern(String globPattern, int regexPatternOptions) {
        String convertedPattern = encode(globPattern);
        for (Map.Entry<String, String> wildcardReplacement : this.GLOB_REGEX_REPLACEMENT_MAP.entrySet()) {
            String globWildcard = encode(wildcardReplacement.getKey());
            String regexEquivalent = wildcardReplacement.getValue();
            convertedPattern = convertedPattern.replace(globWildcard, regexEquivalent);
        }
        return Pattern.compile("^" + convertedPattern + "$", regexPatternOptions);
    }

    private static Map<String, String> getGlobWildcardReplacementMap() {
        Map<String, String> urlWildcardReplacementMap = new LinkedHashMap<>();
        urlWildcardReplacementMap.put("**", ".*");
        urlWildcardReplacementMap.put("*", "[^/]*");
        return urlWildcardReplacementMap;
    }

    private String encode(String stringToEncode) {
        String encodedString = stringToEncode;
        for (String metaCharacter : this.REGEX_META_CHARACTERS) {
            encodedString = encodedString.replace(metaCharacter, ESCAPE_CHAR + metaCharacter);
        }
        return encodedString;
    }
}
