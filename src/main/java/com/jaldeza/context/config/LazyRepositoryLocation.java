/*
 * Resolves a repository location string in its initialize() override, which supplies the value for
 * the LazyString base class. For repository type "res" the configured value is returned untouched.
 * Otherwise FileUtils.findRelativeFile resolves the configured value relative to this class. When
 * no file is found, the result falls back to null or to the configured string, depending on a
 * flag. The constructor only stores its three arguments, and all lookup and logging happen in
 * initialize().
 */
package com.jaldeza.context.config;

import com.jaldeza.context.common.io.FileUtils;
import com.jaldeza.context.common.lang.LazyString;

import java.io.File;
import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LazyRepositoryLocation extends LazyString {

    private static final Logger LOG = LoggerFactory.getLogger(LazyRepositoryLocation.class);

    private String configuredLocation;
    private String repositoryType;
    /**
     * When true, a location that cannot be found resolves to null; when false, the configured
     * string is returned as it is.
     */
    private boolean ignoreNonExistentRepositoryLocations;

    public LazyRepositoryLocation(String configuredLocation, String repositoryType, boolean ignoreNonExistentRepositoryLocations) {
        this.configuredLocation = configuredLocation;
        this.ignoreNonExistentRepositoryLocations = ignoreNonExistentRepositoryLocations;
        this.repositoryType = repositoryType;
    }

    @Override
    protected String initialize() {
        LOG.debug("Discovering repository location {} : {}", repositoryType, configuredLocation);
        // Type "res" skips the file lookup entirely, so the configured string is used verbatim;
        // the literal comes first, so a null type simply falls through to the lookup.
        if ("res".equals(repositoryType)) {
            LOG.debug("Repository type is \"res\", returning repository location as configured {}", configuredLocation);
            return configuredLocation;
        }

        String candidateLocation;
        try {
            candidateLocation = FileUtils.findRelativeFile(configuredLocation, LazyRepositoryLocation.class);
        } catch (FileNotFoundException e) {
            LOG.trace("Exception context for \"Cannot find repository\" ERROR", e);
            // Both branches log at error level; the flag only decides whether callers get null or
            // the unresolved configured string back.
            if (getIgnoreNonExistentRepositoryLocations()) {
                LOG.error("Cannot find repository at {}, returning null : {}", configuredLocation, e.getMessage());
                return null;
            } else {
                LOG.error("Cannot find repository at {} : {}", configuredLocation, e.getMessage());
                return configuredLocation;
            }
        }

        // a file should also be writable
        File file = new File(candidateLocation);
        // Lack of write access is only logged; the located path is still returned.
        if (!file.canWrite()) {
            LOG.error("Cannot write to folder: {}", candidateLocation);
        }

        LOG.info("Repository located at {}", candidateLocation);
        return candidateLocation;
    }

    public boolean getIgnoreNonExistentRepositoryLocations() {
        return ignoreNonExistentRepositoryLocations;
    }
}
