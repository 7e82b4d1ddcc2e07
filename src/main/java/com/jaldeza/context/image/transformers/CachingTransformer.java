package com.jaldeza.context.image.transformers;

import com.jaldeza.context.image.ImageFactory;
import com.jaldeza.context.image.UriImageCacheKey;
import com.jaldeza.context.image.UriImageFactory;
import com.jaldeza.context.image.api.ClarifiedImage;
import com.jaldeza.context.image.api.Image;
import com.jaldeza.context.image.api.ImageTransformer;
import com.jaldeza.context.image.api.UriImage;
import com.jaldeza.context.image.api.exception.TransformationException;
import com.jaldeza.context.image.transformation.processors.CachingTransformationProcessor;
import com.jaldeza.context.image.transformation.processors.DefaultImageTransformationProcessor;
import com.jaldeza.context.image.transformation.processors.ImageTransformationProcessor;
import com.jaldeza.context.image.transformation.response.TransformedImageResponse;
import com.jaldeza.context.image.transformation.response.TransformedResponse;
import com.jaldeza.context.resource.ContentTypeAcquirer;

import net.sf.ehcache.Cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Transformer which caches the result of transformation of a {@link UriImage} using a {@link net.sf.ehcache.Cache}.
 * </p>
 * <p>
 * On performing a transformation, a {@link UriImageCacheKey} is generated from the {@link UriImage} and the rule string.
 * This key is then checked against the cache - if it is found the image will be retrieved from the underlying cache store,
 * otherwise the requested transformation will occur and the result will be cached.
 * </p>
 *
 */
@Deprecated
public class CachingTransformer implements ImageTransformer {
	private static final Logger LOG = LoggerFactory.getLogger(CachingTransformer.class);

	private final String rule;

	private final ImageTransformer delegatedTransformer;

	private CachingTransformationProcessor cachingTransformationProcessor;

	/**
	 * An {@link ImageFactory} which is used to create instances of {@link com.jaldeza.context.image.api.Image} ready for processing.
	 */
	private ImageFactory imageFactory;

	/**
	 * A {@link ContentTypeAcquirer} which is used to retrieve an image's content type.
	 */
	private ContentTypeAcquirer contentTypeAcquirer;

	/**
	 * The delegate is wrapped in an adapter and then in a caching processor. The rule is part of
	 * every key, so the same image under different rules is cached separately.
	 */
	public CachingTransformer(final String rule, final ImageTransformer delegatedTransformer,
			DefaultImageTransformationProcessor defaultImageTransformationProcessor,
			final UriImageFactory uriImageFactory, final Cache imageCache, final Cache imageTimeStampCache, int defaultCheckPeriod) {
		this.rule = rule;
		this.delegatedTransformer = delegatedTransformer;
		ImageTransformationProcessor underlyingTransformationProcessor =
				new UriImageTransformerToProcessorAdapter(defaultImageTransformationProcessor,
				uriImageFactory, delegatedTransformer);
		cachingTransformationProcessor =
				new CachingTransformationProcessor(underlyingTransformationProcessor, uriImageFactory, imageCache,
						imageTimeStampCache, defaultCheckPeriod);
	}

	@Override
	public ClarifiedImage transform(Image imageIn) throws TransformationException {
		// Only UriImages are cached. Any other image goes to the delegate on every call.
		if (imageIn instanceof UriImage) {
			final UriImage uriImageIn = (UriImage) imageIn;
			final String key = getKey(uriImageIn);
			LOG.debug("Transforming image {}", key);
			ClarifiedImage clarifiedImage;
			// The processor decides from the key alone whether this is a cache hit or a fresh
			// transformation. A response of any other type fails the cast with a
			// ClassCastException.
			TransformedResponse response = cachingTransformationProcessor.processTransformation(key);
			clarifiedImage = ((TransformedImageResponse) response).getTransformedImage();
			// This check runs only with assertions enabled. Otherwise a null result is returned as
			// is.
			assert clarifiedImage != null;
			return clarifiedImage;
		} else {
			LOG.debug("Image is not a URI image so caching does not take place");
			return delegatedTransformer.transform(imageIn);
		}
	}

	/**
	 * The key combines the image and this transformer's rule string.
	 */
	private String getKey(UriImage image) {
		UriImageCacheKey uriImageCacheKey = new UriImageCacheKey(image, rule);
		return uriImageCacheKey.getKey();
	}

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
