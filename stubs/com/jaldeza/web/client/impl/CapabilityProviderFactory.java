/*
 * Stand-in for the maker's web client library (com.jaldeza.web.client, not served by any registry),
 * written from its callers in odata.client (ContextServiceClientConfiguration, ODataContextEngineProxy,
 * CachingContextEngine): builds capability providers; the secured one sends an access token.
 */
package com.jaldeza.web.client.impl;

import java.util.Properties;

public final class CapabilityProviderFactory {

    private CapabilityProviderFactory() {
    }

    public static CapabilityProvider getCachingDefaultCapabilityProvider(Properties properties) {
        return new CapabilityProvider(properties, null);
    }

    public static CapabilityProvider getCachingSecuredCapabilityProvider(Properties properties) {
        return new CapabilityProvider(properties, new OAuthTokenProvider(properties));
    }
}
