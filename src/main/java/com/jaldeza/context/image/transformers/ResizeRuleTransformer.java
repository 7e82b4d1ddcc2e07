/*
 * Resizes an image to a configured width and height. Each transform call validates the configured
 * pair through the inherited checkInputParameters, computes the input image's ratio, and derives
 * the target width and height from the configuration and that ratio. It then scales the image to
 * that size and wraps it through the image factory with the input's extension.
 */
package com.jaldeza.context.image.transformers;

import com.jaldeza.context.image.api.ClarifiedImage;
import com.jaldeza.context.image.api.exception.TransformationException;

import java.awt.image.BufferedImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResizeRuleTransformer extends AbstractImageSizingTransformer {

    private static final Logger LOG = LoggerFactory.getLogger(ResizeRuleTransformer.class);

    private Integer width;
    private Integer height;

    public ResizeRuleTransformer(Integer width, Integer height) {
        this.width = width;
        this.height = height;
    }


    @Override
    public ClarifiedImage transform(BufferedImage imageIn, String imageInExtension) throws TransformationException {
        // Validation runs on every call rather than in the constructor, so bad values surface only
        // when an image is transformed.
        checkInputParameters(width, height);

        // The ratio comes from the actual input image, so both target sides are computed against
        // it.
        float imageRatio = calculateImageRatio(imageIn.getWidth(), imageIn.getHeight());
        int targetWidth = calculateTargetWidth(width, height, imageRatio);
        int targetHeight = calculateTargetHeight(width, height, imageRatio);
        LOG.debug("Resize transform to {} x {}", targetWidth, targetHeight);
        BufferedImage imageOut = scaleToSize(imageIn, targetWidth, targetHeight, imageInExtension);

        return getImageFactory().createTransformedImage(imageOut, imageInExtension);
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }


}
