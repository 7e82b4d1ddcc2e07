package com.jaldeza.context.engine.knowledge;

import com.jaldeza.context.engine.repository.ContextRepository;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;
import com.jaldeza.context.internal.api.mutable.MutableContextVocabulary;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines and describes context knowledge loading configuration.
 * 
 */
public class ContextKnowledgeLoadConfiguration implements Cloneable {

    /**
     * Constant for classpath URI prefix.
     */
    private static final String CLASSPATH_STAR_URI_PREFIX = "classpath*:";

    /**
     * Constant for classpath URI prefix.
     */
    private static final String CLASSPATH_URI_PREFIX = "classpath:";

    /**
     * Constant for jar URI prefix.
     */
    private static final String JAR_URI_PREFIX = "jar*:";

    /**
     * Constant for file URI prefix.
     */
    private static final String FILE_URI_PREFIX = "file:/";

    /**
     * The repository.
     */
    private ContextRepository repository;

    /**
     * The string content, if any.
     */
    private String content;

    /**
     * The contextKnowledgeUpdateUri.
     */
    private ContextKnowledgeUpdateUri contextKnowledgeUpdateUri;

    /**
     * The Build ID.
     */
    private String buildId;

    /**
     * The max.
     */
    private int max;

    /**
     * The headers.
     */
    private Map<String, String> headers;

    /**
     * The URL.
     * Cached, reset whenever the URI changes.
     */
    private URL url;

    /**
     * Used while processing XML context maps.
     */
    private String importIdMatch;

    /**
     * Whether to provide verbose log messages while importing context map files of not.
     */
    private boolean verbose = true;

    /**
     * The Context vocabulary.
     */
    private MutableContextVocabulary contextVocabulary;

    /**
     * Whether the uri is an entry point.
     */
    private boolean entryPoint = true;

    /**
     * The month.
     */
    private long month;

    /**
     * The update from.
     */
    private long updateFrom;

    /**
     * The checksum.
     */
    private String checksum;

    /**
     * Whether there are imports or not.
     */
    private boolean containsImports;

    /**
     * The repositoryReleaseId.
     */
    private String repositoryReleaseId;

    /**
     * Default constructor.
     */
    public ContextKnowledgeLoadConfiguration() {
    }

    /**
     * Setter for content.
     * @param content content
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Getter for content.
     * @return content
     */
    public String getContent() {
        return content;
    }

    /**
     * Getter for month.
     * @return month
     */
    public long getMonth() {
        return month;
    }

    /**
     * Setter for month.
     * @param month month
     */
    public void setMonth(long month) {
        this.month = month;
    }

    /**
     * Getter for updateFrom.
     * @return updateFrom
     */
    public long getUpdateFrom() {
        return updateFrom;
    }

    /**
     * Setter for updateFrom.
     * @param updateFrom updateFrom
     */
    public void setUpdateFrom(long updateFrom) {
        this.updateFrom = updateFrom;
    }

    /**
     * Getter for checksum.
     * @return checksum
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * Setter for checksum.
     * @param checksum checksum
     */
    public void setChecksum(String checksum) {
        // Null means "no checksum". An empty string is rejected so the two cases cannot be
        // confused.
        if (checksum != null && checksum.length() == 0) {
            throw new IllegalStateException("Setting empty checksum is not permitted, please either set null checksum or non-empty string checksum");
        }

        this.checksum = checksum;
    }

    /**
     * Checks if it contains imports.
     * @return true if it contains imports.
     */
    public boolean isContainsImports() {
        return containsImports;
    }

    /**
     * Setter for containsImports.
     * @param containsImports containsImports
     */
    public void setContainsImports(boolean containsImports) {
        this.containsImports = containsImports;
    }

    public String getRepositoryReleaseId() {
        return repositoryReleaseId;
    }

    public void setRepositoryReleaseId(String repositoryReleaseId) {
        this.repositoryReleaseId = repositoryReleaseId;
    }

    /**
     * Getter for max.
     * @return max
     */
    public int getMax() {
        return max;
    }

    /**
     * Setter for max.
     * @param max max
     */
    public void setMax(int max) {
        this.max = max;
    }

    /**
     * Getter for URI as String.
     * @return URI as String
     */
    public String getUriAsString() {
        // Null when no URI has been set.
        return contextKnowledgeUpdateUri == null ? null : contextKnowledgeUpdateUri.getUriAsString();
    }

    /**
     * Getter for contextKnowledgeUpdateUri.
     * @return contextKnowledgeUpdateUri
     */
    public ContextKnowledgeUpdateUri getContextKnowledgeUpdateUri() {
        return contextKnowledgeUpdateUri;
    }

    /**
     * Setter for contextKnowledgeUpdateUri.
     * @param contextKnowledgeUpdateUriToSet contextKnowledgeUpdateUri
     */
    private void setContextKnowledgeUpdateUri(ContextKnowledgeUpdateUri contextKnowledgeUpdateUriToSet) {
        this.contextKnowledgeUpdateUri = contextKnowledgeUpdateUriToSet;
    }

