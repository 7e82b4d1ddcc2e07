/*
 * Spring context initializer that logs the engine's version and build date. It also turns on the
 * "performance" profile when the configuration's cache.enabled property is true. A flag lets the
 * work run on the first initialize call only; later calls just log a warning.
 */
package com.jaldeza.context.config;

import com.jaldeza.context.common.module.ModuleMeta;
import com.jaldeza.context.common.module.ModuleMetas;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

public class ContextEngineContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static final Logger LOG = LoggerFactory.getLogger(ContextEngineContextInitializer.class);

    private boolean initialized = false;

    @Autowired
    private ContextConfiguration contextConfiguration;

    @Override
    public void initialize(ConfigurableApplicationContext configurableApplicationContext) {
        if (!initialized) {
            // Set before any work, so a repeated call is refused even if the first one fails
            // partway.
            initialized = true;
            ModuleMeta moduleMeta = ModuleMetas.newModuleMeta();
            LOG.info("Context Engine Version : {}", moduleMeta.getVersionAsString());
            LOG.info("            Build Date : {}", moduleMeta.getDateAsString());
            // Without an injected configuration, one is built by ContextConfigurationFactory.
            if (contextConfiguration == null) {
                contextConfiguration = new ContextConfigurationFactory().getConfiguration();
            }
            // is() is true only for the exact text "true", so "TRUE" or "yes" leaves the profile
            // off.
            boolean isCacheEnabled = contextConfiguration.is("cache.enabled");
            LOG.debug("Cache enabled : {}", isCacheEnabled);
            if (isCacheEnabled) {
                LOG.info("... performance profile enabled");
                // addActiveProfile adds to the active profiles rather than replacing them.
                configurableApplicationContext.getEnvironment().addActiveProfile("performance");
            }
        } else {
            LOG.warn("Context engine already initialized, please only call initialize once.");
        }
    }

}
