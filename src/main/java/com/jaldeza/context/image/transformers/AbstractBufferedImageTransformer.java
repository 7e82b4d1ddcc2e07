package com.jaldeza.context.image.transformers;

import com.jaldeza.context.image.api.ClarifiedImage;
import com.jaldeza.context.image.api.Image;
import com.jaldeza.context.image.api.exception.TransformationException;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Transformer which is capable of performing operations on a {@link java.awt.image.BufferedImage}.
 *
 */
public abstract class AbstractBufferedImageTransformer extends AbstractImageTransformer {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractBufferedImageTransformer.class);

	/**
	 * Decodes the incoming image through the image factory, then passes the pixels and the image's
	 * original extension to the subclass. An IOException is logged and rethrown as a
	 * TransformationException.
	 */
	@Override
	public ClarifiedImage transform(Image imageIn) throws TransformationException {
		BufferedImage bufferedImage;
		try {
			bufferedImage = getImageFactory().createTransformedImage(imageIn).getBufferedImage();
		} catch (IOException e) {
			LOG.error("Encountered IOError while creating BufferedImage for image", e);
			throw new TransformationException("Encountered IOError while creating BufferedImage for image", e);
		}
		// This is the extension from before decoding, so subclasses can still choose gif-specific
		// handling.
		return transform(bufferedImage, imageIn.getExtension());
	}

	/**
	 * Perform the transformation to the {@link BufferedImage} which has been passed into this class.
	 *
	 * @param bufferedImageIn  the BufferedImage passed into this transformer
	 * @param extension  the extension of the image prior to conversion to the buffered format
	 * @return a transformed image
	 * @throws TransformationException if an error occurred transforming the image
	 */
	public abstract ClarifiedImage transform(BufferedImage bufferedImageIn, String extension)
			throws TransformationException;
}
