package com.jaldeza.context.commons.uri;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * A maker for regular expressions that test - possibly Ant style - URIs for matches and creates a pattern
 * that may then be used to determine matches. Glob style patterns are converted to Java regular expressions.
 *
 */
@Component
public class UriPatternFactory {

    private static final String ESCAPE_CHAR = "\\";

    /**
     * Backslash must stay first: the backslashes added for the other characters would otherwise be
     * escaped a second time.
     */
    private static final String[] REGEX_METACHARACTERS =
            new String[]{ESCAPE_CHAR, "^", "$", ".", "|", "?", "*", "+", "(", ")", "[", "{"};

    /**
     * Insertion order matters: "**" is rewritten before "*", or "**" would become two
     * single-segment wildcards.
     */
    private Map<String, String> globRegexReplacementMap =
            getGlobWildcardReplacementMap();

    /**
     * Creates a pattern to test URIs that either starts with a '/' string or is case sensitively
     *
     * @param patternAsString is either a regular expression enclosed within /.../ or an Ant/URL style expression, e.g. /uri/*
     * @return a regular expression that can be used to test if a URI matches that could be in a URL
     * @throws PatternSyntaxException is thrown when the pattern "special" characters are not properly paired
     */
    public Pattern createPattern(String patternAsString) {
        return createPattern(patternAsString, false);
    }

    /**
     * Creates a pattern to test URIs that either starts with a '/' string or is case sensitively
     *
     * @param patternAsString is either a regular expression enclosed within /.../ or an Ant/URL style expression, e.g. /uri/*
     * @param caseInsensitive indicates whether pattern is case insensitive
     * @return a regular expression that can be used to test if a URI matches that could be in a URL
     * @throws PatternSyntaxException is thrown when the pattern "special" characters are not properly paired
     */
    public Pattern createPattern(String patternAsString, boolean caseInsensitive) {
        int regexPatternOptions = 0;
        if (caseInsensitive) {
            regexPatternOptions = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        }
        if (isRegexPattern(patternAsString)) {
            return getRegexForPatternString(patternAsString, regexPatternOptions);
        } else {
            return getRegexForGlobPattern(patternAsString, regexPatternOptions);
        }
    }

    private boolean isRegexPattern(String patternAsString) {
        // The length check makes a lone "/" a glob (matching just "/") rather than an empty regex.
        return (patternAsString.startsWith("/")) && (patternAsString.endsWith("/")) && patternAsString.length() > 1;
    }

    private Pattern getRegexForPatternString(String pattern, int regexPatternOptions) {
        // Only the enclosing slashes are removed; the rest is compiled unchanged, so any regex
        // syntax inside is passed through.
        return Pattern.compile(pattern.substring(1, pattern.length() - 1), regexPatternOptions);
    }

    private Pattern getRegexForGlobPattern(String globPattern, int regexPatternOptions) {
        // All metacharacters are escaped first, so the wildcards are looked up in their escaped
        // form.
        String convertedPattern = encode(globPattern);
        for (Map.Entry<String, String> wildcardReplacement : globRegexReplacementMap.entrySet()) {
            String globWildcard = encode(wildcardReplacement.getKey());
            String regexEquivalent = wildcardReplacement.getValue();
            convertedPattern = convertedPattern.replace(globWildcard, regexEquivalent);
        }
        // Anchored, so the whole URI must match, not just part of it.
        return Pattern.compile("^" + convertedPattern + "$", regexPatternOptions);
    }

    private Map<String, String> getGlobWildcardReplacementMap() {
        Map<String, String> urlWildcardReplacementMap = new LinkedHashMap<String, String>();
        urlWildcardReplacementMap.put("**", ".*");
        urlWildcardReplacementMap.put("*", "[^/]*");
        return urlWildcardReplacementMap;
    }

    private String encode(String stringToEncode) {
        String encodedString = stringToEncode;
        for (String metacharacter : REGEX_METACHARACTERS) {
            encodedString = encodedString.replace(metacharacter, ESCAPE_CHAR + metacharacter);
        }
        return encodedString;
    }
}
