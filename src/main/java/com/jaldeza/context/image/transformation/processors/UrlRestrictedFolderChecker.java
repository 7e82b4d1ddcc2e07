package com.jaldeza.context.image.transformation.processors;

import com.jaldeza.context.common.uri.UriPatternFactory;
import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.image.api.exception.UriParsingException;
import com.jaldeza.context.image.api.exception.UriRestrictedImageFolderException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Check for image source URLs.
 * There are 2 main checks to perform.
 * 1. The user specified sourcePortion of any imageURL must exist, somewhere in the sourceUrl for that particular source
 * 2. The user specified portion of the image URL must not match any excluded folders
 */
@Component
public class UrlRestrictedFolderChecker {
    /**
     * Configuration keys are built from this prefix, so "image.sources.urls" and
     * "image.sources.excludedFolders" must be renamed together.
     */
    private static final String SOURCES_LOCATION = "image.sources";
    private static final String URLS_CONFIG_LOCATION = SOURCES_LOCATION + ".urls";
    private static final String EXCLUDED_FOLDERS_CONFIG_LOCATION = SOURCES_LOCATION + ".excludedFolders";
    private static final Logger LOG = LoggerFactory.getLogger(UrlRestrictedFolderChecker.class);
    /**
     * Assigned last in initialiseFromConfig, so a non-null value also means excludedFolders is
     * ready; volatile makes both writes visible to threads that skip the lock.
     */
    private volatile Map<String, String> sourcesMap;
    private Map<Pattern, String> excludedFolders;

    @Autowired
    private ContextConfiguration contextConfiguration;

    @Autowired
    private UriPatternFactory uriPatternFactory;

    public UrlRestrictedFolderChecker() {
    }

    /**
     * Performs validation of the imageUrl in conjunction with the named source to ensure that the image is not referenced by
     * an excluded folder AND that the user specified portion of the imageURL is a valid resource location
     * @param imageUrl the image URL
     * @param sourceName The corresponding configured named-source, which must exist as a key in the configured (sources.url) map
     * @throws UriParsingException if the specified imageUrl, when converted to a CanonicalFile, is invalid
     */
    public void validateSourceImageUrl(String imageUrl, String sourceName) throws UriParsingException {
        // Configuration is read lazily on first use, after the injected fields are in place.
        initialise();
        // Only "file" URLs are checked; every other protocol passes unvalidated. A string that is
        // not a URL at all raises UriParsingException here.
        if (createUrl(imageUrl).getProtocol().equals("file")) {
            validateFileUrl(imageUrl, sourceName);
        }
    }

    /**
     * Validates file URLs against the URL configured for the named source. Only (Canonical)File validation is performed
     */
    private void validateFileUrl(String imageUrl, String sourceName) throws UriParsingException {
        String sourceUrl = sourcesMap.get(sourceName);
        if (sourceUrl == null) {
            // An unknown source name is a caller error and is reported as
            // IllegalArgumentException, not UriParsingException.
            throw new IllegalArgumentException("Error, source name \"" + sourceName + "\" cannot be found");
        }
        // Containment is checked first; the excluded-folder check then treats the text after the
        // first sourceUrl.length() characters of imageUrl as the user-supplied part.
        validateImageNotAboveSourceDirectoy(imageUrl, sourceUrl, sourceName);
        validateNoExcludedFolder(imageUrl, sourceUrl, sourceName);
    }

    private void validateImageNotAboveSourceDirectoy(String imageUrl, String sourceUrl, String sourceName) throws UriParsingException {
        if (!isParent(sourceUrl, imageUrl, sourceName)) {
            throw new UriRestrictedImageFolderException("Error, image URL \"" + imageUrl + "\", attempts to access a directory above the sourceUrl \"" + sourceUrl + "\" for named source \"" + sourceName + "\"", imageUrl);
        }
    }

    /**
     * @param sourceUrl The URL of the source (typically folder)
     * @param imageUrl The URL of the image which itself may (or may not) be beneath the source such that the image URL is in one of the directories (folders) which the source references
     * @return true if the canonical image file is the canonical source file or lies beneath it
     */
    private boolean isParent(String sourceUrl, String imageUrl, String sourceName) throws UriParsingException {
        File canonicalSource;
        try {
            canonicalSource = getCanonicalFile(sourceUrl);
        } catch (IOException e) {
            throw new UriParsingException("Error, source \"" + sourceName + "\" (with configured URL \"" + sourceUrl + "\") is invalid", e);
        }

        File canonicalImage;
        try {
            canonicalImage = getCanonicalFile(imageUrl);
        } catch (IOException e) {
            throw new UriParsingException("Error, image URL \"" + imageUrl + "\" is invalid", e);
        }

        // Walk up from the image toward the root. Canonical paths have "." and ".." removed, so
        // "file:/img/../etc/x" never reaches "/img". Example: source /img, image /img/a/b.png
        // tries /img/a/b.png, /img/a, then /img and returns true.
        while (canonicalImage != null) {
            if (canonicalSource.equals(canonicalImage)) {
                return true;
            }
            canonicalImage = canonicalImage.getParentFile();
        }
        return false;
    }

