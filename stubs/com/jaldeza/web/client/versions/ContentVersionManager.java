/*
 * Stand-in for the maker's web client library (com.jaldeza.web.client, not served by any registry),
 * written from its callers in odata.client (ContextServiceClientConfiguration, ODataContextEngineProxy,
 * CachingContextEngine): checks that the service speaks the client's protocol: the OData-Version header of
 * the service document (GET <url>) must be 4.x. Once read, the version is kept; while it cannot be read
 * (service unreachable) the service counts as compatible, so the call itself reports the failure.
 */
package com.jaldeza.web.client.versions;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class ContentVersionManager {

    private final String url;
    private final Map<String, String> requestProperties;
    private volatile String serviceVersion;

    public ContentVersionManager(String url, Map<String, String> requestProperties) {
        this.url = url;
        this.requestProperties = requestProperties;
    }

    public boolean isCompatible() {
        String version = getServiceVersion();
        return version == null || version.startsWith("4.");
    }

    /**
     * Null while the service cannot be reached.
     */
    public String getServiceVersion() {
        if (serviceVersion == null) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                    connection.setRequestProperty(property.getKey(), property.getValue());
                }
                connection.getResponseCode();
                serviceVersion = connection.getHeaderField("OData-Version");
                connection.disconnect();
            } catch (IOException e) {
                return null;
            }
        }
        return serviceVersion;
    }
}
