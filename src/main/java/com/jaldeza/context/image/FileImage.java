/*
 * Wraps a local file as an image whose reads go straight to that file; construction also builds
 * the file's resource info. The path constructor keeps the given path as the URI string, while the
 * File constructor stores the file's file: URI form, so getUriAsString depends on which
 * constructor was used.
 */
package com.jaldeza.context.image;

import com.jaldeza.context.image.api.UriImage;
import com.jaldeza.context.resource.FileInfo;
import com.jaldeza.context.resource.api.FileResource;
import com.jaldeza.context.resource.api.ResourceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.springframework.core.style.ToStringCreator;

public class FileImage extends AbstractImage implements UriImage, FileResource {
	private static final long serialVersionUID = -3680211149275510188L;

	private final String uriString;
	private final File imageFile;
	private ResourceInfo resourceInfo;

	protected FileImage(String imagePath) {
		this.uriString = imagePath;
		this.imageFile = new File(imagePath);
		init();
	}

	protected FileImage(File imageFile) {
		this.imageFile = imageFile;
		this.uriString = imageFile.toURI().toString();
		init();
	}

	private void init() {
		resourceInfo = new FileInfo(imageFile);
	}

	public File getFile() {
		return imageFile;
	}

	/**
	 * The directory check runs only after opening fails, to give a clearer message; any other open
	 * failure becomes a generic IOException wrapping the cause.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		try {
			return new FileInputStream(imageFile);
		} catch (FileNotFoundException e) {
			if (imageFile.isDirectory()) {
				throw new IOException("Error, file specified is a directory (and not a image file) '" + getUriAsString()
						+ "'", e);
			} else {
				throw new IOException("Could not get create input stream for file '" + getUriAsString() + "'", e);
			}
		}
	}

	/**
	 * File.length returns 0 for a missing file rather than throwing.
	 */
	public long getSize() throws IOException {
		return this.imageFile.length();
	}

	@Override
	public byte[] getBytes() throws IOException {
		@SuppressWarnings("resource")
		RandomAccessFile raf = new RandomAccessFile(imageFile, "r");
		try {
			// The array is sized from the file length at this moment, and readFully blocks until
			// it is full or throws EOFException if the file turns out shorter.
			byte[] data = new byte[(int) raf.length()];
			raf.readFully(data);
			return data;
		} finally {
			raf.close();
		}
	}

	@Override
	public String getUriAsString() {
		return uriString;
	}

	@Override
	public ResourceInfo getResourceInfo() {
		return resourceInfo;
	}

	@Override
	public String toString() {
		return new ToStringCreator(this).append("file", imageFile).toString();
	}
}
