/*
 * Fixes the generic processor's response type to TransformedImageResponse, and adds no methods.
 */
package com.jaldeza.context.image.transformation.processors;

import com.jaldeza.context.image.transformation.response.TransformedImageResponse;

public interface ImageTransformationProcessor extends TransformationProcessor<TransformedImageResponse> {
}
