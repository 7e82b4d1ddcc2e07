/*
 * Stand-in for the maker's web client library (com.jaldeza.web.client, not served by any registry),
 * written from its callers in odata.client (ContextServiceClientConfiguration, ODataContextEngineProxy,
 * CachingContextEngine): the path of a configuration item, such as "/ContextService".
 */
package com.jaldeza.web.client.configuration;

public class ConfigurationPath {

    private final String path;

    public ConfigurationPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