    /**
     * Getter for url.
     * @return url
     */
    public URL getUrl() {
        // The URL is built once and cached until setUriAsString replaces the URI. A relative URI
        // is rejected before any URL is built. Schemes that java.net.URL does not know, such as
        // classpath:, end up in the MalformedURLException branch.
        if (url == null) {
            try {
                if (!new URI(getUriAsString()).isAbsolute()) {
                    throw new IllegalStateException("Cannot load context repository from non-absolute URL : " + getUriAsString());
                }
            } catch (URISyntaxException e) {
                throw new IllegalStateException("Cannot load context repository from URL : " + getUriAsString(), e);
            }

            try {
                url = new URL(getUriAsString());
            } catch (MalformedURLException e) {
                throw new IllegalStateException("Cannot load context repository from URL : " + getUriAsString(), e);
            }
        }
        return url;
    }

    /**
     * Setter for uriAsString.
     * @param uriAsString uriAsString
     */
    public void setUriAsString(String uriAsString) {
        // Drops the cached URL so that getUrl rebuilds it from the new URI.
        this.contextKnowledgeUpdateUri = new ContextKnowledgeUpdateUri(uriAsString);
        this.url = null;
    }

    /**
     * Builder method to set content.
     * @param contentToSet content
     * @return current instance
     */
    public ContextKnowledgeLoadConfiguration withStringContent(String contentToSet) {
        setContent(contentToSet);
        return this;
    }

    /**
     * Builder method to set uriAsString.
     * @param uriAsStringToSet uriAsString
     * @return current instance
     */
    public ContextKnowledgeLoadConfiguration withUriAsString(String uriAsStringToSet) {
        setUriAsString(uriAsStringToSet);
        return this;
    }

    /**
     * Getter for the repository.
     * @return repository
     */
    public ContextRepository getRepository() {
        return repository;
    }

    /**
     * Setter for repository.
     * @param repository repository
     */
    public void setRepository(ContextRepository repository) {
        this.repository = repository;
    }

    /**
     * Getter for headers.
     * @return headers
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Setter for headers.
     * @param headers headers
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Clones current instance.
     * It does not clone contextVocabulary
     * @return the copy
     */
    @Override
    public ContextKnowledgeLoadConfiguration clone() {
        // A new instance is filled field by field. Headers get a new map, while the repository,
        // vocabulary and update URI object are shared. Content and the cached URL are not carried
        // over; the URL is rebuilt on first use.
        ContextKnowledgeLoadConfiguration newConfiguration = new ContextKnowledgeLoadConfiguration();
        if (headers != null) {
            newConfiguration.setHeaders(new HashMap<String, String>(headers));
        }
        // The build ID is copied directly, since setBuildId rejects null and a build ID that was
        // never set is null.
        newConfiguration.buildId = buildId;
        newConfiguration.setMax(max);
        newConfiguration.setRepository(repository);
        newConfiguration.setContextKnowledgeUpdateUri(contextKnowledgeUpdateUri);
        newConfiguration.setImportIdMatch(importIdMatch);
        newConfiguration.setVerbose(verbose);
        newConfiguration.setContextVocabulary(this.contextVocabulary);
        newConfiguration.setEntryPoint(this.entryPoint);
        newConfiguration.setMonth(month);
        newConfiguration.setUpdateFrom(updateFrom);
        // The value was already validated when stored, so this cannot fail.
        newConfiguration.setChecksum(checksum);
        newConfiguration.setContainsImports(containsImports);
        newConfiguration.setRepositoryReleaseId(repositoryReleaseId);
        return newConfiguration;
    }

    // ============================================================================
    // * CONTEXT MAP (from XML) SPECIFIC

    /**
     * Returns the context map source ID to be matched.
     * @return context map source ID to be matched
     */
    public String getContextMapSourceIdMatch() {
        // Reads the same field as getImportIdMatch.
        return importIdMatch;
    }

    /**
     * Setter for importIdMatch.
     * @param importIdMatch importIdMatch
     */
    public void setImportIdMatch(String importIdMatch) {
        this.importIdMatch = importIdMatch;
    }

    /**
     * Getter for importIdMatch.
     * @return importIdMatch
     */
    public String getImportIdMatch() {
        return importIdMatch;
    }

    /**
     * Check if given importId matches internal importIdMatch.
     * @param importId importId
     * @return true if importId matches internal importIdMatch.
     */
    public boolean doesImportIdMatch(String importId) {
        // No filter accepts every ID. Otherwise this is a substring test, e.g. the filter "nokia"
        // accepts "nokia-n95". The ID must be non-null once a filter is set.
        return this.importIdMatch == null || importId.contains(importIdMatch);
    }

