/*
 * Stand-in for the maker's web client library (com.jaldeza.web.client, not served by any registry),
 * written from its callers in odata.client (ContextServiceClientConfiguration, ODataContextEngineProxy,
 * CachingContextEngine): an OAuth client-credentials token provider. It needs the settings ClientId, ClientSecret and
 * TokenServiceUri (the token endpoint) and fails to build without them; the token is fetched with a POST of
 * grant_type=client_credentials and kept until it expires (the access_token and expires_in of the JSON answer).
 */
package com.jaldeza.web.client.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class OAuthTokenProvider {

    private final String clientId;
    private final String clientSecret;
    private final String tokenServiceUri;
    private String token;
    private long expiresAt;

    public OAuthTokenProvider(Properties properties) {
        clientId = properties.getProperty("ClientId");
        clientSecret = properties.getProperty("ClientSecret");
        tokenServiceUri = properties.getProperty("TokenServiceUri");
        if (clientId == null || clientSecret == null || tokenServiceUri == null) {
            throw new IllegalArgumentException("ClientId, ClientSecret and TokenServiceUri are needed for an access token");
        }
    }

    public synchronized String getToken() {
        if (token == null || System.currentTimeMillis() >= expiresAt) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(tokenServiceUri).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String form = "grant_type=client_credentials&client_id=" + URLEncoder.encode(clientId, "UTF-8")
                        + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
                JsonNode answer;
                try (InputStream in = connection.getInputStream()) {
                    answer = new ObjectMapper().readTree(in);
                }
                token = answer.path("access_token").asText(null);
                expiresAt = System.currentTimeMillis() + answer.path("expires_in").asLong(0) * 1000;
            } catch (IOException e) {
                throw new IllegalStateException("Cannot get an access token from " + tokenServiceUri, e);
            }
        }
        return token;
    }
}
