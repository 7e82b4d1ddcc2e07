/*
 * Base for digestors that set the source image URL; they report the URI digestor type and can
 * encode spaces.
 */
package com.jaldeza.context.image.transformation.digestors;

import com.jaldeza.context.image.transformation.parser.DigestorType;

/**
 * An abstract URI digestor of type URI.
 *
 */
public abstract class AbstractImageUriDigestor extends AbstractImageContextDigestor {

	@Override
	public DigestorType getType() {
		return DigestorType.URI;
	}
	
	/**
	 * Only spaces are replaced, so 'my pic.jpg' becomes 'my%20pic.jpg' and every other character
	 * passes through unchanged.
	 */
	protected String correctEmbeddedSpacesInUrl(String sourceImageUrl) {
		return sourceImageUrl.replace(" ", "%20");
	}
	
}
