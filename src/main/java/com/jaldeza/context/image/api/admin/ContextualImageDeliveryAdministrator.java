/*
 * Passes cache administration calls on to an optional transformation cache bean, and logs instead
 * when that bean is absent. Callers outside Spring injection reach it through getInstance, which
 * returns the container's own instance, so the optional dependency is already wired.
 */
package com.jaldeza.context.image.api.admin;

import com.jaldeza.context.common.api.caching.CacheStatistics;
import com.jaldeza.context.engine.SpringBeans;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ContextualImageDeliveryAdministrator implements TransformationCacheAdministrator {

    private static final Logger LOG = LoggerFactory.getLogger(ContextualImageDeliveryAdministrator.class);

    /**
     * Optional. It stays null when no such bean exists, meaning caching is off, and the removal
     * methods then only log.
     */
    @Autowired(required = false)
    @Qualifier("transformationCacheAccessor")
    private TransformationCacheAdministrator imageCacheAccessor;

    /**
     * Looks up the container-managed bean on each call rather than creating a new instance.
     */
    public static ContextualImageDeliveryAdministrator getInstance() {
        SpringBeans springBeans = new SpringBeans();
        // getBean throws if the application context holds no bean of this class, so this only
        // works once the component is registered.
        return springBeans.getApplicationContext().getBean(ContextualImageDeliveryAdministrator.class);
    }

    @Override
    public void removeAll() {
        if (imageCacheAccessor != null) {
            imageCacheAccessor.removeAll();
        } else {
            LOG.info("Cache is not enabled, removing from the cache has no effect");
        }
    }

    @Override
    public void remove(String uriRegexAsString) {
        if (imageCacheAccessor != null) {
            // The pattern is passed on unchanged, and the accessor does the matching.
            imageCacheAccessor.remove(uriRegexAsString);
        } else {
            LOG.info("Cache is not enabled, removing from the image transformation cache for source images matching \"{}\" has no effect",
                    uriRegexAsString);
        }
    }

    @Override
    public CacheStatistics getStatistics() {
        if (imageCacheAccessor == null) {
            LOG.info("Cache is not enabled, no image transformation cache statistics are available");
            // When caching is off this returns null rather than empty statistics, so callers must
            // check for null before reading any values.
            return null;
        }
        return imageCacheAccessor.getStatistics();
    }
}
