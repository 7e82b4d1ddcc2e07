/*
 * Contract for any response that can supply the headers to send with it.
 */
package com.jaldeza.context.image.transformation.response;

import java.util.Collection;

public interface TransformedResponse {

    public abstract Collection<ResponseHeader> getResponseHeaders();

}
