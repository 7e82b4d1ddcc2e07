/*
 * Gives administrative access to two Ehcache caches taken from the Spring imageCacheManager: one
 * holds transformed images, the other their time stamps, under the same transformation URI keys.
 * The bean exists only under the performance profile. afterPropertiesSet must run before any other
 * method, because it resolves both caches by name and reads the check period, throwing
 * IllegalStateException when the manager or a cache is missing. Clearing always acts on both
 * caches together, either entirely or for keys whose parsed source image URI matches a pattern.
 * Statistics come from the transform cache alone.
 */
package com.jaldeza.context.image.transformation.managers;

import com.jaldeza.context.common.api.caching.CacheStatistics;
import com.jaldeza.context.common.caching.CacheStatisticsBaseline;
import com.jaldeza.context.common.lang.StringUtils;
import com.jaldeza.context.common.uri.UriPatternFactory;
import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.image.api.admin.TransformationCacheAdministrator;
import com.jaldeza.context.image.api.exception.UriParsingException;
import com.jaldeza.context.image.transformation.processors.ImageTransformationContextFactory;

import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import net.sf.ehcache.Cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Provides access to the image transformation caches and allows multiple forms of clearing of those caches.
 * <p/>
 * A cache is kept of recently transformed images, a second is kept of their time stamp.
 *
 */
@Component
@Profile("performance")
public class TransformationCacheAccessor implements TransformationCacheAdministrator {

    private static final Logger LOG = LoggerFactory.getLogger(TransformationCacheAccessor.class);

    @Autowired
    private ContextConfiguration contextConfiguration;

    @Autowired
    @Qualifier("imageCacheManager")
    private CacheManager imageCacheManager;

    /**
     * Creates a cache accessor from the given factory, caches and check period.
     *
     * @param imageTransformationContextFactory the image transformation context factory
     * @param imageTransformCache               the image transformation cache
     * @param imagesTimeStampCache              the cache keeping a timestamp for all the items in the image transform cache.  Must use the
     *                                          same keys as the image transform cache.
     * @param defaultCheckPeriod                the default check period
     * @deprecated Only available for backwards compatibility.
     */
    @Deprecated
    public TransformationCacheAccessor(ImageTransformationContextFactory imageTransformationContextFactory,
                                       Cache imageTransformCache, Cache imagesTimeStampCache, int defaultCheckPeriod) {
        // An instance built this way outside Spring keeps these values as given, because
        // afterPropertiesSet is the only other code that assigns them.
        this.imageTransformationContextFactory = imageTransformationContextFactory;
        this.imageTransformCache = imageTransformCache;
        this.imagesTimeStampCache = imagesTimeStampCache;
        this.defaultCheckPeriod = defaultCheckPeriod;
    }

    // Intended to be spring autowired
    public TransformationCacheAccessor() {
    }

    @Autowired
    private ImageTransformationContextFactory imageTransformationContextFactory;

    /**
     * Keyed by transformation URI strings; the time stamp cache must use the same keys for remove
     * and removeAll to clear matching entries in both.
     */
    private Cache imageTransformCache;

    private Cache imagesTimeStampCache;

    /**
     * Zero until it is set by the deprecated constructor or, in afterPropertiesSet, from
     * cache.image.checkPeriod.
     */
    private int defaultCheckPeriod;

    /**
     * Converts the administrator's pattern string into the regular expression that remove tests
     * source URIs against.
     */
    private UriPatternFactory uriPatternFactory = new UriPatternFactory();

    @PostConstruct
    public void afterPropertiesSet() {

        // Checked first, because every cache lookup below dereferences the manager.
        if (imageCacheManager == null) {
            throw new IllegalStateException("Image cache manager is not available for cache accessor");
        }

        LOG.debug("Initialising image transformation caching");

        // Each Spring cache wrapper is unwrapped to its native Ehcache Cache, which provides the
        // key iteration and statistics used by remove and getStatistics.
        if (imageCacheManager.getCache("com.jaldeza.context.image.api.ImageTransformer") != null) {
            imageTransformCache = (net.sf.ehcache.Cache) imageCacheManager.getCache("com.jaldeza.context.image.api.ImageTransformer").getNativeCache();
        } else {
            // The message lists the cache names the manager does hold, to show what was configured
            // instead.
            throw new IllegalStateException("Image transform cache is not available for cache accessor."
                    + "  Could not find com.jaldeza.context.image.api.ImageTransformer in " + StringUtils.join(imageCacheManager.getCacheNames())
            );
        }

        if (imageCacheManager.getCache("com.jaldeza.context.image.ImageUpdateTimeStamp") != null) {
            imagesTimeStampCache = (net.sf.ehcache.Cache) imageCacheManager.getCache("com.jaldeza.context.image.ImageUpdateTimeStamp").getNativeCache();
        } else {
            throw new IllegalStateException("Image time stamp cache is not available for cache accessor."
                    + "  Could not find com.jaldeza.context.image.ImageUpdateTimeStamp in " + StringUtils.join(imageCacheManager.getCacheNames())
            );
        }

        if (imageTransformCache == null) {
            throw new IllegalStateException("Cannot find image transform cache");
        }

        // Without a configuration the check period keeps its earlier value, which is zero for the
        // no-argument constructor.
        if (contextConfiguration != null) {
            defaultCheckPeriod = contextConfiguration.getInt("cache.image.checkPeriod");
        }
    }

    public Cache getImageTransformCache() {
        return imageTransformCache;
    }

    public Cache getImagesTimeStampCache() {
        return imagesTimeStampCache;
    }

    public int getDefaultCheckPeriod() {
        return defaultCheckPeriod;
    }

    /**
     * Removes all the items from the image transformation cache.
     */
    @Override
    public void removeAll() {
        LOG.info("Removing all the items from image transformation caches");

        // Both caches are cleared so that no time stamp outlives its image.
        imageTransformCache.removeAll();
        imagesTimeStampCache.removeAll();
    }

    @Override
    public void remove(String uriPatternAsString) {
        LOG.info("Removing items from image transformation caches for source images matching \"{}\"", uriPatternAsString);

        // Matching below uses matches(), so the generated pattern must cover the whole source URI,
        // not just part of it.
        Pattern uriPattern = uriPatternFactory.createPattern(uriPatternAsString);

        // Only the transform cache's keys are visited; an entry that exists only in the time stamp
        // cache is never removed here.
        for (Object key : imageTransformCache.getKeys()) {
            // The cast requires every key in the transform cache to be a String.
            String keyAsString = ((String) key);
            try {
                // Each key is parsed back into a transformation context to recover the source
                // image URI it refers to.
                String sourceUriAsString = imageTransformationContextFactory.createContext(keyAsString).getSourceImageUri();

                if (uriPattern.matcher(sourceUriAsString).matches()) {
                    // The same key is removed from both caches to keep them in step.
                    imageTransformCache.remove(key);
                    imagesTimeStampCache.remove(key);
                } else {
                    LOG.debug("Key {} with URI {} not removed since does not match {}", key, sourceUriAsString, uriPatternAsString);
                }
            } catch (UriParsingException e) {
                // An unparseable key is logged and left in both caches, and the loop moves on to
                // the next key.
                LOG.error("Cannot parse transformation URI " + keyAsString + " : " + e.getMessage());
            }

        }
    }

    @Override
    public CacheStatistics getStatistics() {
        // Only the transform cache's statistics are reported; the time stamp cache is not counted.
        return new CacheStatisticsBaseline(imageTransformCache.getStatistics());
    }

}
