/*
 * Routes configuration error events to the log. Events raised by a DefaultConfigurationBuilder are
 * logged together with that builder's URL, at debug level for one event type and at warn for all
 * others. Events from any other source are logged at warn with only their cause.
 */
package com.jaldeza.context.config;

import org.apache.commons.configuration.DefaultConfigurationBuilder;
import org.apache.commons.configuration.event.ConfigurationErrorEvent;
import org.apache.commons.configuration.event.ConfigurationErrorListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs errors that occur while loading the context configuration.
 */
public class ContextConfigurationErrorListener implements ConfigurationErrorListener {
    private static final Logger LOG = LoggerFactory.getLogger(ContextConfigurationErrorListener.class);

    @Override
    public void configurationError(ConfigurationErrorEvent event) {
        if (event.getSource() instanceof DefaultConfigurationBuilder) {
            DefaultConfigurationBuilder builder = (DefaultConfigurationBuilder) event.getSource();
            // Type 51: a configuration source could not be loaded, only logged at debug level
            if (event.getType() == 51) {
                // The placeholders are filled from an explicit Object array, so the property name,
                // URL and cause message appear in the message in that order.
                LOG.debug("Error loading configuration {} in configuration {} : {}",
                        new Object[]{event.getPropertyName(), builder.getURL(), event.getCause().getMessage()});
            } else {
                LOG.warn("Error loading configuration : " + builder.getURL(), event.getCause());
            }
        } else {
            LOG.warn("Error loading configuration", event.getCause());
        }
    }
}
