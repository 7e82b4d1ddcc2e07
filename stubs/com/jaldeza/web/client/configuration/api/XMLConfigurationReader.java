/*
 * Stand-in for the maker's web client library (com.jaldeza.web.client, not served by any registry),
 * written from its callers in odata.client (ContextServiceClientConfiguration, ODataContextEngineProxy,
 * CachingContextEngine): the reader of an XML configuration file.
 */
package com.jaldeza.web.client.configuration.api;

public interface XMLConfigurationReader {

    ConfigurationHolder readConfiguration(String fileName) throws ConfigurationException;
}
