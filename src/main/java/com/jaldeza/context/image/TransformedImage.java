package com.jaldeza.context.image;

import com.jaldeza.context.common.lang.IoUtils;
import com.jaldeza.context.image.api.ClarifiedImage;
import com.jaldeza.context.image.api.Image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link Image} that has already been transformed. This differs from more ordinary images in that input streams of
 * this object do not really read from the URI of the image. It just returns a byte array input stream of the image byte
 * array.
 */
public class TransformedImage extends AbstractImage implements ClarifiedImage, Cloneable, Serializable {

	private static final Logger LOG = LoggerFactory.getLogger(TransformedImage.class);

	private static final long serialVersionUID = -7762905185891334892L;

	private final Integer width;
	private final Integer height;
	/**
	 * BufferedImage is not serializable, so it is transient and readObject rebuilds it from
	 * imageAsBytes.
	 */
	private transient BufferedImage bufferedImage;
	private byte[] imageAsBytes;
	private final String outputFormat;
	private Long size;

	/**
	 * Used only by clone. It keeps the given content type and leaves bufferedImage null.
	 */
	private TransformedImage(byte[] imageAsBytes, String contentType, String outputFormat, Integer width, Integer height) {
		this.imageAsBytes = imageAsBytes;
		setContentType(contentType);
		setExtension(outputFormat);
		this.outputFormat = outputFormat;
		this.width = width;
		this.height = height;
	}

	/**
	 * Width and height come from the decoded image, not from the source image's metadata.
	 */
	private TransformedImage(BufferedImage bufferedImage, byte[] imageAsBytes, String outputFormat) {
		LOG.debug("Constructing {} image", outputFormat);
		if (outputFormat == null) {
			throw new IllegalArgumentException("Output format must not be null");
		}
		this.imageAsBytes = imageAsBytes;
		this.bufferedImage = bufferedImage;
		this.outputFormat = outputFormat;
		setExtension(outputFormat);
		this.width = bufferedImage.getWidth();
		this.height = bufferedImage.getHeight();
	}

	/**
	 * Constructor for creating an transformed image from the provided buffered image.
	 * 
	 * @param bufferedImage
	 *            the buffered image to encode
	 * @param outputFormat
	 *            the resulting image would be an image of this extension/format
	 */
	protected TransformedImage(BufferedImage bufferedImage, String outputFormat) {
		// The bytes are encoded once here, so later changes to the buffered image do not reach
		// getBytes.
		this(bufferedImage, toBytes(bufferedImage, outputFormat), outputFormat);
		LOG.debug("Constructing {} image", outputFormat);
	}

	/**
	 * Constructor for creating an transformed image using the provided image. The buffered image is derived from the
	 * image.
	 * 
	 * @param image
	 *            the image that will be used to derive an transformed image
	 * @param outputFormat
	 *            the resulting image would be an image of this extension/format
	 */
	protected TransformedImage(final Image image, String outputFormat) throws IOException {
		// For another TransformedImage, its decoded image is reused instead of decoding its bytes
		// again.
		this(image, bufferedImage(image), outputFormat);
	}

	/**
	 * Constructor for creating an transformed image using the provided parameters.
	 * 
	 * @param image
	 *            the image that will be used to derive an transformed image
	 * @param bufferedImage
	 *            a buffered image of the provided image
	 * @param outputFormat
	 *            the resulting image would be an image of this extension/format
	 */
	private TransformedImage(final Image image, BufferedImage bufferedImage, String outputFormat)
			throws IOException {
		// The bytes are derived after the buffered image because encoding needs it.
		this(bufferedImage, imageAsBytes(image, bufferedImage, outputFormat), outputFormat);
	}

	/**
	 * Returns a {@link ByteArrayInputStream} of the image byte array.
	 * 
	 * @throws IOException
	 *             never thrown by this method
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		// warning no need to close this
		return new ByteArrayInputStream(getBytes());
	}

	/**
	 * Returns the already transformed bytes of the image.
	 * 
	 * @throws IOException
	 *             never thrown by this method
	 */
	@Override
	public byte[] getBytes() throws IOException {
		// Returns the internal array itself, so a caller that modifies it changes this image.
		return imageAsBytes;
	}

