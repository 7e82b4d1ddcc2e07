/*
 * Decides whether a request URL is allowed by a configured whitelist of URL patterns. The first
 * isAllowed call loads the enabled flag and the patterns from configuration under double-checked
 * locking, and later calls reuse them. Each check lowercases the URL and needs a full match
 * against one of the patterns. With whitelisting off, every URL, null included, is allowed. The
 * escaping helpers turn a URL with * wildcards into a regex in which only the wildcard keeps a
 * special meaning.
 */
package com.jaldeza.context.image.transformation.processors;

import com.jaldeza.context.common.uri.UriPatternFactory;
import com.jaldeza.context.config.ContextConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.style.ToStringCreator;
import org.springframework.stereotype.Component;

/**
 * This service is used to check incoming request URLs against the patterns of the configured white list, when
 * whitelisting is enabled.
 */
@Component
public class UrlWhitelistChecker {
    private static final Logger LOG = LoggerFactory.getLogger(UrlWhitelistChecker.class);
    private static final String WHITELISTING_CONFIG_ENTRY_LOCATION = "image.whitelist";
    private static final String ENABLED_CONFIG_ENTRY_NAME = WHITELISTING_CONFIG_ENTRY_LOCATION + ".enabled";
    private static final String URLS_CONFIG_ENTRY_NAME = WHITELISTING_CONFIG_ENTRY_LOCATION + ".urls";
    private static final String ESCAPE_CHAR = "\\";
    /**
     * Backslash comes first so that the escapes added for the later characters are not escaped
     * again.
     */
    private static final String[] REGEX_METACHARACTERS = { "\\", "^", "$", ".", "|", "?", "*", "+", "(", ")", "[", "{" };
    @Autowired
    private ContextConfiguration contextConfiguration;
    private boolean whitelistingEnabled;
    /**
     * Volatile and assigned only after whitelistingEnabled is set, so a thread that sees a
     * non-null set also sees the flag loaded with it; null means not yet loaded.
     */
    private volatile Set<Pattern> whiteList;
    private UriPatternFactory uriPatternFactory = new UriPatternFactory();

    public boolean isAllowed(String url) {
        initialise();
        if (whitelistingEnabled) {
            return urlMatchesWhitelistedEntry(url);
        }
        return true;
    }

    private boolean urlMatchesWhitelistedEntry(String url) {
        if (url != null) {
            // Patterns are built from lowercased configuration values, so lowercasing here makes
            // matching case-insensitive.
            String lowerUrl = url.toLowerCase();
            for (Pattern whiteListedUrl : whiteList) {
                // matches() needs the whole URL to fit the pattern, so an enabled whitelist with
                // no entries rejects every URL.
                if (whiteListedUrl.matcher(lowerUrl).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void initialise() {
        if (whiteList == null) {
            initialiseWhitelistFromConfig();
        }
    }

    private synchronized void initialiseWhitelistFromConfig() {
        // Checked again inside the lock so that threads that raced past the first null check do
        // not load the configuration a second time.
        if (whiteList == null) {
            Set<Pattern> wipWhitelist = new HashSet<Pattern>();
            whitelistingEnabled = contextConfiguration.is(ENABLED_CONFIG_ENTRY_NAME);
            LOG.debug("URI Whitelist enabled : {}", whitelistingEnabled);
            if (whitelistingEnabled) {
                @SuppressWarnings("unused")
                Map<String, String> urlWildcardCharsAndReplacementMap = getUrlWildcardReplacementMap();
                // e.g. foo.url=http://example.net
                Map<String, String> configuredWhitelist = contextConfiguration.stringPropertyValuesAt(URLS_CONFIG_ENTRY_NAME);
                for (Map.Entry<String, String> whitelistEntry : configuredWhitelist.entrySet()) {
                    String whitelistedtUrl = whitelistEntry.getValue();
                    // Null or blank values are skipped rather than compiled into patterns.
                    if (whitelistedtUrl != null && whitelistedtUrl.trim().length() > 0) {
                        Pattern regexForWhitelistedUrl = uriPatternFactory.createPattern(whitelistedtUrl.toLowerCase());
                        wipWhitelist.add(regexForWhitelistedUrl);
                    }
                }
            }
            whiteList = wipWhitelist;
        }
    }

    private String getRegexForUrl(String urlWithWildcards, Map<String, String> wildcardReplacementMap) {
        String encodedUrl = encode(urlWithWildcards);
        for (Map.Entry<String, String> wildcardReplacement : wildcardReplacementMap.entrySet()) {
            String wildcardCharsToReplace = encode(wildcardReplacement.getKey());
            String regexReplacement = wildcardReplacement.getValue();
            encodedUrl = encodedUrl.replace(wildcardCharsToReplace, regexReplacement);
        }
        return encodedUrl;
    }

    private Map<String, String> getUrlWildcardReplacementMap() {
        Map<String, String> urlWildcardReplacementMap = new HashMap<String, String>();
        // * => .*
        urlWildcardReplacementMap.put("*", ".*");
        return urlWildcardReplacementMap;
    }

    private String encode(String stringToEncode) {
        String encodedString = stringToEncode;
        for (String metacharacter : REGEX_METACHARACTERS) {
            // Each occurrence gets a backslash in front; characters not in the list, such as ] and
            // }, pass through unchanged.
            encodedString = encodedString.replace(metacharacter, ESCAPE_CHAR + metacharacter);
        }
        return encodedString;
    }

    protected void setContextConfiguration(ContextConfiguration contextConfiguration) {
        this.contextConfiguration = contextConfiguration;
    }

    @Override
    public String toString() {
        return new ToStringCreator(this).append("whitelistingEnabled", whitelistingEnabled).append("whiteList", whiteList).toString();
    }

}
