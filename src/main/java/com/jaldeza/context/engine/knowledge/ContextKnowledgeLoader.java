/*
 * Loads context knowledge XML into a ContextRepository from a classpath resource, a JAR, an
 * in-memory string, a local file or directory, or an HTTP service. The public load(configuration)
 * first handles a bare HTTP host: it appends the seed endpoint when the repository has no context
 * maps, and otherwise calls check, which compares the service's release header with the latest
 * audit and redirects the configuration to the update endpoint when they differ. After a checksum
 * test against the latest audit for the same relative URI, it dispatches to a source-specific
 * loader. Each source-specific loader ends in the private load(configuration, stream), which runs
 * internalLoad inside a repository session when a repository is set. internalLoad picks an
 * importer from the XML root element and feeds it StAX events. One response object is shared
 * across calls and carries the context map count until reset() replaces it.
 */
package com.jaldeza.context.engine.knowledge;

import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.api.types.Version;
import com.jaldeza.context.common.lang.IoUtils;
import com.jaldeza.context.common.module.ModuleMetas;
import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.engine.knowledge.exceptions.ContextKnowledgeStreamException;
import com.jaldeza.context.engine.repository.ContextRepository;
import com.jaldeza.context.engine.repository.domain.Audit;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;

/**
 * Load device/context knowledge in a {@link com.jaldeza.context.engine.repository.ContextRepository}.
 */
public class ContextKnowledgeLoader {
    private static final Logger LOG = LoggerFactory.getLogger(ContextKnowledgeLoader.class);
    /**
     * Fixed user-agent prefix; openConnection appends '/' and the module version name to it.
     */
    private static final String IMPORTER_USER_AGENT = "sdl/context-knowledge-loader/1.0";
    private static final String CONTEXT_KNOWLEDGE_ERROR = "Context knowledge format not recognised for : ";
    private static final String CONTEXT_KNOWLEDGE_LOAD_ERROR = "Cannot load context knowledge from ";
    private static final String CONTEXT_KNOWLEDGE_LOAD_FROM_STRING_ERROR = "Cannot load context knowledge for string ";
    /**
     * Endpoint names appended by appendEndpointToUrl when the configured URI is only an HTTP host:
     * seed for an empty repository, check to compare releases, update to fetch changes.
     */
    public static final String CONTEXT_SEED_ENDPOINT = "seed";
    public static final String CONTEXT_UPDATE_ENDPOINT = "update";
    public static final String CONTEXT_CHECK_ENDPOINT = "check";
    /**
     * Threshold for the profiling log in internalLoad: a start element reached more than 10 ms
     * after the previous one gets " *** " appended to its log line.
     */
    private static final int SLOW_EVENT_MS = 10;
    /**
     * Initial capacity of the builder that collects header names for the missing-build-id error
     * message.
     */
    private static final int STRING_BUFFER_INITIAL_HEADER_WARNING = 256;
    private int connectTimeOut = 60000;
    /**
     * Shared result of every load on this instance; internalLoad reads its count and writes it
     * back, and the varargs load returns it, so it accumulates until reset() is called.
     */
    private ContextKnowledgeLoaderResponse knowledgeLoaderResponse = new ContextKnowledgeLoaderResponse();
    private int readTimeOut = 10000;

    /**
     * Creates the importer that matches the root element of each XML document in internalLoad.
     */
    @Autowired
    private ContextKnowledgeImporterFactory importerFactory;

    /**
     * Supplies the "source.buildId" value used as the default build id for loads started from a
     * plain URI string.
     */
    @Autowired
    private ContextConfiguration contextConfiguration;

    /**
     * Field initialisers run in declaration order, so the factory gets the initial 60000 ms
     * connect and 10000 ms read values here. The timeout setters rebuild the factory with the
     * new values; setHttpClientFactory replaces the factory itself.
     */
    private SimpleHttpClientFactory httpClientFactory = new SimpleHttpClientFactory(connectTimeOut, readTimeOut);

    public ContextKnowledgeLoader() {
    }

    /**
     * Set connection time out.
     *
     * @param timeOut connection timeout in ms
     */
    public void setConnectTimeOut(final int timeOut) {
        // The factory is rebuilt so that clients created after this call use the new value; a
        // factory given through setHttpClientFactory is replaced here.
        connectTimeOut = timeOut;
        httpClientFactory = new SimpleHttpClientFactory(connectTimeOut, readTimeOut);
    }

    /**
     * Get connection timeout.
     *
     * @return connection timeout in ms
     */
    public int getConnectTimeOut() {
        return connectTimeOut;
    }

    /**
     * Set read timeout.
     *
     * @param readTimeOut read timeout in ms
     */
    public void setReadTimeOut(final int readTimeOut) {
        // Rebuilt like setConnectTimeOut; the existing connect timeout is kept.
        this.readTimeOut = readTimeOut;
        httpClientFactory = new SimpleHttpClientFactory(connectTimeOut, this.readTimeOut);
    }

