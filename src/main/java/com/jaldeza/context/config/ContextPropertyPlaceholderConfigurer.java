/*
 * Spring placeholder configurer that rewrites two known keys before placeholders are resolved and
 * can resolve values lazily. postProcessProperties copies the properties, turning update.directory
 * into a URI path and wrapping repository.location in a LazyRepositoryLocation. resolvePlaceholder
 * then unwraps any LazyString only when a placeholder asks for it.
 */
package com.jaldeza.context.config;

import com.jaldeza.context.common.lang.LazyString;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class ContextPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

    private static final Logger LOG = LoggerFactory.getLogger(ContextPropertyPlaceholderConfigurer.class);

    /**
     * Passed into each LazyRepositoryLocation when properties are post-processed, so it must be
     * set before processing runs.
     */
    private boolean ignoreNonExistentRepositoryLocations = false;

    @Override
    protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties properties) {
        super.processProperties(beanFactory, postProcessProperties(properties));
    }

    protected Properties postProcessProperties(Properties properties) {
        Properties postProcessedProperties = new Properties();

        LOG.debug("Post processing properties from context configuration");
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            Object value = entry.getValue();
            if (entry.getKey().equals("update.directory")) {
                // The value is cast to String, so this key must hold text. toURI().getPath() gives
                // an absolute, slash-separated path; a relative "updates" resolves against the
                // working directory and ends with a slash if it is an existing directory.
                File file = new File((String) entry.getValue());
                value = file.toURI().getPath();
                LOG.debug("Resolving path {} as {}", entry.getKey(), value);
            } else if (entry.getKey().equals("repository.location")) {
                // repository.type is read from the incoming properties, not from the copy, so the
                // order of keys does not matter.
                value = new LazyRepositoryLocation((String) value, properties.getProperty("repository.type"),
                        getIgnoreNonExistentRepositoryLocations());
            }
            // Properties cannot store null values, so null entries are skipped.
            if (value == null) {
                LOG.debug("Ignoring null property {}", entry.getKey());
                continue;
            }
            LOG.trace("Setting property {} = {}", entry.getKey(), value);
            postProcessedProperties.put(entry.getKey(), value);
        }
        return postProcessedProperties;
    }

    @Override
    protected String resolvePlaceholder(String placeholder, Properties properties) {
        Object value = properties.get(placeholder);
        if (value instanceof LazyString) {
            return ((LazyString) value).get();
        }
        if (value instanceof String) {
            return (String) value;
        }
        // Any value that is neither LazyString nor String is reported to Spring as unresolved.
        return null;
    }

    public void setIgnoreNonExistentRepositoryLocations(boolean ignoreNonExistentRepositoryLocations) {
        this.ignoreNonExistentRepositoryLocations = ignoreNonExistentRepositoryLocations;
    }

    public boolean getIgnoreNonExistentRepositoryLocations() {
        return ignoreNonExistentRepositoryLocations;
    }

}
