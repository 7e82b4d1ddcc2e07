/*
 * Stand-in for the maker's web client library (com.jaldeza.web.client, not served by any registry),
 * written from its callers in odata.client (ContextServiceClientConfiguration, ODataContextEngineProxy,
 * CachingContextEngine): the settings read from a configuration file: its values and its items by path.
 */
package com.jaldeza.web.client.configuration.api;

import com.jaldeza.web.client.configuration.ConfigurationPath;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigurationHolder {

    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, ConfigurationHolder> items = new LinkedHashMap<>();

    /**
     * The values themselves, not a copy.
     */
    public Map<String, String> getValues() {
        return values;
    }

    public ConfigurationHolder getConfiguration(ConfigurationPath path) throws ConfigurationException {
        ConfigurationHolder item = items.get(path.getPath());
        if (item == null) {
            throw new ConfigurationException("No configuration item at " + path);
        }
        return item;
    }

    public String getValue(String name) throws ConfigurationException {
        String value = values.get(name);
        if (value == null) {
            throw new ConfigurationException("No configuration value " + name);
        }
        return value;
    }

    /**
     * The items by path, filled by the reader.
     */
    public Map<String, ConfigurationHolder> getItems() {
        return items;
    }
}
