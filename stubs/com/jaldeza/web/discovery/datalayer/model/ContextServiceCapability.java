/*
 * Stand-in for the maker's discovery service model (com.jaldeza.web.discovery, not served by any registry),
 * written from its caller in odata.client (ContextServiceClientConfiguration): the context service capability
 * a discovery service announces, read from JSON such as {"uri":"http://host/context.svc"}.
 */
package com.jaldeza.web.discovery.datalayer.model;

public class ContextServiceCapability {

    private String uri;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "ContextServiceCapability[uri=" + uri + "]";
    }
}