    /**
     * Checks if it should import standard contexts.
     * @return true if it can import standard contexts
     */
    public boolean shouldImportStandardContexts() {
        // Standard contexts are imported only when there is no import ID filter.
        return importIdMatch == null;
    }

    // ============================================================================
    // * VERBOSE

    /**
     * Checks if context map should be loaded in verbose mode.
     * @return true if context map should be loaded in verbose mode
     */
    public boolean isVerbose() {
        return verbose;
    }

    /**
     * Sets context map verbose mode.
     * @param verbose
     *            true to set context map verbose mode, false otherwise
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    // ============================================================================
    // * URI AND URL

    /**
     * Checks if Uri String used to load context maps is absolute.
     * @return true if Uri String used to load context maps is absolute
     * @throws ContextRepositoryException context repository exception
     */
    public boolean isAbsoluteUri() throws ContextRepositoryException {
        // Classpath URIs count as absolute without being parsed.
        if (isClassPathResource()) {
            return true;
        } else {
            try {
                return new URI(getUriAsString()).isAbsolute();
            } catch (URISyntaxException e) {
                throw new ContextRepositoryException("Cannot convert uri to absolute URI " + getUriAsString(), e);
            }
        }
    }

    /**
     * Returns the class path resource path.
     * @return the class path resource path
     */
    public String getClassPathResourcePath() {
        // Call only when isClassPathResource is true. Anything not starting with "classpath:" is
        // assumed to start with "classpath*:", e.g. "classpath*:maps/a.xml" gives "maps/a.xml".
        return getUriAsString().startsWith(CLASSPATH_URI_PREFIX) ? getUriAsString().substring(CLASSPATH_URI_PREFIX.length())
                : getUriAsString().substring(CLASSPATH_STAR_URI_PREFIX.length());
    }

    /**
     * Checks if it is a class path resource.
     * @return true if a class path resource
     */
    public boolean isClassPathResource() {
        // A null URI is not a classpath resource.
        return getUriAsString() == null ? false : getUriAsString().startsWith(CLASSPATH_URI_PREFIX)
                || getUriAsString().startsWith(CLASSPATH_STAR_URI_PREFIX);
    }

    /**
     * Returns the jar resource path.
     * @return jar resource path
     */
    public String getJarResourcePath() {
        // Call only when isJarResource is true, e.g. "jar*:maps/a.xml" gives "maps/a.xml".
        return getUriAsString().substring(JAR_URI_PREFIX.length());
    }

    /**
     * Checks if it is a jar resource.
     * @return true if a jar resource
     */
    public boolean isJarResource() {
        return getUriAsString() == null ? false : getUriAsString().startsWith(JAR_URI_PREFIX);
    }

    /**
     * Checks if it is a file resource.
     * @return true if a file resource
     */
    public boolean isFileResource() {
        // The prefix includes the slash, so "file:maps/a.xml" does not count as a file resource.
        return getUriAsString() == null ? false : getUriAsString().startsWith(FILE_URI_PREFIX);
    }

    /**
     * Get URI external form. If context map is a class path resource, 
     * external form is the URI string itself. Otherwise it is a standard URL external form.
     * @return the URI external form
     */
    public String getUrlExternalForm() {
        // Classpath URIs bypass getUrl, which could not build a URL for that scheme.
        if (isClassPathResource()) {
            return getUriAsString();
        } else {
            return getUrl().toExternalForm();
        }
    }

    // ============================================================================
    // * VOCABULARY

    /**
     * Getter for context vocabulary.
     * @return the contextVocabulary
     */
    public MutableContextVocabulary getContextVocabulary() {
        return contextVocabulary;
    }

    /**
     * Setter for context vocabulary.
     * @param contextVocabulary
     *            the contextVocabulary to set
     */
    public void setContextVocabulary(MutableContextVocabulary contextVocabulary) {
        this.contextVocabulary = contextVocabulary;
    }

    // ============================================================================
    // * MISC

    /**
     * Returns the Build ID.
     * @return the Build ID
     */
    public String getBuildId() {
        return buildId;
    }

    /**
     * Sets the build ID.
     * @param buildId the Build ID
     */
    public void setBuildId(String buildId) {
        // Both null and "0" are rejected, so a build ID that has been set is always a real value.
        if (buildId == null) {
            throw new IllegalStateException("Build ID must not be set to null");
        } else if ("0".equals(buildId)) {
            throw new IllegalStateException("Build ID must not be set to 0");
        }
        this.buildId = buildId;
    }


    /**
     * Checks if current URI is an entry point.
     * @return the entry point true if URI is an entry point, false otherwise
     */
    public boolean isEntryPoint() {
        return entryPoint;
    }

    /**
     * Sets if current URI is an entry point.
     * @param entryPoint true if URI is an entry point, false otherwise
     */
    public void setEntryPoint(boolean entryPoint) {
        this.entryPoint = entryPoint;
    }
}
