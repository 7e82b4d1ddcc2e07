package com.jaldeza.context.image.transformers;

import com.jaldeza.context.image.TransformedImage;
import com.jaldeza.context.image.api.ClarifiedImage;
import com.jaldeza.context.image.api.Image;
import com.jaldeza.context.image.api.exception.TransformationException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This class performs specific conversion of images from one image format to another.
 * </p>
 * <p>
 * For example, if a png image is transformed to a jpg image it will have a white background applied to it first. This is
 * because there is no alpha channel on jpg images so transparent backgrounds will be black.
 * </p>
 * <p>
 * If the image is converted to a gif, an off-white background is applied instead and that colour is then turned back into
 * transparency.
 * </p>
 *
 */
public class FormatConversionTransformer extends AbstractImageTransformer {
	private static final Logger LOG = LoggerFactory.getLogger(FormatConversionTransformer.class);

	/** The extension of the image format which the image will be converted to. */
	private String extension;

	private static final int WHITE = 0xff;

	private static final int OFF_WHITE = 0xfe;

	private static final int OFF_WHITE_2 = 0xfd;

	private static final int ALPHA_MASK = 0xff000000;

	private static final int COLOR_MASK = 0xffffff;

	public FormatConversionTransformer(String extension) {
		this.extension = extension;
	}

	@Override
	public ClarifiedImage transform(Image imageIn) throws TransformationException {

		try {

			TransformedImage transformedImage = getImageFactory().createTransformedImage(imageIn, extension);

			Color backgroundToApply = null;
			// extension must not be null, since equals is called on it. The match is
			// case-sensitive, and png is left untouched.
			if (!extension.equals("png")) {
				if (extension.equals("gif")) {
					// The gif background is a near-white colour rather than pure white, so it can
					// be turned back into transparency. Any source pixel of exactly this colour
					// also becomes transparent.
					backgroundToApply = new Color(WHITE,OFF_WHITE, OFF_WHITE_2);
				} else {
					backgroundToApply = Color.WHITE;
				}
			}

			if (backgroundToApply != null) {

				BufferedImage bufferedImageIn = transformedImage.getBufferedImage();
				// first create an empty BufferedImage with TYPE_INT_RGB as type
				BufferedImage bufferedImageOut = new BufferedImage(bufferedImageIn.getWidth(null),
						bufferedImageIn.getHeight(null), BufferedImage.TYPE_INT_RGB);

				// draw bufferedImage onto the bufferedImageOut,
				// filling any transparent areas with the background color

				Graphics2D graphics = bufferedImageOut.createGraphics();
				// TYPE_INT_RGB has no alpha channel. Passing a background colour makes drawImage
				// fill transparent areas with it instead of black.
				graphics.drawImage(bufferedImageIn, 0, 0, bufferedImageOut.getWidth(), bufferedImageOut.getHeight(),
						backgroundToApply, null);
				graphics.dispose();
				// turn the applied background color back into transparency for gif output
				if (extension.equals("gif")) {
					bufferedImageOut = colorToTransparent(bufferedImageOut, backgroundToApply);
				}
				// The flattened pixels are wrapped again with the target extension, replacing the
				// first result.
				transformedImage = getImageFactory().createTransformedImage(bufferedImageOut, extension);
			}
			return transformedImage;
		} catch (IOException e) {
			throw new TransformationException("Unable to transform " + imageIn, e);
		}
	}

	/**
	 * Turn a color into transparency in an image
	 * @param bufferedImage the image to process
	 * @param color the color which is to become transparent
	 * @return a new image which was transformed according to the color passed in
	 */
	public BufferedImage colorToTransparent(final BufferedImage bufferedImage, final Color color) {
		LOG.debug("Filtering with color : {}",color);
		final ImageFilter filter = new RGBImageFilter() {
			// The marker is the colour with alpha forced to opaque. ORing each pixel with the same
			// mask makes the match ignore the pixel's own alpha.
			private int markerRGB = color.getRGB() | ALPHA_MASK;

			@Override
			public final int filterRGB(int x, int y, int rgb)
			{
				if (( rgb | ALPHA_MASK ) == this.markerRGB)
				{
					//  Mark the alpha bits as zero - transparent
					return COLOR_MASK & rgb;
				}
				else
				{
					//  nothing to do
					return rgb;
				}
			}
		};

		// The filter runs when the Toolkit image is drawn. Drawing it into TYPE_INT_ARGB_PRE gives
		// a BufferedImage that keeps the new transparency.
		final ImageProducer imageProducer = new FilteredImageSource(bufferedImage.getSource(), filter);
		final java.awt.Image transparentImage = Toolkit.getDefaultToolkit().createImage(imageProducer);

		final BufferedImage bufferedImageOut = new BufferedImage(bufferedImage.getWidth(null),
				bufferedImage.getHeight(null), BufferedImage.TYPE_INT_ARGB_PRE);
		final Graphics2D graphics = bufferedImageOut.createGraphics();
		graphics.drawImage(transparentImage, 0, 0, bufferedImageOut.getWidth(), bufferedImageOut.getHeight(), null);
		graphics.dispose();
		return bufferedImageOut;
	}


	public String getExtension () {
		return extension;
	}
}
