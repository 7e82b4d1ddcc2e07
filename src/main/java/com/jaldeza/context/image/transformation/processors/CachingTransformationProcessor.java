/*
 * Serves transformed images from a cache keyed by request path, and delegates to the wrapped
 * default processor on a miss or when the source has changed. A second cache, keyed by the same
 * path, holds a time stamp recording when the source was last checked. Once the stamp's check
 * period has elapsed, and only if rechecking is enabled, the source is tested for staleness. After
 * a fresh transformation, the image is cached and the time stamp is either created from the source
 * URI in the response metadata or reset. The check period and the recheck flag are read in
 * afterPropertiesSet, so it must run before processing.
 */
package com.jaldeza.context.image.transformation.processors;

import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.image.ImageUpdateTimeStamp;
import com.jaldeza.context.image.UriImageFactory;
import com.jaldeza.context.image.api.ClarifiedImage;
import com.jaldeza.context.image.api.UriImage;
import com.jaldeza.context.image.api.exception.TransformationException;
import com.jaldeza.context.image.transformation.managers.TransformationCacheAccessor;
import com.jaldeza.context.image.transformation.response.TransformedImageResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Calendar;

import javax.annotation.PostConstruct;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("performance")
public class CachingTransformationProcessor implements ImageTransformationProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(CachingTransformationProcessor.class);

    /** The wrapped Image Transformation Processor, auto wired by name. */
    @Qualifier("defaultImageTransformationProcessor")
    @Autowired
    private ImageTransformationProcessor imageTransformationProcessor;

    /** The context configuration */
    @Autowired
    private ContextConfiguration contextConfiguration;

    /** The UriImageFactory that is auto-wired by Spring*/
    @Autowired
    private UriImageFactory uriImageFactory;

    /** The default period between staleness checks, read from the configuration */
    private int defaultCheckPeriod;

    /** Whether a cached image will be rechecked against its source, read from the configuration. */
    private boolean recheckSource;


    /**
     * Supplies both the transformed image cache and the time stamp cache used in
     * processTransformation.
     */
    @Autowired
    private TransformationCacheAccessor imageCacheAccessor;

    /**
     * Default constructor.
     */
    public CachingTransformationProcessor() {
        // No specific behaviour
    }

    /**
     * Initializes the internal image cache accessor with image transformation processor and provides a way to inject
     * the cache accessor.
     * @deprecated This constructor is not used by the Spring container.
     */
    @Deprecated
    public CachingTransformationProcessor(
        ImageTransformationProcessor imageTransformationProcessor,
        UriImageFactory uriImageFactory,
        Cache imageCache,
        Cache timeStampCache,
        int defaultCheckPeriod) {
        // The wrapped processor also serves as the accessor's context factory, so it must
        // implement ImageTransformationContextFactory as DefaultImageTransformationProcessor does;
        // otherwise the cast throws ClassCastException.
        this.imageCacheAccessor = new TransformationCacheAccessor(
            (ImageTransformationContextFactory) imageTransformationProcessor, imageCache, timeStampCache, defaultCheckPeriod);
        this.defaultCheckPeriod = defaultCheckPeriod;
        // Rechecking is always on when the object is built through this constructor. If
        // afterPropertiesSet is called later, it overwrites both values from configuration.
        this.recheckSource = true;
        LOG.debug("Recheck source? {} ; default check period {} (from constructor)", recheckSource, defaultCheckPeriod);

        this.imageTransformationProcessor = imageTransformationProcessor;
        this.uriImageFactory = uriImageFactory;
    }

    /**
     * Runs after injection. It replaces any values set by the constructor with those from
     * configuration.
     */
    @PostConstruct
    public void afterPropertiesSet() {
        defaultCheckPeriod = contextConfiguration.getInt("cache.image.checkPeriod");
        recheckSource = contextConfiguration.is("cache.image.recheckSource");
        LOG.debug("Recheck source? {} ; default check period {}", recheckSource, defaultCheckPeriod);
    }

    @Override
    public TransformedImageResponse processTransformation(String pathInfo) throws TransformationException {
        Calendar calendar = Calendar.getInstance();
        boolean timeStampIsStale = false;
        boolean cachedTransformationAvailable = false;
        ImageUpdateTimeStamp imageUpdateTimeStamp = null;

        LOG.debug("Checking whether key {} is in image cache", pathInfo);
        Element imageTransformElement = imageCacheAccessor.getImageTransformCache().get(pathInfo);
        if (null != imageTransformElement) {
            // An image hit without any cached time stamp is served with no staleness check at all.
            cachedTransformationAvailable = true;
            if (recheckSource) {
                LOG.debug("Getting timestamp cache for {}", pathInfo);
                Element imageUpdateTimeStampElement = imageCacheAccessor.getImagesTimeStampCache().get(pathInfo);
                if (null != imageUpdateTimeStampElement) {
                    imageUpdateTimeStamp = (ImageUpdateTimeStamp) imageUpdateTimeStampElement.getObjectValue();
                    LOG.debug("Time stamp key {} is in cache : {}", pathInfo, imageUpdateTimeStamp);
                    long now = calendar.getTimeInMillis();
                    // Example: lastChecked 10000 plus period 5000 minus now 16000 gives -1000, so
                    // the source is checked. With now at 14000 it gives 1000, and the cached image
                    // is used unchecked.
                    long timeToNextCheck = imageUpdateTimeStamp.getLastChecked()
                                           + imageUpdateTimeStamp.getLastModifiedCheckPeriod() - now;
                    LOG.debug("Time to next check {}", timeToNextCheck);
                    if (timeToNextCheck < 0) {

                        LOG.debug("Checking whether key {} is stale", pathInfo);
                        if (imageUpdateTimeStamp.isStale()) {
                            LOG.debug("Key {} IS stale", pathInfo);
                            timeStampIsStale = true;
                        }
                        // lastChecked is moved on the cached stamp object whether or not the
                        // source was stale, so the next check waits another full period.
                        imageUpdateTimeStamp.setLastChecked(now);
                    }
                }
            }
        }
       
        // A hit reaches this return only when it is not stale. A miss or a stale entry falls
        // through to a new transformation.
        if (cachedTransformationAvailable && !timeStampIsStale) {
            return new TransformedImageResponse((ClarifiedImage) imageTransformElement.getObjectValue());
        }

        LOG.debug("Adding image for key {} to cache", pathInfo);
        TransformedImageResponse response = imageTransformationProcessor.processTransformation(pathInfo);
        ClarifiedImage transformedImage = response.getTransformedImage();
        assert transformedImage != null : "Transformed image from " + imageTransformationProcessor + " must not be null";
        // The new image replaces any stale entry under the same key.
        imageCacheAccessor.getImageTransformCache().put(new Element(pathInfo, transformedImage));

        // Null here means the image was a miss, rechecking is off, or no stamp was cached. A new
        // stamp is then built from the source URI that the wrapped processor records under
        // sourceImageUri.
        if (imageUpdateTimeStamp == null) {
            LOG.debug("Adding new update time stamp for key {} to cache", pathInfo);
            String sourceUriAsString = response.getMeta("sourceImageUri");
            if (sourceUriAsString == null) {
                LOG.warn("Source URI is not available in transformed image response");
            } else {
                try {
                    UriImage uriImage = uriImageFactory.create(sourceUriAsString, transformedImage.getExtension());
                    // The URI and IO failures below are only logged. The image is still cached and
                    // returned, just without a time stamp.
                    imageUpdateTimeStamp = new ImageUpdateTimeStamp(uriImage.getResourceInfo(), defaultCheckPeriod);

                } catch (URISyntaxException e) {
                    LOG.error("Cannot check source for staleness : " + e.getMessage());
                } catch (IOException e) {
                    LOG.error("Cannot check source for staleness : " + e.getMessage());
                }
            }
        } else {
            LOG.debug("Resetting last modified for cached update time stamp for key {}", pathInfo);
            // A stale stamp already found in the cache is reused after resetLastModified rather
            // than rebuilt from the source URI.
            imageUpdateTimeStamp.resetLastModified();
        }

        if (imageUpdateTimeStamp != null) {
            LOG.debug("Putting new image update time stamp {} into cache for URI {}", imageUpdateTimeStamp, pathInfo);
            imageCacheAccessor.getImagesTimeStampCache().put(new Element(pathInfo, imageUpdateTimeStamp));
        } else {
            LOG.warn("Image update time stamp is not set for {}", pathInfo);
        }

        // A new response holding only the image is returned, so the wrapped response's metadata is
        // not passed on to the caller.
        return new TransformedImageResponse(transformedImage);
    }

    public ImageTransformationProcessor getImageTransformationProcessor() {
        return imageTransformationProcessor;
    }

    public int getDefaultCheckPeriod() {
        return defaultCheckPeriod;
    }

    public boolean getRecheckSource() {
        return recheckSource;
    }
}
