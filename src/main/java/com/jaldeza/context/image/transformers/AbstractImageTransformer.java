package com.jaldeza.context.image.transformers;

import com.jaldeza.context.image.ImageFactory;
import com.jaldeza.context.image.api.ImageTransformer;
import com.jaldeza.context.resource.ContentTypeAcquirer;

/**
 * <p>
 * Abstract class containing properties and behaviour common to most {@link ImageTransformer}s.
 *
 */
public abstract class AbstractImageTransformer implements ImageTransformer {

	/**
	 * An {@link ImageFactory} which is used to create instances of {@link com.jaldeza.context.image.api.Image} ready for processing.
	 */
	private ImageFactory imageFactory;

	/**
	 * A {@link ContentTypeAcquirer} which is used to retrieve an image's content type.
	 */
	private ContentTypeAcquirer contentTypeAcquirer;

	/**
	 * Both collaborators are injected through setters and stay null until set. Subclasses
	 * dereference the factory during transform.
	 */
	protected ImageFactory getImageFactory() {
		return imageFactory;
	}

	@Override
	public void setImageFactory(ImageFactory imageFactory) {
		this.imageFactory = imageFactory;
	}

	protected ContentTypeAcquirer getContentTypeAcquirer() {
		return contentTypeAcquirer;
	}

	@Override
	public void setContentTypeAcquirer(ContentTypeAcquirer contentTypeAcquirer) {
		this.contentTypeAcquirer = contentTypeAcquirer;
	}
}
