/*
 * Loads a configuration definition file through DefaultConfigurationBuilder, replacing its error
 * listeners with ContextConfigurationErrorListener, and copies every key and value of the result
 * into a flat DefaultContextConfiguration named "context". When the result is a
 * CombinedConfiguration, the keys of its member named contextEngineDefault are also stored as
 * string defaults. Load failures reach callers as a RuntimeException wrapping the
 * ConfigurationException.
 */
package com.jaldeza.context.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.CombinedConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.DefaultConfigurationBuilder;
import org.apache.commons.configuration.event.ConfigurationErrorListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory for creating {@link ContextConfiguration} with no or a set config file name.
 *
 */
public class ContextConfigurationFactory {
    private static final Logger LOG = LoggerFactory.getLogger(ContextConfigurationFactory.class);

    /**
     * @return the default configuration of the Context Engine Commons
     */
    public ContextConfiguration getConfiguration() {
        return getConfiguration("cwd_engine_commons_conf.xml");
    }

    /**
     * @param fileName is the name of the XML configuration file
     * @return the {@link ContextConfiguration} as is configured using the file name
     */
    public ContextConfiguration getConfiguration(String fileName) {
        try {
            LOG.debug("Loading configuration {}", fileName);
            DefaultConfigurationBuilder defaultConfigurationBuilder = new DefaultConfigurationBuilder(fileName);

            // Clearing first removes any listener already on the builder, so configuration errors
            // reach only ContextConfigurationErrorListener.
            defaultConfigurationBuilder.clearErrorListeners();
            defaultConfigurationBuilder.addErrorListener(new ContextConfigurationErrorListener());

            if (LOG.isDebugEnabled()) {
                for (ConfigurationErrorListener errorListener : defaultConfigurationBuilder.getErrorListeners()) {
                    LOG.debug("Configuration error listener : {}", errorListener);
                }
            }

            // A ConfigurationException from this call or from the builder's constructor ends up in
            // the catch below.
            Configuration apacheCommonsConfiguration = defaultConfigurationBuilder.getConfiguration();
            return buildDefaultContextConfiguration(apacheCommonsConfiguration);
        } catch (ConfigurationException e) {
            LOG.error("Cannot initialise context configuration from file \"" + fileName + "\"");
            // Wrapping spares callers the checked exception, and the cause keeps the original
            // failure.
            throw new RuntimeException(e);
        }
    }

    public static ContextConfiguration buildDefaultContextConfiguration(Configuration apacheCommonsConfig) {
        LOG.debug("Building context configuration from {}", apacheCommonsConfig);

        // All configuration files in one, simplifies building the structure with just keys
        DefaultContextConfiguration rootConfig = new DefaultContextConfiguration("context");
        // Without a prefix every key is returned, so each key, such as "proxy.host", is set on the
        // root under its full dotted path.
        List<String> allConfigKeys = getChildKeys(apacheCommonsConfig);
        for (String configKey : allConfigKeys) {
            Object value = apacheCommonsConfig.getProperty(configKey);
            LOG.trace("Setting property {} = {}", configKey, value);
            rootConfig.setPropertyValue(configKey, value);
        }
        // Check if there is a default context configuration
        if (apacheCommonsConfig instanceof CombinedConfiguration) {
            CombinedConfiguration combinedConfiguration = (CombinedConfiguration) apacheCommonsConfig;
            // The member is looked up by the name it was registered under, and the lookup gives
            // null when no member has that name.
            Configuration defaultConfiguration = combinedConfiguration.getConfiguration("contextEngineDefault");

            if (defaultConfiguration == null) {
                LOG.debug("No default configuration found in context configuration");
            } else {
                List<String> allDefaultConfigurationKeys = getChildKeys(defaultConfiguration);
                for (String configKey : allDefaultConfigurationKeys) {
                    Object value = defaultConfiguration.getProperty(configKey);
                    LOG.trace("Setting default property {} = {}", configKey, value);
                    // Defaults are stored as toString() text, while the main values above keep
                    // their original object type.
                    rootConfig.putDefaultPropertyValue(configKey, value.toString());
                }
            }
        }
        return rootConfig;
    }

    private static List<String> getChildKeys(Configuration apacheCommonsConfig) {
        return getChildKeys(apacheCommonsConfig, null);
    }

    /**
     * A null or empty key gives an empty prefix, so every key passes. The key "proxy" gives
     * "proxy.", which matches "proxy.host" but not "proxyHost" or "proxy" itself.
     */
    private static List<String> getChildKeys(Configuration apacheCommonsConfig, String key) {
        List<String> childKeyList = new ArrayList<String>();
        String keyPrefix = "";
        if (key != null && key.length() > 0) {
            keyPrefix = key + ".";
        }
        for (Iterator keys = apacheCommonsConfig.getKeys(); keys.hasNext(); ) {
            String itemKey = (String) keys.next();
            if (itemKey.startsWith(keyPrefix)) {
                childKeyList.add(itemKey);
            }
        }
        return childKeyList;
    }
}
