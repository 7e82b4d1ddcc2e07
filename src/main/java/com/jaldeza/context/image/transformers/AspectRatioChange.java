package com.jaldeza.context.image.transformers;

/**
 * <p>
 * Class holds information about the change of aspect ratio during a scaling operation.
 * </p>
 * <p>
 * Aspect ratio is used to describe the shape of an image and is calculated by dividing the image width by the height. The ratio
 * of 1 would thus represent a square or circle, any values greater than 1 would represent landscape images and any values less
 * than 1 representing portrait images. The more different the ratio is, the more different the shape of the image.
 * </p>
 * <p>
 * Aspect ratio is important in operations where images of different proportions will be output into areas where the proportions
 * differ, resulting in distortion of the image (as it will be forcibly squashed from the original dimensions into the output).
 * </p>
 * <p>
 * An instance of this class is capable of measuring the change in aspect ratio between two image sets and in doing so whether
 * the image has become wider or narrower in proportion.
 * </p>
 *
 */
public class AspectRatioChange {
	/**
	 * These fields only feed init. After construction, only increaseAspectRatio is read.
	 */
	private int targetWidth;
	private int targetHeight;
	private int inputWidth;
	private int inputHeight;

	private boolean increaseAspectRatio;

	public AspectRatioChange(int targetWidth, int targetHeight, int inputWidth,	int inputHeight) {
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
		this.inputWidth = inputWidth;
		this.inputHeight = inputHeight;
		init();
	}

	/**
	 * The ratios are height over width, so input 400x300 (0.75) to 100x100 (1.0) gives true, and
	 * to 200x100 (0.5) gives false. Equal ratios give false. A zero width gives a float infinity
	 * or NaN rather than an exception.
	 */
	private void init() {
		final float aspectRatioIn = (float) inputHeight / inputWidth;
		final float aspectRatioTarget = (float) targetHeight / targetWidth;
		// ratios here are height divided by width, so an increase means the target is proportionally higher than
		// the input (e.g. original image is more square, new image is much higher than it is wide)
		increaseAspectRatio = aspectRatioTarget > aspectRatioIn;
	}

	public boolean getIncreaseAspectRatio() {
		return this.increaseAspectRatio;
	}
}
