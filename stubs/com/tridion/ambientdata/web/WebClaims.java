/*
 * Stand-in for com.tridion.ambientdata.web.WebClaims of the ambient-data framework (not served by any
 * registry), written from this project's caller (ContextEngineClaimProcessor): the URIs of the claims the
 * web host puts in each request's claim store.
 */
package com.tridion.ambientdata.web;

import java.net.URI;

public final class WebClaims {

    /** the request headers, as Map&lt;String, String[]&gt; keyed by lower-case header name */
    public static final URI REQUEST_HEADERS = URI.create("taf:request:headers");

    private WebClaims() {
    }
}
