/*
 * Contract for turning an image into a ClarifiedImage, whose width and height are known, with the
 * factory and content-type acquirer supplied through setters.
 */
package com.jaldeza.context.image.api;

import com.jaldeza.context.image.ImageFactory;
import com.jaldeza.context.image.api.exception.TransformationException;
import com.jaldeza.context.resource.ContentTypeAcquirer;

public interface ImageTransformer {

    ClarifiedImage transform(Image sourceImage) throws TransformationException;

    void setImageFactory(ImageFactory imageFactory);

    void setContentTypeAcquirer(ContentTypeAcquirer contentTypeAcquirer);
}
