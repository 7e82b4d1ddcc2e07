/*
 * Declares the single entry point that turns request path info into a typed response, reporting
 * failures as TransformationException.
 */
package com.jaldeza.context.image.transformation.processors;

import com.jaldeza.context.image.api.exception.TransformationException;
import com.jaldeza.context.image.transformation.response.TransformedResponse;

public interface TransformationProcessor<Response extends TransformedResponse> {
    public Response processTransformation(String requestPathInfo) throws TransformationException;
}
