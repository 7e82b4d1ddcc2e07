package com.jaldeza.context.image.transformers;

import com.jaldeza.context.image.api.exception.TransformationException;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractImageSizingTransformer extends AbstractBufferedImageTransformer {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractImageSizingTransformer.class);

	/**
	 * Denotes whether down-sampling is performed progressively or directly. i.e. in jumps (e.g. for 400px wide
	 * image resized to 100px if downscaleFactor is 2, it is resized 400->200->100 with two resize calls). Progressive
	 * down-sampling tends to provide a better quality image so should be turned on if possible, there will be
	 * a trade-off between speed and quality. Progressive down-sampling is on by default.
	 */
	private boolean progressiveDownscaling = true;

	/**
	 * Defines the maximum ratio between an image's dimensions and the new dimensions of the down-scaled image.
	 * For example, if this factor is set to 2 then an image 512px wide which is to be down-scaled to 100px will
	 * be down-scaled via 256px then 128px and then finally down to 100px. Setting this to a smaller number will
	 * increase quality but reduce performance.
	 */
	private BigDecimal progressiveDownscaleFactor = BigDecimal.valueOf(1.5);

	/**
	 * <p>
	 * Scale the passed-in {@link BufferedImage} to the specified dimensions.
	 * </p>
	 *
	 * @param imageIn  the image to be scaled
	 * @param targetWidth  the new width of the image after scaling
	 * @param targetHeight  the new height of the image after scaling
	 *
	 * @return a scaled version of the imageIn
	 */
	protected BufferedImage scaleToSize(BufferedImage imageIn, int targetWidth, int targetHeight, String extension) {
		LOG.debug("Resizing image to {} x {} : ", targetWidth, targetHeight);

		int inputWidth = imageIn.getWidth();
		int inputHeight = imageIn.getHeight();

		// Targets are clamped to the input size, so this method never enlarges an image. For
		// example, 800x600 requested for a 400x300 input gives 400x300.
		if (targetWidth > inputWidth) {
			targetWidth = inputWidth;
		}
		if (targetHeight > inputHeight) {
			targetHeight = inputHeight;
		}

		final AspectRatioChange aspectRatioChange = new AspectRatioChange(targetWidth, targetHeight, inputWidth, inputHeight);

		// The first draw copies the input at full size into an image of the type chosen by
		// createBufferedImage. An indexed gif, for example, becomes RGB or ARGB before any
		// shrinking starts.
		BufferedImage imageOut = drawImage(imageIn, inputWidth, inputHeight, inputWidth, inputHeight,
				aspectRatioChange.getIncreaseAspectRatio(), false, extension);
		int nextInputWidth = inputWidth;
		int nextInputHeight = inputHeight;

		LOG.debug("Increasing aspect ratio = {}", aspectRatioChange.getIncreaseAspectRatio());

		// Each pass divides the current size by the factor, and a final pass draws the exact
		// target. With factor 1.5, 400x300 down to 100x75 goes 266x200, 177x133, 118x88, then
		// 100x75. The next step, 78, is not above 100.
		while (true) {
			boolean finalRendering = false;
			int nextTargetWidth;
			int nextTargetHeight;
			// An intermediate step happens only while both target dimensions are strictly below
			// the next step. With progressive downscaling off, the first pass is always the final
			// one.
			if (progressiveDownscaling && targetWidth < calculateNextTargetSize(nextInputWidth)
					&& targetHeight < calculateNextTargetSize(nextInputHeight)) {
				nextTargetWidth = calculateNextTargetSize(nextInputWidth);
				nextTargetHeight = calculateNextTargetSize(nextInputHeight);
				LOG.debug("Resizing to {} x {} - downscaling factor {}",
						nextTargetWidth, nextTargetHeight, progressiveDownscaleFactor);
			} else {
				finalRendering = true;
				nextTargetWidth = targetWidth;
				nextTargetHeight = targetHeight;
				LOG.debug("Final rendering to {} x {}", nextTargetWidth, nextTargetHeight);
			}
			if (nextTargetWidth == 0) {
				nextTargetWidth = 1;
			}
			if (nextTargetHeight == 0) {
				nextTargetHeight = 1;
			}

			if (finalRendering) {
				// The final pass alone gets the quality rendering hints, and it leaves the loop.
				return drawImage(imageOut, nextTargetWidth, nextTargetHeight, inputWidth, inputHeight,
						aspectRatioChange.getIncreaseAspectRatio(), finalRendering, extension);
			}
			imageOut =  drawImage(imageOut, nextTargetWidth, nextTargetHeight, inputWidth, inputHeight,
					aspectRatioChange.getIncreaseAspectRatio(), finalRendering, extension);
			// The next step is computed from the size just drawn, not from the original size.
			nextInputWidth = nextTargetWidth;
			nextInputHeight = nextTargetHeight;
		}
	}

	/**
	 * <p>
	 * Crop the image to the dimensions passed in as arguments.
	 * </p>
	 * @param imageIn  the image which is to be cropped
	 * @param x  the x position of the top-left corner of the crop
	 * @param y  the y position of the top-left corner of the crop
	 * @param targetWidth  the width of the crop from the x position
	 * @param targetHeight  the height of the crop from the y position
	 * @return a cropped version of the imageIn
	 */
	protected BufferedImage crop(BufferedImage imageIn, int x, int y, int targetWidth, int targetHeight,
			String extension) throws TransformationException {
		// Both targets arrive as ints, so they are never null here, and values below 1 are
		// rejected.
		checkInputParameters(targetWidth, targetHeight);
		int width = targetWidth > 0 ? targetWidth : imageIn.getWidth() - x;
		int height = targetHeight > 0 ? targetHeight : imageIn.getHeight() - y;
		BufferedImage dest;
		if (width < 1) {
			width = 1;
		}
		if (height < 1) {
			height = 1;
		}
		dest = createBufferedImage(targetWidth, targetHeight, imageIn, extension);
		final Graphics2D g2 = dest.createGraphics();
	    try {
	        // Drawing at (-x, -y) moves source pixel (x, y) to the destination origin, and
	        // everything outside the destination is clipped. For x=10, y=20 and a 50x40 crop,
	        // source columns 10..59 and rows 20..59 are kept.
	        g2.drawImage(imageIn, -x, -y, imageIn.getWidth(), imageIn.getHeight(), null);
	    } finally {
	        g2.dispose();
	    }
		return dest;
	}

	/**
	 * Bicubic interpolation is used on every pass. The Graphics is disposed in finally, even if
	 * drawing throws.
	 */
	private BufferedImage drawImage(BufferedImage imageIn, int targetWidth, int targetHeight, int originalWidth, int originalHeight,
			boolean increaseAspectRatio, boolean finalRendering, String extension) {
		final ImageOutputPosition outputPosition =
				new ImageOutputPosition(targetWidth, targetHeight, originalWidth, originalHeight, finalRendering,
						increaseAspectRatio);
		final BufferedImage imageOut = createBufferedImage(targetWidth, targetHeight, imageIn, extension);
		final Graphics2D g2 = imageOut.createGraphics();
	    try {
	        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	        if (finalRendering) {
	        	LOG.debug("Setting rendered hints");
	            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	            g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
	            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
	            g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
	        }
	        g2.drawImage(imageIn, outputPosition.getHorizontalOffset(), outputPosition.getVerticalOffset(),
	        		outputPosition.getWidth(), outputPosition.getHeight(), null);
	    } finally {
	        g2.dispose();
	    }
		return imageOut;
	}

	/**
	 * Null means the dimension is unspecified. At least one dimension must be given, and any
	 * dimension given must be at least 1.
	 */
	protected void checkInputParameters(Integer width, Integer height) throws TransformationException {
		if (width == null && height == null) {
			throw new TransformationException("At least one of width or height parameters must be defined");
		}
		if (width != null && width < 1) {
			throw new TransformationException("Cannot resize image to a width of less than 1");
		}
		if (height != null && height < 1) {
			throw new TransformationException("Cannot resize image to a height of less than 1");
		}
	}

	/**
	 * Width over height as a float. For example, 200x75 gives about 2.67.
	 */
	protected float calculateImageRatio(Integer imageWidth, Integer imageHeight) {
		return (float) imageWidth / imageHeight;
	}

	/**
	 * A missing width is derived from height times ratio and rounded. For example, height 50 with
	 * ratio 2.0 gives 100.
	 */
	protected int calculateTargetWidth(Integer imageWidth, Integer imageHeight, float imageRatio) {
		return (imageWidth != null ? imageWidth : Math.round(imageHeight * imageRatio));
	}

	/**
	 * A missing height is width divided by ratio and rounded. For example, width 100 with ratio
	 * 2.0 gives 50.
	 */
	protected int calculateTargetHeight(Integer imageWidth, Integer imageHeight, float imageRatio) {
		return (imageHeight != null ? imageHeight : Math.round(imageWidth / imageRatio));
	}

	/**
	 * Divides at the factor's own decimal scale, rounding up, and then intValue drops the
	 * fraction. For example, 400 / 1.5 becomes 266.7, then 266.
	 */
	private int calculateNextTargetSize(int nextInputSize) {
		return BigDecimal.valueOf(nextInputSize).divide(progressiveDownscaleFactor,
				progressiveDownscaleFactor.scale(), BigDecimal.ROUND_CEILING).intValue();
	}

	private int getType(BufferedImage imageIn) {
		return imageIn.getType();
	}

	/**
	 * The output keeps the input's type, with gif exceptions. A binary gif reuses its own palette,
	 * and an indexed gif is widened to INT_RGB or INT_ARGB, depending on whether it is opaque.
	 */
	private BufferedImage createBufferedImage(int targetWidth, int targetHeight, BufferedImage imageIn, String extension) {
		int imageType = getType(imageIn);
		if (isGifImage(extension)) {
			if (imageType == BufferedImage.TYPE_BYTE_BINARY) {
				final IndexColorModel indexColorModel = (IndexColorModel) imageIn.getColorModel();
				return new BufferedImage(targetWidth, targetHeight, imageType, indexColorModel);
			} else if (imageType == BufferedImage.TYPE_BYTE_INDEXED) {
				imageType = imageIn.getTransparency() == Transparency.OPAQUE ?
						BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
			}
		}
		return new BufferedImage(targetWidth, targetHeight, imageType);
	}

	/**
	 * The comparison is case-sensitive, so "GIF" is not treated as a gif.
	 */
	private boolean isGifImage(String extension) {
		return "gif".equals(extension);
	}

	public boolean isProgressiveDownscaling() {
		return progressiveDownscaling;
	}

	public void setProgressiveDownscaling(boolean progressiveDownscaling) {
		this.progressiveDownscaling = progressiveDownscaling;
	}

	public float getProgressiveDownscaleFactor() {
		return progressiveDownscaleFactor.floatValue();
	}

	/**
	 * The float is widened to double before conversion, and the resulting scale drives
	 * calculateNextTargetSize. For example, 1.5f becomes 1.5 with scale 1.
	 */
	public void setProgressiveDownscaleFactor(float progressiveDownscaleFactor) {
		this.progressiveDownscaleFactor = BigDecimal.valueOf(progressiveDownscaleFactor);
	}

	/**
	 * This is the fluent form of the setter and returns this for chaining.
	 */
	public AbstractImageSizingTransformer withProgressiveDownscaling(boolean progressiveDownscalingToSet) {
		setProgressiveDownscaling(progressiveDownscalingToSet);
		return this;
	}

	public AbstractImageSizingTransformer withProgressiveDownscaleFactor(float progressiveDownscaleFactorToSet) {
		setProgressiveDownscaleFactor(progressiveDownscaleFactorToSet);
		return this;
	}
}
