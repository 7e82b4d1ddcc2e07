/*
 * Stand-in for the maker's web client library (com.jaldeza.web.client, not served by any registry),
 * written from its callers in odata.client (ContextServiceClientConfiguration, ODataContextEngineProxy,
 * CachingContextEngine): a cache provider over the JCache provider on the class path (javax.cache.Caching).
 * Settings: CacheUri (the cache manager's configuration URI, optional) and CacheExpirationDuration (seconds
 * since last access, default one hour). One cache per value class, named after it and shared.
 */
package com.jaldeza.web.client.cache;

import java.net.URI;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.expiry.AccessedExpiryPolicy;
import javax.cache.expiry.Duration;
import javax.cache.spi.CachingProvider;

public final class CacheProviderInitializer {

    private CacheProviderInitializer() {
    }

    public static CacheProvider getCacheProvider(Properties properties) {
        CachingProvider cachingProvider = Caching.getCachingProvider();
        String cacheUri = properties.getProperty("CacheUri");
        final CacheManager cacheManager = cacheUri == null ? cachingProvider.getCacheManager()
                : cachingProvider.getCacheManager(URI.create(cacheUri), cachingProvider.getDefaultClassLoader());
        String expiration = properties.getProperty("CacheExpirationDuration");
        final Duration duration = expiration == null ? Duration.ONE_HOUR
                : new Duration(TimeUnit.SECONDS, Long.parseLong(expiration.trim()));
        return new CacheProvider() {
            @Override
            public synchronized <K, V> Cache<K, V> provideCacheForClass(Class<K> keyClass, Class<V> valueClass) {
                Cache<K, V> cache = cacheManager.getCache(valueClass.getName(), keyClass, valueClass);
                if (cache == null) {
                    cache = cacheManager.createCache(valueClass.getName(), new MutableConfiguration<K, V>()
                            .setTypes(keyClass, valueClass)
                            .setExpiryPolicyFactory(AccessedExpiryPolicy.factoryOf(duration)));
                }
                return cache;
            }
        };
    }
}
