package com.jaldeza.context.image.transformers;

import com.jaldeza.context.image.api.ClarifiedImage;
import com.jaldeza.context.image.api.exception.TransformationException;

import java.awt.image.BufferedImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Scale an image to fit a rectangle specified by its width and height.
 * </p>
 * <p>
 * The image is scaled down without distorting the image, by retaining the aspect ratio of the original image. At least one of
 * the image dimensions is equal to the respective rectangle dimension.
 * </p>
 * <p>
 * The description above represents when the dimensions of the target rectangle will not match those of the input image. When
 * the dimensions match the aspect ratios will match too so the image needs to be rendered to the output at the specified size
 * in the transformation rule. This will be handled by the
 * {@link com.jaldeza.context.image.transformers.AbstractImageSizingTransformer#scaleToSize(java.awt.image.BufferedImage, int, int, String)}
 * method.
 * </p>
 * <p>
 * For example, a rectangle of 100px wide and 50px high is specified. If the input image is 200px wide and 75px high it will be
 * displayed on the output with the dimensions of 100x38 (maintaining the original aspect ratio). The original width of the image
 * is larger than that of the output rectangle, one of the dimensions is now equal to that of the output rectangle and the resized
 * height is less than that of the output rectangle.
 * </p>
 *
 */
public class FitRuleTransformer extends AbstractImageSizingTransformer {
	private static final Logger LOG = LoggerFactory.getLogger(FitRuleTransformer.class);

	private Integer width;
	private Integer height;
	private boolean bothDimensionsSet;
	private float aspectRatioFit;

	/**
	 * @param width  the width of the rectangle specified
	 * @param height  the height of the rectangle specified
	 */
	public FitRuleTransformer(Integer width, Integer height) {
		// The fields keep the values as given. The clamp to 1 below changes only the parameters
		// used for aspectRatioFit.
		this.width = width;
		this.height = height;
		if (width != null && width < 1) {
			width = 1;
		}
		if (height != null && height < 1) {
			height = 1;
		}
		// A fit with neither dimension fails at construction, not at transform time.
		if (width == null && height == null) {
			throw new IllegalStateException("Either width or height must be specified in a fit transformation");
		}

		// aspectRatioFit is only computed when both dimensions are set. Otherwise it stays 0 and
		// is not read.
		if (width != null && height != null) {
			bothDimensionsSet = true;
			aspectRatioFit = (float) width / height;
		}
	}

	@Override
	public ClarifiedImage transform(BufferedImage imageIn, String imageInExtension) throws TransformationException {
		checkInputParameters(width, height);
		final int imageInWidth = imageIn.getWidth();
		final int imageInHeight = imageIn.getHeight();

		LOG.debug("Rule width x height is {} x {}", width, height);
		LOG.debug("Image width x height is {} x {}", imageInWidth, imageInHeight);

		final float imageRatio = calculateImageRatio(imageInWidth, imageInHeight);

		boolean scaleByHeight = false;
		boolean scaleByWidth = false;
		double factor = 1;

		// If the box is proportionally wider than the image, height is the binding edge; otherwise
		// width is. Example: box 100x50 (2.0) and image 200x75 (about 2.67) scale by width with
		// factor 0.5.
		if (bothDimensionsSet) {
			if (aspectRatioFit > imageRatio) {
				// A flag is set only when the rule is smaller than the image, so factor stays 1
				// and smaller images are never enlarged.
				scaleByHeight = height < imageInHeight;
			} else {
				scaleByWidth = width < imageInWidth;
			}
		} else {
			if (width == null) {
				scaleByHeight = height < imageInHeight;
			} else if (height == null) {
				scaleByWidth = width < imageInWidth;
			}
		}

		if (scaleByHeight) {
			factor = (double) height / imageInHeight;
		} else if (scaleByWidth) {
			factor = (double) width / imageInWidth;
		}
		LOG.debug("Scaling with factor {}", factor);

		// Math.round rounds halves up, so 37.5 becomes 38, giving 100x38 in the example above.
		final int targetHeight = (int) Math.round(factor * imageInHeight);
		final int targetWidth = (int) Math.round(factor * imageInWidth);
		LOG.debug("Target width x height is {} x {}", targetWidth, targetHeight);

		final BufferedImage imageOut = scaleToSize(imageIn, targetWidth, targetHeight, imageInExtension);

		// The result is encoded with the input's extension, not a new format.
		return getImageFactory().createTransformedImage(imageOut, imageInExtension);
	}

	public Integer getWidth() {
		return this.width;
	}

	public Integer getHeight() {
		return this.height;
	}

}