    /**
     * Get read timeout.
     *
     * @return read timeout in ms
     */
    public int getReadTimeOut() {
        return readTimeOut;
    }

    /**
     * Load a set of context knowledge from a URL / file / classpath location string to a repository.
     *
     * @param repository          {@link com.jaldeza.context.engine.repository.ContextRepository}
     * @param contextMapUrlString array of URI string of content map
     * @return knowledge load operation result {@link ContextKnowledgeLoaderResponse}
     * @throws ContextRepositoryException on technical error loading repository
     * @throws VocabularyException        on error loading vocabularies
     */
    public ContextKnowledgeLoaderResponse load(final ContextRepository repository, final String... contextMapUrlString)
            throws ContextRepositoryException, VocabularyException {
        // Each URI is loaded in turn with the same configured build id. A failure stops the loop,
        // and the URIs after it are not loaded.
        for (String contextMapUrl : contextMapUrlString) {
            load(new ContextKnowledgeLoadConfigurationBuilder(repository).withUri(contextMapUrl)
                    .withBuildId(contextConfiguration.getString("source.buildId")).build());
        }
        // This is the shared field, so the count reflects every load since the last reset, not
        // only these URIs.
        return knowledgeLoaderResponse;
    }

    /**
     * Append endpoint to URL.
     *
     * @param url      to append endpoint to
     * @param endpoint to append
     * @return URL with endpoint appended
     */
    private String appendEndpointToUrl(final String url, final String endpoint) {
        // Adds exactly one slash between base and endpoint: "abc" with "check" gives "abc/check",
        // and "abc/" with "check" also gives "abc/check".
        return url + (url.endsWith("/") ? endpoint : "/" + endpoint);
    }

    /**
     * Check if update needed by calling update service and getting headers.
     *
     * @param loadConfiguration {@link ContextKnowledgeLoadConfiguration} to call update service with
     * @return if context map repository associated with configuration needs updating
     * @throws ContextRepositoryException on errors calling update service
     */
    public ContextKnowledgeLoaderResponse check(final ContextKnowledgeLoadConfiguration loadConfiguration)
            throws ContextRepositoryException {
        // This local response shadows the shared field, so a check never changes the shared count.
        ContextKnowledgeLoaderResponse knowledgeLoaderResponse = new ContextKnowledgeLoaderResponse();
        final ContextRepository repository = loadConfiguration.getRepository();
        // The check request goes to the base URI plus "/check" and uses the same repository; the
        // caller's configuration is not changed at this point.
        ContextKnowledgeLoadConfiguration checkConfiguration = new ContextKnowledgeLoadConfigurationBuilder(repository)
                .withUri(appendEndpointToUrl(loadConfiguration.getUriAsString(), CONTEXT_CHECK_ENDPOINT)).build();
        String repositoryReleaseIdStr = null;
        HttpClient httpClient = httpClientFactory.getDefaultHttpClient();
        HttpResponse httpResponse;
        try {
            // A URL that cannot become a URI is treated as a caller error
            // (IllegalArgumentException); an I/O failure is wrapped in ContextRepositoryException.
            HttpGet request = new HttpGet(checkConfiguration.getUrl().toURI());
            httpResponse = httpClient.execute(request);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Unable to convert link to URL.", e);
        } catch (IOException e) {
            throw new ContextRepositoryException(CONTEXT_KNOWLEDGE_LOAD_ERROR + checkConfiguration.getUrl(), e);
        }
        // A missing release header yields null, and null never equals a stored id, so the outcome
        // is then always "update needed".
        Header repositoryReleaseId = httpResponse.getFirstHeader("X-Context-Repository-Release");
        repositoryReleaseIdStr = repositoryReleaseId == null ? null : repositoryReleaseId.getValue();
        // Only the headers are used, so the client's connection manager is shut down before the
        // repository is queried.
        httpClient.getConnectionManager().shutdown();

        // The latest audit is read inside a repository session; a null audit means nothing has
        // been recorded yet.
        final Audit latestAudit = repository.withSession(new Callable<Audit>() {
            @Override
            public Audit call() throws Exception {
                return repository.findLatestAudit();
            }
        });

        String lastRepositoryReleaseId = latestAudit == null ? null : latestAudit.getRepositoryReleaseId();
        // No update is reported only when the audit has a non-null release id equal to the header
        // value.
        if (lastRepositoryReleaseId != null && lastRepositoryReleaseId.equals(repositoryReleaseIdStr)) {
            LOG.debug("No update required because repository release id header from check endpoint matches the last one in Audit entry.");
            knowledgeLoaderResponse.setUpdateNeeded(false);
        } else {
            LOG.debug("Update required since repository release ID {} does not match last audit release ID {}", repositoryReleaseIdStr,
                    (latestAudit == null ? null : latestAudit.getRepositoryReleaseId()));

            // The caller's configuration is changed in place: its URI becomes base plus "/update",
            // and load(configuration) goes on to fetch from there.
            loadConfiguration.setUriAsString(appendEndpointToUrl(loadConfiguration.getUriAsString(), CONTEXT_UPDATE_ENDPOINT));
            if (latestAudit != null) {
                // only retrieve changes since last update
                loadConfiguration.setUpdateFrom(latestAudit.getMonth());
            }

            // The -1 count is set on the returned local response, not on the shared one.
            knowledgeLoaderResponse.setUpdateNeeded(true);
            // reset the count
            knowledgeLoaderResponse.setCount(-1);
        }
        return knowledgeLoaderResponse;
    }

