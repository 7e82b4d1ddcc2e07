/*
 * Stand-in for the maker's OData client library (com.jaldeza.odata.client, not served by any registry),
 * written from its callers in odata.client (ODataContextEngineProxy): the request headers of one call.
 */
package com.jaldeza.odata.client;

import java.util.HashMap;
import java.util.Map;

public class URLConnectionRequestPropertiesBuilder {

    private final Map<String, String> properties = new HashMap<>();

    /**
     * Sends the token as a bearer token; a null token adds nothing.
     */
    public URLConnectionRequestPropertiesBuilder withAccessToken(String accessToken) {
        if (accessToken != null) {
            properties.put("Authorization", "Bearer " + accessToken);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(properties);
    }
}