	/**
	 * Returns the size in bytes of the transformed image.
	 * 
	 * @return the size in bytes of the transformed image
	 * @throws IOException
	 *             never thrown by this method
	 */
	public long getSize() throws IOException {
		// The bytes are only set in constructors, so the cached length cannot go out of date.
		if (size == null) {
			size = Long.valueOf(this.getBytes().length);
		}
		return this.size.longValue();
	}

	@Override
	public Integer getWidth() {
		return width;
	}

	@Override
	public Integer getHeight() {
		return height;
	}

	public BufferedImage getBufferedImage() {
		return bufferedImage;
	}

	/**
	 * If no reader recognises the bytes, bufferedImage stays null; a read error becomes
	 * IllegalStateException.
	 */
	private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
		objectInputStream.defaultReadObject();
		try {
			bufferedImage = ImageIO.read(new ByteArrayInputStream(imageAsBytes));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot recreate buffered image from bytes", e);
		}
	}

	private static BufferedImage bufferedImage(Image image) throws IOException {
		// A clone, or a deserialized image no reader recognised, has no buffered image and is decoded
		// from its bytes.
		if (image instanceof TransformedImage && ((TransformedImage) image).getBufferedImage() != null) {
			return ((TransformedImage) image).getBufferedImage();
		} else {
			return getBufferedImage(image);
		}
	}

	private static byte[] imageAsBytes(Image image, BufferedImage bufferedImage, String outputFormat) throws IOException {
		if (image instanceof TransformedImage && outputFormat.equals(((TransformedImage) image).outputFormat)) {
			// Same format: the source's encoded bytes are copied unchanged.
			return image.getBytes().clone();
		} else {
			return toBytes(bufferedImage, outputFormat);
		}
	}

	private static BufferedImage getBufferedImage(final Image image) throws IOException {
		BufferedImage bufferedImage = null;
		InputStream imageInputStream = null;
		try {
			imageInputStream = image.getInputStream();
			bufferedImage = ImageIO.read(imageInputStream);
			// Turns ImageIO's null result into an exception, so a null image is never returned.
			if (bufferedImage == null) {
				throw new IOException("Unable to build BufferedImage for image (content type=" + image.getContentType()
						+ ")");
			}

		} catch (IOException e) {
			LOG.error("Encountered IOError while creating BufferedImage for image", e);
			throw new IOException("Encountered IOError while creating BufferedImage for image", e);
		} finally {
			IoUtils.close(imageInputStream);
		}
		return bufferedImage;
	}

	private static byte[] toBytes(BufferedImage bufferedImageToGetBytesFrom, String extension) {
		if (extension == null) {
			throw new IllegalArgumentException("Output format must not be null");
		}
		if (!ImageIO.getImageWritersByFormatName(extension).hasNext()) {
			throw new IllegalArgumentException("No image writer for output format " + extension);
		}
		LOG.debug("Initialising bytes for {} transformed image", extension);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			// ImageIO.write returns false and writes nothing when the format's writer cannot encode
			// this image, such as one with alpha as jpg, which leaves a zero-length array.
			ImageIO.write(bufferedImageToGetBytesFrom, extension, byteArrayOutputStream);
			byteArrayOutputStream.flush();
			byte[] bytes = byteArrayOutputStream.toByteArray();
			LOG.debug("Read {} bytes for image with extension {}", Integer.valueOf(bytes.length), extension);
			return bytes;
		} catch (IOException e) {
			// this should not happen in this context!
			throw new IllegalStateException("Buffered image cannot be serialized to bytes", e);
		} finally {
			IoUtils.close(byteArrayOutputStream);
		}
	}

	@Override
	public TransformedImage clone() {
		// Copies the bytes, but not the buffered image, so getBufferedImage returns null on the
		// clone.
		return new TransformedImage(imageAsBytes.clone(), getContentType(), outputFormat, width, height);
	}
}