    /**
     * Load a context knowledge file from URL / file / classpath location string to a repository.
     *
     * @param loadConfiguration {@link ContextKnowledgeLoadConfiguration}
     * @return resulting {@link ContextKnowledgeLoaderResponse}
     * @throws ContextRepositoryException on technical error loading repository
     * @throws VocabularyException        on error loading vocabularies
     */
    public ContextKnowledgeLoaderResponse
    load(final ContextKnowledgeLoadConfiguration loadConfiguration) throws ContextRepositoryException, VocabularyException {

        final ContextRepository repository = loadConfiguration.getRepository();
        // The URI counts as a bare host when it starts with "http" and its path is blank after all
        // slashes are removed: a path of "" or "/" qualifies, but "/x" does not.
        if (loadConfiguration.getUriAsString() != null && loadConfiguration.getUriAsString().startsWith("http")
                && StringUtils.isBlank(loadConfiguration.getUrl().getPath().replaceAll("/", ""))) {
            // An empty repository gets the full seed; a populated one is checked first and may
            // skip the load entirely.
            if (!repository.hasContextMaps()) {
                loadConfiguration.setUriAsString(appendEndpointToUrl(loadConfiguration.getUriAsString(), CONTEXT_SEED_ENDPOINT));
            } else {
                ContextKnowledgeLoaderResponse contextKnowledgeLoaderResponse = check(loadConfiguration);
                if (!contextKnowledgeLoaderResponse.getUpdateNeeded()) {
                    // Returns before the checksum test and afterLoad, leaving the shared response
                    // untouched.
                    return contextKnowledgeLoaderResponse;
                }
            }

        }
        // Marked on the shared response for every load that gets past the check step, including
        // file, classpath and JAR loads.
        knowledgeLoaderResponse.setUpdateNeeded(true);

        // Skip loading when the latest audit entry for this URI already has the same checksum
        if (!isUpdateNeededByChecksum(loadConfiguration)) {
            // Skipping here also skips afterLoad.
            return knowledgeLoaderResponse;
        }

        try {
            // The source is chosen in this order: classpath resource, JAR resource, inline
            // content, then the URI itself, which is parsed to pick between a URL, a file URI and
            // a plain path.
            if (loadConfiguration.isClassPathResource()) {
                loadFromClassPath(loadConfiguration);
            } else if (loadConfiguration.isJarResource()) {
                loadFromJar(loadConfiguration);
            } else if (loadConfiguration.getContent() != null) {
                loadFromStringContent(loadConfiguration);
            } else {
                URI uri = null;
                boolean isAbsolute;
                try {
                    // A string that does not parse as a URI is treated as a relative file path;
                    // uri is still null in the trace message in that case.
                    uri = new URI(loadConfiguration.getUriAsString());
                    isAbsolute = uri.isAbsolute();
                } catch (URISyntaxException e) {
                    // ignore and try via file
                    LOG.trace("URI " + uri + " is not valid", e);
                    isAbsolute = false;
                }

                // Absolute URIs with a "file" scheme are read from disk; any other scheme goes
                // through the HTTP client in loadFromUrl.
                if (isAbsolute && !loadConfiguration.isFileResource()) {
                    if ("file".equals(uri.getScheme())) {
                        loadFromFile(loadConfiguration, new File(uri));
                    } else {
                        loadFromUrl(loadConfiguration);
                    }
                } else {
                    File file;
                    if (loadConfiguration.isFileResource()) {
                        // File resources are resolved through their URL, so the stored string must
                        // form a valid URL and URI.
                        file = new File(loadConfiguration.getUrl().toURI());
                    } else {
                        file = new File(loadConfiguration.getUriAsString());
                    }
                    if (file.exists()) {
                        if (file.isDirectory()) {
                            LOG.debug("Loading from directory {}", file.getName());
                            // Because && binds tighter than ||, every directory is accepted
                            // regardless of its name, while a regular file must end in ".xml" and
                            // must not start with a dot.
                            for (File childFile : file
                                    .listFiles(new FileFilter() {
                                        @Override
                                        public boolean accept(final File pathname) {
                                            return pathname.isDirectory()
                                                    || !pathname.getName().startsWith(".")
                                                    && pathname.getName().endsWith(".xml");
                                        }
                                    })) {
                                // Each child goes through the full public load on a cloned
                                // configuration, so every file gets its own checksum test and
                                // afterLoad, and subdirectories are walked recursively.
                                load(loadConfiguration.clone().withUriAsString(childFile.toURI().getPath()));
                            }
                        } else {
                            LOG.debug("Loading context knowledge from file {}", file);
                            // The configuration is rebuilt with the file's URL form so that later
                            // steps see a file URL instead of the original path string.
                            loadFromFile(new ContextKnowledgeLoadConfigurationBuilder(loadConfiguration)
                                    .withUri(file.toURI().toURL().toExternalForm()).build(), file);
                        }
                    } else {
                        // A path that does not exist fails the load instead of being skipped.
                        throw new ContextRepositoryException(CONTEXT_KNOWLEDGE_LOAD_ERROR
                                + loadConfiguration.getUriAsString() + ".  File does not exist");
                    }
                }
            }
        } catch (MalformedURLException e) {
            // Each checked parse or URL error from the branches above is wrapped with the original
            // URI string.
            throw new ContextRepositoryException(CONTEXT_KNOWLEDGE_LOAD_ERROR
                    + loadConfiguration.getUriAsString(), e);
        } catch (URISyntaxException e) {
            throw new ContextRepositoryException(CONTEXT_KNOWLEDGE_LOAD_ERROR
                    + loadConfiguration.getUriAsString(), e);
        } catch (XMLStreamException e) {
            throw new ContextRepositoryException(CONTEXT_KNOWLEDGE_LOAD_ERROR
                    + loadConfiguration.getUriAsString(), e);
        } catch (FileNotFoundException e) {
            throw new ContextRepositoryException(CONTEXT_KNOWLEDGE_LOAD_ERROR + loadConfiguration.getUriAsString(), e);
        }
        // Runs once for each successful call; a directory load therefore runs it after each child
        // and once more for the directory itself.
        afterLoad(loadConfiguration);
        return knowledgeLoaderResponse;
    }

