/*
 * Creates Apache HttpClient instances that use the connect timeout and socket read timeout given
 * at construction, both in milliseconds as HttpConnectionParams expects.
 */
package com.jaldeza.context.engine.knowledge;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SimpleHttpClientFactory {

    private int connectTimeOut;
    private int readTimeOut;

    public SimpleHttpClientFactory(int connectTimeOut, int readTimeOut) {
        this.connectTimeOut = connectTimeOut;
        this.readTimeOut = readTimeOut;
    }

    public HttpClient getDefaultHttpClient() {
        // Each call builds and configures a new client, so no client is shared between callers.
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeOut);
        HttpConnectionParams.setSoTimeout(httpParameters, readTimeOut);
        return httpClient;
    }

}
