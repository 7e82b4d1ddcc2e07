/*
 * Declares how a request URI becomes a parsed image transformation context, with parsing failures
 * reported as UriParsingException.
 */
package com.jaldeza.context.image.transformation.processors;

import com.jaldeza.context.image.api.exception.UriParsingException;
import com.jaldeza.context.image.transformation.context.ImageTransformationContext;

public interface ImageTransformationContextFactory {

    public ImageTransformationContext createContext(String uri) throws UriParsingException;

}