    private void validateNoExcludedFolder(String imageUrl, String sourceUrl, String sourceName) throws UriRestrictedImageFolderException {
        // Example: source "file:/img" and image "file:/img/a%20b/x.png" give "/a b/x.png".
        // Decoding first stops percent-encoded names from escaping the patterns. find() rejects on
        // a match anywhere in this portion.
        String userSpecifiedPortion = getDecodedUrl(imageUrl.substring(sourceUrl.length()));
        for (Pattern excludedFolder : excludedFolders.keySet()) {
            if (excludedFolder.matcher(userSpecifiedPortion).find()) {
                throw new UriRestrictedImageFolderException(new StringBuilder()
                        .append("Error, image URL \"")
                        .append(imageUrl)
                        .append("\", matches an excluded folder pattern \"")
                        .append(excludedFolders.get(excludedFolder))
                        .append("\" (regex=\"")
                        .append(excludedFolder)
                        .append("\")")
                        .append(", named source was = \"")
                        .append(sourceName)
                        .append("\"")
                        .toString(), imageUrl);
            }
        }
    }

    private File createFile(URL url) throws UriParsingException {
        try {
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            throw new UriParsingException("Error source Url \"" + url.toString() + "\" is invalid", e);
        } catch (IllegalArgumentException e) {
            throw new UriParsingException("Error source Url \"" + url.toString() + "\" is invalid", e);
        }
    }

    private URL createUrl(String urlString) throws UriParsingException {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            throw new UriParsingException("Error source Url \"" + urlString + "\" is invalid", e);
        }
    }

    private void initialise() {
        if (sourcesMap == null) {
            initialiseFromConfig();
        }
    }
    /**
     * The null test is repeated under the lock so that only one thread builds the maps.
     */
    private synchronized void initialiseFromConfig() {
        if (sourcesMap == null) {
            Map<String, String> wipSourcesMap = new HashMap<String, String>();
            Map<String, String> configuredSources = contextConfiguration.stringPropertyValuesAt(URLS_CONFIG_LOCATION);
            for (Map.Entry<String, String> sourceEntry : configuredSources.entrySet()) {
                wipSourcesMap.put(sourceEntry.getKey(), sourceEntry.getValue());
            }
            excludedFolders = getExcludedFoldersFromConfig(contextConfiguration);
            // Assigned last so another thread never sees sourcesMap before excludedFolders.
            sourcesMap = wipSourcesMap;
        }
    }

    private Map<Pattern, String> getExcludedFoldersFromConfig(ContextConfiguration config) {
        Map<Pattern, String> excludedFolderRegexPatterns = new HashMap<Pattern, String>();
        String excludedFoldersCsvList = config.getString(EXCLUDED_FOLDERS_CONFIG_LOCATION);
        if (excludedFoldersCsvList != null) {
            List<String> folders = getFoldersFromCsvString(excludedFoldersCsvList);
            for (String configuredFolder : folders) {
                String regexForFolder = configuredFolder;
                if (!isRegexPattern(configuredFolder)) {
                    regexForFolder = "**/" + configuredFolder + "/**";
                }
                LOG.debug("Excluded folder pattern=\"{}\" has regex equivalent=\"{}\"", configuredFolder, regexForFolder);
                // The value keeps the configured text so error messages can show what the user
                // wrote.
                excludedFolderRegexPatterns.put(uriPatternFactory.createPattern(regexForFolder, true), configuredFolder);
            }
        }
        return excludedFolderRegexPatterns;
    }

    private boolean isRegexPattern(String patternAsString) {
        // The length test stops a lone "/" from counting as a regex, because it both starts and
        // ends with a slash.
        return patternAsString.startsWith("/") && patternAsString.endsWith("/") && patternAsString.length() > 1;
    }

    /**
     * @param commaSeparatedList a list of comma separated folders names (and/or regex patterns) to be excluded
     * @return a list of string representing the configured folder names
     */
    private List<String> getFoldersFromCsvString(String commaSeparatedList) {
        List<String> folders = new ArrayList<String>();
        // split using a simple java regex. Note the special escaping handles the complexity required for handling the
        // need to ignore commas if they're "escaped", i.e. preceded with a backslash.
        String[] rawFolders = commaSeparatedList.split("(?<!\\\\),");
        for (String rawFolderName : rawFolders) {
            // Example: "a\,b, ,c" splits into "a\,b", " " and "c", which gives "a,b" and "c".
            // Blank entries from doubled or trailing commas are dropped.
            String folder = rawFolderName.trim().replace("\\,", ",");
            if (folder.length() > 0) {
                folders.add(folder);
            }
        }
        return folders;
    }

    private File getCanonicalFile(String urlString) throws UriParsingException, IOException {
        File file = createFile(createUrl(urlString));
        // "file:" URLs without any folder beneath them need an additional slash
        if (urlString.endsWith(":") && file.isDirectory() && file.isDirectory()) {
            file = createFile(createUrl(urlString + "/"));
        }
        // Filesystem errors surface as IOException, which isParent wraps with the source or image
        // URL.
        return file.getCanonicalFile();
    }

    /**
     * Swallow the checked exception since the UTF-8 encoding should NEVER be unsupported and even if it is, the
     * impact is that the matching of image urls will fall back to the encoded URL.
     */
    private String getDecodedUrl(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    protected void setContextConfiguration(ContextConfiguration contextConfiguration) {
        this.contextConfiguration = contextConfiguration;
    }

    protected void setUriPatternFactory(UriPatternFactory uriPatternFactory) {
        this.uriPatternFactory = uriPatternFactory;
    }
}
