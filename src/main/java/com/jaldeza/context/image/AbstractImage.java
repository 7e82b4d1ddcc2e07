/*
 * Holds the extension and content type shared by image types; both start null and are set only by
 * subclasses or by same-package code such as the factory.
 */
package com.jaldeza.context.image;

import com.jaldeza.context.image.api.Image;

public abstract class AbstractImage implements Image {
	private String extension = null;
	private String contentType = null;

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getExtension() {
		return extension;
	}

	protected void setExtension(String extension) {
		this.extension = extension;
	}

	protected void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
