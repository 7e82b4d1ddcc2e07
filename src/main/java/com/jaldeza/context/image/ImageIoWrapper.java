/*
 * Adapts an Image to ImageIO calls. It can decode the image's stream into a BufferedImage, or wrap
 * the image's full byte array in an in-memory ImageInputStream to find readers and the format
 * name. Each call fetches the image again, so for an HttpImage every call is a new download.
 */
package com.jaldeza.context.image;

import com.jaldeza.context.common.lang.IoUtils;
import com.jaldeza.context.image.api.Image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageIoWrapper {

	private Image image;

	public ImageIoWrapper(Image image) {
		this.image = image;
	}

	public BufferedImage createBufferedImage() throws IOException {
		InputStream imageInputStream = null;
		try {
			imageInputStream = image.getInputStream();
			// ImageIO.read returns null rather than throwing when no reader recognises the data.
			return ImageIO.read(imageInputStream);
		} finally {
			IoUtils.close(imageInputStream);
		}
	}

	public ImageInputStream createImageInputStream() throws IOException {
		return ImageIO.createImageInputStream(new ByteArrayInputStream(this.image.getBytes()));
	}

	public Iterator<ImageReader> getImageReaders() throws IOException {
		ImageInputStream imageInputStream = null;
		try {
			imageInputStream = createImageInputStream();
			// The readers are matched against the stream but not given it as input, so closing the
			// stream in finally still leaves their format names usable.
			return ImageIO.getImageReaders(imageInputStream);
		} finally {
			if (imageInputStream != null) {
				imageInputStream.close();
			}
		}
	}

	public String getFormatName() throws IOException {
		Iterator<ImageReader> imageReaders = getImageReaders();
		// Returns the first matching reader's format name, or null when no reader recognises the
		// bytes.
		return imageReaders.hasNext() ? imageReaders.next().getFormatName() : null;
	}
}
