/*
 * Collects key/value pairs into a Properties object and, when enhance() is called, registers a
 * ContextPropertyPlaceholderConfigurer over them as a bean factory post-processor on the wrapped
 * Spring AnnotationConfigApplicationContext. The configurer ignores unresolvable placeholders,
 * never falls back to system properties, runs with order 5 and receives this object's
 * ignore-non-existent-repository flag, which defaults to true. Post-processors added to a Spring
 * context only take effect when the context is refreshed, so enhance() has to run before refresh
 * for these placeholders to be applied.
 */
package com.jaldeza.context.engine;

import com.jaldeza.context.config.ContextPropertyPlaceholderConfigurer;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ApplicationContextPropertyEnhancer {
    private static final Logger LOG = LoggerFactory.getLogger(ApplicationContextPropertyEnhancer.class);

    private final AnnotationConfigApplicationContext applicationContext;
    private final Properties properties = new Properties();
    // order of the placeholder configurer registered by enhance()
    private static final int ENHANCED_PROPERTY_PLACEHOLDER_CONFIGURER_ORDER = 5;

    /**
     * Defaults to true, so unless a caller changes it, the configurer registered by enhance() is
     * told to ignore repository locations that do not exist.
     */
    private boolean ignoreNonExistentRepositoryLocations = true;

    public ApplicationContextPropertyEnhancer(AnnotationConfigApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void enhance() {
        ContextPropertyPlaceholderConfigurer appContextPropertyEnhancer = new ContextPropertyPlaceholderConfigurer();
        appContextPropertyEnhancer.setIgnoreNonExistentRepositoryLocations(false);
        appContextPropertyEnhancer.setBeanName("enhancedPlaceholderConfigurer");
        // In Spring, ordered post-processors with lower order values run first, so this value
        // places the configurer relative to any others in the context.
        appContextPropertyEnhancer.setOrder(ENHANCED_PROPERTY_PLACEHOLDER_CONFIGURER_ORDER);
        appContextPropertyEnhancer.setProperties(properties);
        appContextPropertyEnhancer.setIgnoreUnresolvablePlaceholders(true);
        // Only the properties gathered through setProperty() are consulted; JVM system properties
        // are never used to resolve a placeholder.
        appContextPropertyEnhancer.setSystemPropertiesMode(ContextPropertyPlaceholderConfigurer.SYSTEM_PROPERTIES_MODE_NEVER);
        appContextPropertyEnhancer.setIgnoreNonExistentRepositoryLocations(getIgnoreNonExistentRepositoryLocations());
        LOG.debug("Setting property placeholder configurer : {}", appContextPropertyEnhancer);
        applicationContext.addBeanFactoryPostProcessor(appContextPropertyEnhancer);
    }

    public void setProperty(String key, String value) {
        LOG.debug("Add property to application context : {} = {}", key, value);
        // Properties is a Hashtable and throws on a null value, so a null value is logged but not
        // stored, leaving any earlier value for the key in place.
        if (value != null) {
            properties.setProperty(key, value);
        }
    }

    public void setIgnoreNonExistentRepositoryLocations(boolean ignoreNonExistentRepositoryLocations) {
        this.ignoreNonExistentRepositoryLocations = ignoreNonExistentRepositoryLocations;
    }

    public boolean getIgnoreNonExistentRepositoryLocations() {
        return ignoreNonExistentRepositoryLocations;
    }
}
