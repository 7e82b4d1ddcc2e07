package com.jaldeza.context.image.transformation.managers;

import com.jaldeza.context.image.api.exception.TransformationException;
import com.jaldeza.context.image.transformation.response.TransformedResponse;

/**
 * A service that provides the ability to process transformations for given pathInfo.
 *
 * @param <Response> A serving that will include the processed response
 */
public interface UriTransformationManager<Response extends TransformedResponse> {

    /**
     * Implementations may report failures in the returned response instead of throwing.
     * ImageTransformationManager does this.
     */
    Response processTransformation(final String pathInfo)
            throws TransformationException;

}
