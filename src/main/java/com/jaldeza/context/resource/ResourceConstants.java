/*
 * Holds the configuration key names for pooling, timeouts, redirects and SSL on the HTTP client.
 * Private constructors on both classes stop instantiation, so the keys are only read as constants,
 * e.g. ResourceConstants.Property.HTTP_CLIENT_SOCKET_TIMEOUT.
 */
package com.jaldeza.context.resource;

public final class ResourceConstants {

	private ResourceConstants() {
    }

    public final class Property {

    	public static final String HTTP_CLIENT_POOLING_MAX_TOTAL = "http.pooling.maxTotal";
    	public static final String HTTP_CLIENT_POOLING_DEFAULT_MAX_PER_ROUTE = "http.pooling.defaultMaxPerRoute";
    	public static final String HTTP_CLIENT_CONNECTION_TIMEOUT = "http.connectionTimeout";
    	public static final String HTTP_CLIENT_SOCKET_TIMEOUT = "http.socketTimeout";
    	public static final String HTTP_CLIENT_REDIRECTING = "http.redirecting";
    	public static final String HTTP_CLIENT_SSL_ENABLED = "http.ssl.enabled";
    	public static final String HTTP_CLIENT_SSL_SECURE = "http.ssl.secure";

        private Property() {
        }
    }
}
