/*
 * Stand-in for the maker's web client library (com.jaldeza.web.client, not served by any registry),
 * written from its callers in odata.client (ContextServiceClientConfiguration, ODataContextEngineProxy,
 * CachingContextEngine): asks a discovery service (the ServiceUri setting) for a capability:
 * GET <ServiceUri>/<CapabilitySimpleName>, a JSON object mapped onto the capability class; 404 means the
 * service has none. A capability once read is kept.
 */
package com.jaldeza.web.client.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class CapabilityProvider {

    private final String discoveryServiceUri;
    private final OAuthTokenProvider tokenProvider;
    private final Map<Class<?>, Object> capabilities = new ConcurrentHashMap<>();

    CapabilityProvider(Properties properties, OAuthTokenProvider tokenProvider) {
        this.discoveryServiceUri = properties.getProperty("ServiceUri");
        this.tokenProvider = tokenProvider;
    }

    public <T> Optional<T> getCapability(Class<T> capabilityClass) {
        Object capability = capabilities.get(capabilityClass);
        if (capability == null) {
            String url = discoveryServiceUri.replaceAll("/+$", "") + "/" + capabilityClass.getSimpleName();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Accept", "application/json");
                if (tokenProvider != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + tokenProvider.getToken());
                }
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    return Optional.empty();
                }
                try (InputStream in = connection.getInputStream()) {
                    capability = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                            .readValue(in, capabilityClass);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + capabilityClass.getSimpleName() + " from " + url, e);
            }
            capabilities.put(capabilityClass, capability);
        }
        return Optional.of(capabilityClass.cast(capability));
    }
}
