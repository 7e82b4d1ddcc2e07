/*
 * Turns a resize rule such as 200-100 into an image transformer. The rule is split on hyphens into
 * width and height, and a ResizeRuleTransformer is built with the content type acquirer and image
 * factory taken from the Spring context. When the cache.enabled flag is set, that transformer is
 * wrapped in a CachingTransformer. The wrapper uses the two named caches, the transformation
 * processor, the URI image factory and the check period, all read once at construction.
 */
package com.jaldeza.context.image;

import com.jaldeza.context.engine.SpringBeans;
import com.jaldeza.context.image.api.ImageTransformer;
import com.jaldeza.context.image.api.exception.TransformationException;
import com.jaldeza.context.image.transformation.processors.DefaultImageTransformationProcessor;
import com.jaldeza.context.image.transformers.CachingTransformer;
import com.jaldeza.context.image.transformers.ResizeRuleTransformer;
import com.jaldeza.context.resource.ContentTypeAcquirer;

import net.sf.ehcache.Cache;

@Deprecated
public class ImageTransformerFactory {

	private Cache imageTransformCache = null;
	private Cache imagesTimeStampCache = null;
	private int defaultCheckPeriod;

	private SpringBeans springBeans;

	private DefaultImageTransformationProcessor defaultImageTransformationProcessor;
	private UriImageFactory uriImageFactory;

	/**
	 * Constructor.
	 * 
	 * @param springBeans
	 *            spring beans instance
	 */
	public ImageTransformerFactory(SpringBeans springBeans) {
		this.springBeans = springBeans;
		// Caching components are fetched only once here; when caching is off they stay null and
		// the check period stays 0.
		if (springBeans.getContextConfiguration().is("cache.enabled")) {
			// if caching is enabled then the transformers created are
			// caching ones, which need these components
			this.defaultImageTransformationProcessor = springBeans.getApplicationContext().getBean(
					DefaultImageTransformationProcessor.class);
			this.uriImageFactory = springBeans.getApplicationContext().getBean(UriImageFactory.class);
			this.imageTransformCache = springBeans.getCacheByName("imageCacheManager",
					ImageConstants.Property.IMAGE_TRANSFORMER_CACHE_NAME);
			this.imagesTimeStampCache = springBeans.getCacheByName("imageCacheManager",
					ImageConstants.Property.IMAGE_UPDATE_TIME_STAMP_CACHE_NAME);
			this.defaultCheckPeriod = springBeans.getContextConfiguration().getInt(ImageConstants.Property.CACHE_IMAGE_CHECK_PERIOD);
		}
	}

	public ImageTransformer create(String rule) throws TransformationException {

		if (rule == null) {
			throw new TransformationException("Transformation rule cannot be null");
		}

		// Example: 200-100 gives width 200 and height 100, and any tokens after the second are
		// ignored. A rule with no hyphen throws ArrayIndexOutOfBoundsException, and a non-numeric
		// part throws NumberFormatException; neither is turned into a TransformationException.
		String[] tokens = rule.split("-");
		int width = Integer.parseInt(tokens[0]);
		int height = Integer.parseInt(tokens[1]);

		// The flag is read again on each call, while the components it needs were fetched in the
		// constructor.
		if (springBeans.getContextConfiguration().is("cache.enabled")) {
			return new CachingTransformer(rule, createResizeRuleTransformer(width, height),
					defaultImageTransformationProcessor, uriImageFactory, imageTransformCache, imagesTimeStampCache, defaultCheckPeriod);
		} else {
			return createResizeRuleTransformer(width, height);
		}
	}

	public Cache getImageCache() {
		return imageTransformCache;
	}

	public Cache getImagesTimeStampCache() {
		return imagesTimeStampCache;
	}

	public int getDefaultCheckPeriod() {
		return defaultCheckPeriod;
	}

	/**
	 * The factory beans are looked up from the application context on each call instead of being
	 * stored.
	 */
	private ImageFactory getImageFactory() {
		return springBeans.getApplicationContext().getBean(ImageFactory.class);
	}

	private ContentTypeAcquirer getContentTypeAcquirer() {
		return springBeans.getApplicationContext().getBean(ContentTypeAcquirer.class);
	}

	private ResizeRuleTransformer createResizeRuleTransformer(Integer width, Integer height) {
		ResizeRuleTransformer resizeRuleTransformer = new ResizeRuleTransformer(width, height);
		resizeRuleTransformer.setContentTypeAcquirer(getContentTypeAcquirer());
		resizeRuleTransformer.setImageFactory(getImageFactory());
		return resizeRuleTransformer;
	}
}