    /**
     * Returns true when there is no checksum or the update URI has an unrecognised format;
     * otherwise it returns false only when the latest audit for the same relative URI stores an
     * equal checksum. For example, "a1" against a stored "a1" skips the load, while a stored "b2",
     * a null checksum or no audit loads it.
     */
    private boolean isUpdateNeededByChecksum(final ContextKnowledgeLoadConfiguration loadConfiguration) throws ContextRepositoryException {
        if (loadConfiguration.getChecksum() == null || !loadConfiguration.getContextKnowledgeUpdateUri().isRecognisedFormat()) {
            return true;
        }
        final Audit foundByChecksumLatestAudit = loadConfiguration.getRepository().withSession(new Callable<Audit>() {
            @Override
            public Audit call() throws Exception {
                return loadConfiguration.getRepository().findLatestAuditByRelativeUri(loadConfiguration.getContextKnowledgeUpdateUri().getRelativeUri());
            }
        });
        return foundByChecksumLatestAudit == null || foundByChecksumLatestAudit.getCheckSum() == null || !foundByChecksumLatestAudit.getCheckSum().equals(loadConfiguration.getChecksum());
    }

    private void loadFromClassPath(final ContextKnowledgeLoadConfiguration loadConfiguration)
            throws ContextRepositoryException, VocabularyException {
        // The classpath stream is parsed through the shared private load. I/O and stream-format
        // errors are wrapped, and a failure to close the stream is only logged.
        String classpathResourceUri = loadConfiguration.getClassPathResourcePath();
        LOG.debug("Loading resource from classpath : {}", classpathResourceUri);
        ClassPathResource classPathResource = new ClassPathResource(classpathResourceUri);

        InputStream inputStream = null;
        try {
            inputStream = classPathResource.getInputStream();
            load(loadConfiguration, inputStream);
        } catch (IOException e) {
            throw new ContextRepositoryException("Cannot load context knowledge from classpath " + classpathResourceUri, e);
        } catch (ContextKnowledgeStreamException e) {
            throw new ContextRepositoryException("Cannot load context knowledge from classpath " + classpathResourceUri, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOG.error("Cannot close URL input stream for " + loadConfiguration.getUrl(), e);
                }
            }
        }
    }

    /**
     * When the JAR file does not exist, this returns without loading anything and without an
     * error.
     */
    private void loadFromJar(final ContextKnowledgeLoadConfiguration loadConfiguration) throws ContextRepositoryException {
        String jarResourceUri = loadConfiguration.getJarResourcePath();
        LOG.debug("Loading resource from JAR : {}", jarResourceUri);
        File file = new File(jarResourceUri);
        final boolean exists = file.exists();
        if (exists) {
            JarInputStream jarInputStream = null;
            FileInputStream fis = null;
            JarFile jarFile = null;
            try {
                fis = new FileInputStream(jarResourceUri);
                // Entries are listed with a JarInputStream, but each entry's content is read
                // through a separate JarFile opened on the same path.
                jarInputStream = new JarInputStream(fis);
                jarFile = new JarFile(jarResourceUri);
                JarEntry jarEntry;
                while ((jarEntry = jarInputStream.getNextJarEntry()) != null) {
                    // Only ".xml" entries whose names do not start with a dot are loaded. They use
                    // the private load directly, so there is no checksum test per entry.
                    if (!jarEntry.getName().startsWith(".") && jarEntry.getName().endsWith(".xml")) {
                        LOG.debug("Processing {}", jarEntry.getName());
                        // The shared configuration is changed for each entry, so after the loop
                        // its URI is the name of the last XML entry, and afterLoad in the caller
                        // sees that value.
                        loadConfiguration.setUriAsString(jarEntry.getName());
                        load(loadConfiguration, jarFile.getInputStream(jarEntry));
                    }
                }
            } catch (Exception ignore) {
                // Every exception from reading or importing, including vocabulary errors, is
                // wrapped as a ContextRepositoryException naming the JAR path.
                throw new ContextRepositoryException(CONTEXT_KNOWLEDGE_LOAD_ERROR + jarResourceUri, ignore);
            } finally {
                if (jarInputStream != null) {
                    try {
                        jarInputStream.close();
                    } catch (IOException ioEx) {
                        LOG.error("Cannot close JAR input stream for " + loadConfiguration.getUrl(), ioEx);
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioEx) {
                        LOG.error("Cannot close file input stream for " + loadConfiguration.getUrl(), ioEx);
                    }
                }
                if (jarFile != null) {
                    try {
                        jarFile.close();
                    } catch (IOException ioEx) {
                        LOG.error("Cannot close jar file for " + loadConfiguration.getUrl(), ioEx);
                    }
                }
            }
        }
    }

    private void loadFromStringContent(final ContextKnowledgeLoadConfiguration loadConfiguration)
            throws ContextRepositoryException {
        // The whole content string is logged at debug level, and it is also quoted in every error
        // message below.
        LOG.debug("Loading context knowledge from String : {}", loadConfiguration.getContent());
        InputStream inputStream = null;
        try {
            // The content is encoded as UTF-8 bytes before parsing. Vocabulary errors are also
            // converted into ContextRepositoryException here.
            inputStream = new ByteArrayInputStream(loadConfiguration.getContent().getBytes("UTF-8"));
            load(loadConfiguration, inputStream);
        } catch (VocabularyException e) {
            throw new ContextRepositoryException(CONTEXT_KNOWLEDGE_LOAD_FROM_STRING_ERROR
                    + "'" + loadConfiguration.getContent() + "'", e);
        } catch (ContextRepositoryException e) {
            throw new ContextRepositoryException(CONTEXT_KNOWLEDGE_LOAD_FROM_STRING_ERROR
                    + "'" + loadConfiguration.getContent() + "'", e);
        } catch (UnsupportedEncodingException e) {
            throw new ContextRepositoryException(CONTEXT_KNOWLEDGE_LOAD_FROM_STRING_ERROR
                    + "'" + loadConfiguration.getContent() + "'", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Unlike the other loaders, a failure to close the stream is thrown rather
                    // than only logged.
                    throw new ContextRepositoryException("Cannot close URL input stream for "
                            + loadConfiguration.getContent(), e);
                }
            }
        }
    }

    private void loadFromFile(final ContextKnowledgeLoadConfiguration loadConfiguration, final File file)
            throws VocabularyException, ContextRepositoryException, FileNotFoundException {
        LOG.debug("Loading context knowledge from File : {}", loadConfiguration.getUrl());
        InputStream inputStream = null;
        try {
            // A FileNotFoundException propagates to the public load, which wraps it with the
            // configured URI.
            inputStream = new FileInputStream(file);
            load(loadConfiguration, inputStream);
        } finally {
            IoUtils.close(inputStream);
        }
    }

    private void loadFromUrl(final ContextKnowledgeLoadConfiguration loadConfiguration)
            throws XMLStreamException, URISyntaxException, ContextRepositoryException, VocabularyException {
        LOG.debug("Loading context knowledge from URL : {}", loadConfiguration.getUrl());
        InputStream inputStream = null;
        boolean loaded = true;
        try {
            // openConnection may store the build id and the repository release id on the
            // configuration before the body is parsed.
            inputStream = openConnection(loadConfiguration);
            load(loadConfiguration, inputStream);
            loaded = true;
        } catch (MalformedURLException e) {
            throw new ContextRepositoryException(CONTEXT_KNOWLEDGE_LOAD_ERROR + loadConfiguration.getUrl(), e);
        } catch (IOException e) {
            throw new ContextRepositoryException(CONTEXT_KNOWLEDGE_LOAD_ERROR + loadConfiguration.getUrl(), e);
        } catch (URISyntaxException e) {
            throw new ContextRepositoryException(CONTEXT_KNOWLEDGE_LOAD_ERROR + loadConfiguration.getUrl(), e);
        } catch (ContextKnowledgeStreamException e) {
            try {
                LOG.warn("Response from {} is {}", loadConfiguration.getUrl(), IoUtils.toString(openConnection(loadConfiguration)));
            } catch (IOException ioe) {
                LOG.warn("Response from update service was not as expected : {}", ioe.getMessage());
                LOG.trace("Exception context for \"Response from update service was not as expected\" WARN", ioe);
            }
            throw new ContextRepositoryException(CONTEXT_KNOWLEDGE_LOAD_ERROR + loadConfiguration.getUrl(), e);
        } finally {
            // The parsed stream is closed in every case, whether or not loading succeeded.
            IoUtils.close(inputStream);
            if (!loaded) {
                String contextKnowledgeAsString = null;
                InputStream inputStreamForWarning = null;
                try {
                    inputStreamForWarning = openConnection(loadConfiguration);
                } catch (IOException e) {
                    LOG.error("Cannot get content of input stream from "
                            + loadConfiguration.getUriAsString(), e);
                } finally {
                    IoUtils.close(inputStreamForWarning);
                }
                LOG.warn("Context knowledge at {} not loaded : {}", loadConfiguration.getUriAsString(), contextKnowledgeAsString);
            }
        }
    }

    /**
     * Open a connection to a URL from {@link ContextKnowledgeLoadConfiguration}.
     *
     * @param configuration {@link ContextKnowledgeLoadConfiguration}
     * @return {@link InputStream} from URL
     * @throws IOException                on error opening connection
     * @throws URISyntaxException         on error parsing URL from URI field of configuration
     * @throws ContextRepositoryException when the module version is not available
     */
    private InputStream openConnection(final ContextKnowledgeLoadConfiguration configuration)
            throws IOException, URISyntaxException, ContextRepositoryException {
        LOG.debug("Opening connection to {}", configuration.getUrl());
        // The GET request is built for any protocol; headers and a user agent are added only when
        // the protocol starts with "http".
        HttpGet request = new HttpGet(configuration.getUrl().toURI());

        if (configuration.getUrl().getProtocol().startsWith("http")) {
            // Headers from the configuration are copied first, so a configured user agent takes
            // priority over the default one.
            for (Map.Entry<String, String> header : configuration.getHeaders().entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
            // Request headers are matched ignoring case, so any user agent header already set
            // suppresses the default user agent.
            if (!request.containsHeader("user-agent")) {
                // A null module version aborts the request instead of sending an incomplete user
                // agent.
                Version currentVersion = ModuleMetas.newModuleMeta().getVersion();
                if (currentVersion == null) {
                    throw new ContextRepositoryException("CWD Version MUST not be null.");
                }
                request.setHeader("user-agent", IMPORTER_USER_AGENT + '/' + currentVersion.getName());
            }
        }

        HttpClient httpClient = httpClientFactory.getDefaultHttpClient();

        // Any status other than 200 becomes a ConnectException. Since that is an IOException, the
        // callers' IOException handlers wrap it as a load error.
        HttpResponse resp = httpClient.execute(request);
        int statusCode = resp.getStatusLine().getStatusCode();
        LOG.debug("Response status code from {} is {}", configuration.getUrl(), statusCode);
        if (statusCode != HttpStatus.SC_OK) {
            throw new ConnectException(resp.getStatusLine().getReasonPhrase());
        } else if (configuration.getUrl().getProtocol().startsWith("http") && configuration.isEntryPoint()) {
            Header buildIdHeader = resp.getFirstHeader("X-Context-Build-Id");
            String buildId = buildIdHeader == null ? null : buildIdHeader.getValue();

            Header repositoryReleaseId = resp.getFirstHeader("X-Context-Repository-Release");
            String repositoryReleaseIdStr = repositoryReleaseId == null ? null : repositoryReleaseId.getValue();
            // The release id is stored only when present; a missing header is logged and leaves
            // any earlier value on the configuration.
            if (repositoryReleaseIdStr != null) {
                configuration.setRepositoryReleaseId(repositoryReleaseIdStr);
            } else {
                LOG.warn("No repository release ID is provided by update service");
            }

            if (buildId == null) {
                LOG.warn("No service build ID is provided by update service");
                // The lowercase service header is the fallback; a value found there is prefixed as
                // shown before use.
                Header serviceBuildIdHeader = resp.getFirstHeader("x-context-service-build-id");
                buildId = serviceBuildIdHeader == null ? null : serviceBuildIdHeader.getValue();
                if (buildId == null) {
                    String availableHeaders = getAvailableHeaders(resp);
                    // The header list ends with ", ", and the substring removes it: "A, B, "
                    // becomes "A, B".
                    throw new IllegalStateException("Build ID has not been provided by service in header " +
                            "X-Context-Build-Id or x-context-service-build-id.  Available headers are "
                            + availableHeaders.substring(0, availableHeaders.length() - 2));
                } else {
                    buildId = "7.1" + '-' + buildId;
                }
            }
            LOG.debug("Source Build ID : {}", buildId);
            // This overrides any build id given to the configuration builder.
            configuration.setBuildId(buildId);
        }
        // The body stream is returned open; the caller closes it.
        return resp.getEntity().getContent();
    }

    /**
     * Get headers as string.
     *
     * @param httpResponse response from call to update service
     * @return headers as string
     */
    private String getAvailableHeaders(final HttpResponse httpResponse) {
        // Every header name is followed by ", ", including the last one, which callers trim off.
        StringBuilder headers = new StringBuilder(STRING_BUFFER_INITIAL_HEADER_WARNING);
        for (Header header : httpResponse.getAllHeaders()) {
            headers.append(header.getName()).append(", ");
        }
        return headers.toString();
    }

    /**
     * Load device from an {@link InputStream} in a transaction.
     *
     * @param configuration knowledge load configuration {@link ContextKnowledgeLoadConfiguration}
     * @param inputStream   device knowledge {@link InputStream}
     * @throws ContextRepositoryException on technical error while adding device
     */
    private void loadInTransaction(final ContextKnowledgeLoadConfiguration configuration, final InputStream inputStream)
            throws ContextRepositoryException {
        // The whole XML import runs inside one repository session, so the import and its bucket
        // reassignment share the same session.
        configuration.getRepository().withSession(new Callable<Void>() {
            @Override
            public Void call() throws VocabularyException, ContextRepositoryException {
                internalLoad(configuration, inputStream);
                return null;
            }
        });
    }

    /**
     * Load a context knowledge file.
     *
     * @param configuration {@link ContextKnowledgeLoadConfiguration}
     * @param inputStream   for the context file to load
     * @throws VocabularyException        on error creating new vocabulary information
     * @throws ContextRepositoryException on technical error loading repository
     */
    private void internalLoad(final ContextKnowledgeLoadConfiguration configuration, final InputStream inputStream)
            throws VocabularyException, ContextRepositoryException {
        LOG.debug("Loading context knowledge from {}", configuration.getUriAsString());

        XMLInputFactory xMLInputFactory = XMLInputFactory.newInstance();
        // External entities are switched off, and the resolver returns an empty stream for any
        // entity, so entity references resolve to no content instead of being fetched.
        xMLInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        xMLInputFactory.setXMLResolver(new XMLResolver() {
            @Override
            public Object resolveEntity(final String publicID, final String systemID, final String baseURI,
                                        final String namespace) throws XMLStreamException {
                return new ByteArrayInputStream(new byte[0]);
            }
        });
        XMLEventReader eventReader;

        ContextKnowledgeImporter importer = null;
        long loopStart = 0;
        boolean timeProfile = false;
        try {
            // Reader creation and event errors become ContextKnowledgeStreamException, which the
            // classpath and URL loaders catch separately from I/O errors.
            eventReader = xMLInputFactory.createXMLEventReader(inputStream);
        } catch (XMLStreamException excp) {
            throw new ContextKnowledgeStreamException("Cannot create context knowledge reader", excp);
        }
        while (eventReader.hasNext()) {
            XMLEvent event;
            try {
                event = eventReader.nextEvent();
            } catch (XMLStreamException e) {
                throw new ContextKnowledgeStreamException("Cannot read context knowledge XML event", e);
            }

            // Until an importer exists, events are skipped until the first start element, whose
            // local name alone picks the importer type; any other root name fails the whole load.
            if (importer == null) {
                if (XMLEvent.START_ELEMENT == event.getEventType()) {
                    StartElement se = event.asStartElement();
                    String localPart = se.getName().getLocalPart();
                    if ("context-knowledge".equals(localPart)) {
                        importer = importerFactory.createInstance("context-knowledge");
                    } else if ("wurfl".equals(localPart)
                            || "wurfl_patch".equals(localPart)) {
                        importer = importerFactory.createInstance("legacy");
                    } else if ("device-knowledge".equals(localPart)) {
                        importer = importerFactory.createInstance("bemoko");
                    } else {
                        throw new ContextKnowledgeStreamException(CONTEXT_KNOWLEDGE_ERROR
                                + localPart);
                    }
                } else {
                    LOG.trace("Event type {} not handled", event.getEventType());
                }

                if (importer != null) {
                    LOG.trace("Created a {} for device importing", importer.getClass().getSimpleName());
                    // The importer gets the configuration, this loader, and the shared count so
                    // far, which lets counts carry across files in one run.
                    importer.setConfiguration(configuration);
                    importer.setLoader(this);
                    importer.setContextMapCount(knowledgeLoaderResponse.getCount());
                }
            } else {
                if (timeProfile && event.getEventType() == XMLEvent.START_ELEMENT) {
                    long elapsedEvent = System.currentTimeMillis() - loopStart;
                    LOG.info((System.currentTimeMillis() - importer.getStart().getTime()) / 1000
                            + "ms - " + event + " in " + elapsedEvent + "ms"
                            + (elapsedEvent > SLOW_EVENT_MS ? " *** " : ""));
                    loopStart = System.currentTimeMillis();
                }

                // The importer may hand the event to a delegate handler; either handler returning
                // false stops reading, and the remaining events are never consumed.
                ContextKnowledgeImportEventHandler delegatedEventHandler =
                        importer.getDelegatedEventHandler(event);
                if (!(delegatedEventHandler == null
                        ? importer.handle(event)
                        : delegatedEventHandler.handle(importer, event))) {
                    break;
                }
            }
        }

        // When no start element was seen, no importer was created and nothing is updated.
        if (importer != null) {
            // Buckets are reassigned once at the end, not per event, and only when the importer
            // marked them dirty and a repository exists.
            if (importer.isBucketsDirty() && configuration.getRepository() != null) {
                LOG.debug("Reassigning buckets since buckets have been updated in this import");
                configuration.getRepository().reassignBuckets();
            }
            // Only a positive count is copied back, so an import that counted nothing keeps the
            // previous shared count.
            if (importer.getContextMapCount() > 0) {
                knowledgeLoaderResponse.setCount(importer.getContextMapCount());
            }
        }
    }

    /**
     * Load a single context map.
     *
     * @param configuration {@link ContextKnowledgeLoadConfiguration}
     * @param inputStream   {@link InputStream}
     * @throws VocabularyException        on error loading vocabulary
     * @throws ContextRepositoryException technical error loading context map
     */
    private void load(final ContextKnowledgeLoadConfiguration configuration, final InputStream inputStream)
            throws VocabularyException, ContextRepositoryException {
        // Without a repository the import runs directly, with no session around it.
        if (configuration.getRepository() != null) {
            loadInTransaction(configuration, inputStream);
        } else {
            internalLoad(configuration, inputStream);
        }
    }

    /**
     * Once a context knowledge has been loaded this method will be called to do any subsequent changes to the ContextRepository based on the loaded changes.
     *
     * @param configuration {@link ContextKnowledgeLoadConfiguration}
     * @throws ContextRepositoryException on technical error updating repository
     */
    private void afterLoad(final ContextKnowledgeLoadConfiguration configuration)
            throws ContextRepositoryException {
        // Lets the repository act on the finished load inside its own session; skipped when there
        // is no repository.
        if (configuration.getRepository() != null) {
            configuration.getRepository().withSession(new Callable<Object>() {
                @Override
                public Object call() {
                    configuration.getRepository().afterLoadComplete(configuration);
                    return null;
                }
            });
        }
    }

    /**
     * If context repository hasn't been initialised then initialise.
     *
     * @param repository {@link com.jaldeza.context.engine.repository.ContextRepository} to check and initialise if need be
     * @throws ContextRepositoryException on error initialising repository
     * @throws VocabularyException        on error creating new vocabulary information
     */
    public void initialiseRepositoryIfNotInitialised(final ContextRepository repository) throws ContextRepositoryException, VocabularyException {
        // Initialisation runs through the full public load using the bundled classpath resource.
        // Because the URI is not HTTP, that means the checksum test, the classpath loader and
        // afterLoad.
        if (!repository.isInitialized()) {
            LOG.debug("Auto initialising context repository ...");

            ContextKnowledgeLoadConfiguration loadConfiguration =
                    new ContextKnowledgeLoadConfigurationBuilder(repository)
                            .withUri("classpath:com/jaldeza/context/engine/repository/config/initialisation.xml")
                            .withBuildId(contextConfiguration.getString("source.buildId")).build();

            load(loadConfiguration);
        }
    }

    /**
     * Build a fresh {@link ContextKnowledgeLoaderResponse}.
     */
    public void reset() {
        // Drops the count and update flag from earlier loads; later varargs loads start from a
        // fresh response.
        knowledgeLoaderResponse = new ContextKnowledgeLoaderResponse();
    }

    public void setHttpClientFactory(SimpleHttpClientFactory httpClientFactory) {
        // A factory set here is discarded by the next setConnectTimeOut or setReadTimeOut call,
        // since those build a new default factory.
        this.httpClientFactory = httpClientFactory;
    }
}
