/*
 * Carries a transformed image together with the response headers, metadata and optional error that
 * go back with it. Both constructors install the caching headers. Headers and metadata live in
 * maps keyed by exact, case-sensitive name, so adding a name again replaces its value.
 * getResponseHeaders copies the header map into ResponseHeader wrappers on each call.
 */
package com.jaldeza.context.image.transformation.response;

import com.jaldeza.context.image.api.ClarifiedImage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransformedImageResponse implements TransformedResponse {

    private final Map<String, String> responseHeadersMap = new HashMap<String, String>();
    private final Map<String, String> meta = new HashMap<String, String>();

    private ClarifiedImage transformedImage;
    private ResponseError responseError;

    public TransformedImageResponse(ClarifiedImage transformedImage) {
        this.transformedImage = transformedImage;
        init();
    }

    public TransformedImageResponse() {
        init();
    }

    private void init() {
        setCachingHeaders();
    }

    @Override
    public Collection<ResponseHeader> getResponseHeaders() {
        // populate collection with wrapper for serialisation
        List<ResponseHeader> responseHeadersList = new ArrayList<ResponseHeader>();
        // Order follows HashMap iteration, so it is unspecified and may differ from the order
        // headers were added.
        for (Map.Entry<String, String> entry : responseHeadersMap.entrySet()) {
            responseHeadersList.add(new ResponseHeader(entry.getKey(), entry.getValue()));
        }
        // ensure this can't be modifed
        return Collections.unmodifiableCollection(responseHeadersList);
    }

    public ClarifiedImage getTransformedImage() {
        return transformedImage;
    }

    public void setTransformedImage(ClarifiedImage transformedImage) {
        this.transformedImage = transformedImage;
    }

    public void addMeta(String name, String value) {
        meta.put(name, value);
    }

    /**
     * Returns null for a name that was never added.
     */
    public String getMeta(String name) {
        return meta.get(name);
    }

    public void addResponseHeader(String name, String value) {
        responseHeadersMap.put(name, value);
    }

    public void removeResponseHeader(String name) {
        responseHeadersMap.remove(name);
    }

    public ResponseError getResponseError() {
        return responseError;
    }

    public void setResponseError(ResponseError responseError) {
        this.responseError = responseError;
    }

    /**
     * Also removes the default caching headers set at construction; returns this for chaining.
     */
    public TransformedImageResponse clearHeaders() {
        responseHeadersMap.clear();
        return this;
    }

    @SuppressWarnings("unused")
    private TransformedImageResponse setNoCacheHeaders() {
        // Header names are case-sensitive keys here, so Cache-control does not replace a
        // Cache-Control entry already present.
        addResponseHeader("pragma", "cache");
        addResponseHeader("Cache-control", "no-cache, no-store, must-revalidate");
        addResponseHeader("Expires", "01 Jan 1970 00:00:00 GMT");
        return this;
    }

    private TransformedImageResponse setCachingHeaders() {
        // Allows caching for 3600 seconds, one hour, and forbids intermediaries from transforming
        // the body; HTTP/1.1 caches use max-age over the past Expires date.
        addResponseHeader("Cache-Control", "no-transform,max-age=3600");
        addResponseHeader("Expires", "01 Jan 1970 00:00:00 GMT");
        return this;
    }

}
