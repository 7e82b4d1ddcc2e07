/*
 * Adapts a UriImageFactory and ImageTransformer pair to the processor interface.
 * processTransformation parses the pathInfo into a context with the wrapped
 * DefaultImageTransformationProcessor and reads the source image URI from it. It builds a UriImage
 * from that URI and runs it through the transformer. The result is wrapped in a
 * TransformedImageResponse tagged with the source URI. The class also serves as the context
 * factory by delegating createContext to the same default processor, so both roles parse paths the
 * same way.
 */
package com.jaldeza.context.image.transformers;

import com.jaldeza.context.image.UriImageFactory;
import com.jaldeza.context.image.api.ClarifiedImage;
import com.jaldeza.context.image.api.ImageTransformer;
import com.jaldeza.context.image.api.UriImage;
import com.jaldeza.context.image.api.exception.TransformationException;
import com.jaldeza.context.image.api.exception.UriParsingException;
import com.jaldeza.context.image.transformation.context.ImageTransformationContext;
import com.jaldeza.context.image.transformation.processors.DefaultImageTransformationProcessor;
import com.jaldeza.context.image.transformation.processors.ImageTransformationContextFactory;
import com.jaldeza.context.image.transformation.processors.ImageTransformationProcessor;
import com.jaldeza.context.image.transformation.response.TransformedImageResponse;

import java.io.IOException;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use this to convert your old UriImageFactory/ImageTransformer combos into a processor.
 */
@Deprecated
public class UriImageTransformerToProcessorAdapter implements ImageTransformationProcessor, ImageTransformationContextFactory {
    private static final Logger LOG = LoggerFactory.getLogger(UriImageTransformerToProcessorAdapter.class);

    /**
     * All three collaborators come from the constructor unchecked, so a null one fails only when
     * processTransformation first uses it.
     */
    private ImageTransformer imageTransformer;
    private DefaultImageTransformationProcessor defaultImageTransformationProcessor;
    private UriImageFactory uriImageFactory;

    public UriImageTransformerToProcessorAdapter(DefaultImageTransformationProcessor defaultImageTransformationProcessor, UriImageFactory uriImageFactory, ImageTransformer imageTransformer) {
        this.imageTransformer = imageTransformer;
        this.defaultImageTransformationProcessor = defaultImageTransformationProcessor;
        this.uriImageFactory = uriImageFactory;
    }

    /**
     * Creates a TransformedImageResponse
     *
     * @param pathInfo pathInfo from which one can extract metadata
     */
    @Override
    public TransformedImageResponse processTransformation(String pathInfo) throws TransformationException {
        // The context is used here only for its source image URI; other data it holds is not
        // passed on.
        ImageTransformationContext context = defaultImageTransformationProcessor.createContext(pathInfo);
        String sourceUriAsString = context.getSourceImageUri();
        try {
            UriImage uriImage = uriImageFactory.create(sourceUriAsString);
            LOG.debug("Created {} from {}", uriImage, uriImageFactory);
            ClarifiedImage transformedImage = imageTransformer.transform(uriImage);
            LOG.debug("Transformed to {} with {}", transformedImage, imageTransformer);
            TransformedImageResponse response = new TransformedImageResponse(transformedImage);
            // copy the source uri into the response
            response.addMeta("sourceImageUri", sourceUriAsString);
            return response;
        } catch (URISyntaxException e) {
            throw new TransformationException("Cannot transform " + pathInfo, e);
        } catch (IOException e) {
            throw new TransformationException("Cannot transform " + pathInfo, e);
        }
    }

    @Override
    public ImageTransformationContext createContext(String pathInfo) throws UriParsingException {
        // Delegating keeps context creation identical to what processTransformation uses
        // internally.
        return defaultImageTransformationProcessor.createContext(pathInfo);
    }
}
