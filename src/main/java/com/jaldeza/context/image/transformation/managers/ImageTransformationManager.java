/*
 * Turns an undecoded request path into a TransformedImageResponse by handing it to a processor
 * picked once at startup. That processor is the caching processor when a bean named
 * cachingTransformationProcessor is injected, and the default processor otherwise. Whitelist
 * rejections and other TransformationExceptions are logged and answered with a small GIF loaded
 * from the classpath, so the caller still receives an image. If that GIF cannot be loaded, the
 * response carries a 500 ResponseError instead. RuntimeExceptions are logged and propagated
 * unchanged.
 */
package com.jaldeza.context.image.transformation.managers;

import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.image.ImageFactory;
import com.jaldeza.context.image.api.UriImage;
import com.jaldeza.context.image.api.exception.TransformationException;
import com.jaldeza.context.image.api.exception.UriNonWhitelistedEntryException;
import com.jaldeza.context.image.transformation.processors.DefaultImageTransformationProcessor;
import com.jaldeza.context.image.transformation.processors.ImageTransformationProcessor;
import com.jaldeza.context.image.transformation.response.ResponseError;
import com.jaldeza.context.image.transformation.response.TransformedImageResponse;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The central access point for image transformations, which can be acquired using Spring
 */
@Component
public class ImageTransformationManager implements UriTransformationManager<TransformedImageResponse> {

    private static final Logger LOG = LoggerFactory.getLogger(ImageTransformationManager.class);
    /**
     * The leading slash makes getClass().getResource resolve this from the classpath root rather
     * than from this class's package.
     */
    private static final String GIF_TO_RETURN_ON_ERROR = "/1x1.gif";
    /**
     * Used only when the error GIF itself cannot be loaded.
     */
    private static final int INTERNAL_ERROR = 500;

    @Autowired
    private ContextConfiguration contextConfiguration;
    @Autowired
    private ImageFactory imageFactory;

    @Autowired
    private DefaultImageTransformationProcessor defaultImageTransformationProcessor;

    /**
     * Optional, so the field stays null when no bean carries this qualifier, until
     * afterPropertiesSet fills it with the default processor.
     */
    @Autowired(required = false)
    @Qualifier(value = "cachingTransformationProcessor")
    private ImageTransformationProcessor imageTransformationProcessor;

    @Autowired(required = false)
    private TransformationCacheAccessor imageCacheAccessor;

    /**
     * Runs after injection and before processTransformation can be used, so the processor field
     * holds an injected processor by the time requests arrive.
     */
    @PostConstruct
    public void afterPropertiesSet() {
        if (imageTransformationProcessor == null) {
            LOG.info("Image transformation processor loaded without caching");
            imageTransformationProcessor = defaultImageTransformationProcessor;
        } else {
            LOG.info("Image transformation processor loaded with caching");
        }
    }

    @Override
    public TransformedImageResponse processTransformation(String undecodedPathInfo) {
        try {
            return imageTransformationProcessor.processTransformation(undecodedPathInfo);
        } catch (UriNonWhitelistedEntryException e) {
            LOG.warn("Cannot process request \"{}\" as it references source image URL \"{}\" "
                    + "which does not match any entry on the whitelist", undecodedPathInfo, e.getSourceImageUrl());
            return createStandardErrorResponse();

        } catch (TransformationException e) {
            LOG.warn("Caught error '{}' whilst transforming image, pathInfo= '{}'"
                    , e.getClass().getSimpleName() + ":" + e.getMessage(), undecodedPathInfo, e);
            return createStandardErrorResponse();

        } catch (RuntimeException e) {
            LOG.error("Caught error '{}' whilst transforming image, pathInfo= '{}'"
                    , e.getClass().getSimpleName() + ":" + e.getMessage(), undecodedPathInfo, e);
            // Rethrown rather than turned into the error GIF, so unexpected failures reach the
            // caller instead of being hidden.
            throw e;
        }
    }

    /**
     * Headers are cleared, then the GIF passes through imageFactory just like a normal result, so
     * the error response holds a transformed image in the same field as a successful one.
     */
    private TransformedImageResponse createStandardErrorResponse() {
        TransformedImageResponse response = new TransformedImageResponse().clearHeaders();
        try {
            UriImage smallGif = imageFactory.create(getClass().getResource(GIF_TO_RETURN_ON_ERROR));
            response.setTransformedImage(imageFactory.createTransformedImage(smallGif));
            return response;
        } catch (IOException e) {
            // IOException and URISyntaxException take the same fallback path.
            return createFallbackResponse(e);
        } catch (URISyntaxException e) {
            return createFallbackResponse(e);
        }
    }

    private TransformedImageResponse createFallbackResponse(Exception e) {
        LOG.error("Caught error '{}' whilst loading the \"error\" image (which is returned when an error is encountered), pathInfo= '{}'"
                , e.getClass().getSimpleName() + ":" + e.getMessage(), GIF_TO_RETURN_ON_ERROR, e);

        // The fallback response carries a ResponseError and no image, so a missing error GIF
        // becomes a 500 status rather than a further exception.
        return createErrorResponse(INTERNAL_ERROR, "Cannot locate default error image");
    }

    /**
     * Starts from a response with its headers cleared and attaches the status code and message as
     * a ResponseError.
     */
    private TransformedImageResponse createErrorResponse(int statusCode, String message) {
        TransformedImageResponse response = new TransformedImageResponse().clearHeaders();
        response.setResponseError(new ResponseError(statusCode, message));
        return response;
    }

    /**
     * This setter and setImageTransformationProcessor both replace the processor directly, so
     * calling either after startup overrides the caching-or-default choice made in
     * afterPropertiesSet.
     */
    protected void setImageProcessor(ImageTransformationProcessor imageProcessor) {
        this.imageTransformationProcessor = imageProcessor;
    }

    protected ImageTransformationProcessor getImageProcessor() {
        return imageTransformationProcessor;
    }

    public void setContextConfiguration(ContextConfiguration contextConfiguration) {
        this.contextConfiguration = contextConfiguration;
    }

    protected ContextConfiguration getContextConfiguration() {
        return contextConfiguration;
    }

    protected void setImageTransformationProcessor(ImageTransformationProcessor imageTransformationProcessor) {
        this.imageTransformationProcessor = imageTransformationProcessor;
    }

    protected void setImageFactory(ImageFactory imageFactory) {
        this.imageFactory = imageFactory;
    }
}
