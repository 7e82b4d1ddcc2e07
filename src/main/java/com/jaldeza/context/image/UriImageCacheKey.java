/*
 * Builds a string cache key from an image URI and a resize rule, or wraps a key that is already
 * built.
 */
package com.jaldeza.context.image;

import com.jaldeza.context.image.api.UriImage;

public class UriImageCacheKey {

	private String key;

	@Deprecated
	public UriImageCacheKey(UriImage uriImage, String rule) {
		String uriAsString = uriImage.getUriAsString();
		if (uriImage instanceof FileImage) {
			uriAsString = "http://localhost/" + uriImage.getUriAsString();
		}
		this.key = "/scale/" + rule.replace("-", "x") + "/" + uriAsString.replace("://", "/");
	}

	public UriImageCacheKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
