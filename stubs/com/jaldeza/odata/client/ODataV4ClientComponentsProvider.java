/*
 * Stand-in for the maker's OData client library (com.jaldeza.odata.client, not served by any registry),
 * written from its callers in odata.client (ODataContextEngineProxy): what a client is built from: the entity classes and the service URL
 * (the ServiceUri setting).
 */
package com.jaldeza.odata.client;

import com.jaldeza.odata.client.api.exception.ODataClientRuntimeException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ODataV4ClientComponentsProvider {

    private final List<String> entityClassNames;
    private final URL webServiceUrl;

    public ODataV4ClientComponentsProvider(List<String> entityClassNames, Properties clientConfiguration) {
        this.entityClassNames = new ArrayList<>(entityClassNames);
        String serviceUri = clientConfiguration.getProperty("ServiceUri");
        try {
            this.webServiceUrl = new URL(serviceUri);
        } catch (MalformedURLException e) {
            throw new ODataClientRuntimeException("Invalid ServiceUri " + serviceUri, e);
        }
    }

    public URL getWebServiceUrl() {
        return webServiceUrl;
    }

    /**
     * Names of the entity classes the service is read into.
     */
    public List<String> getEntityClassNames() {
        return entityClassNames;
    }
}
