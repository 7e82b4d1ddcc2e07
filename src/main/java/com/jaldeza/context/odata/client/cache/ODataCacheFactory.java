/*
 * Creates JCache caches keyed by String for a given Serializable entity class, driven by a
 * Properties object. The constructor turns the CacheUri property into a cache manager URI. It
 * tries the string as given, then as a local file path, then as a class-path resource. It falls
 * back to the provider's default manager when no URI results. createCacheForClass names each cache
 * after the entity class, sets an access-based expiry from CacheExpirationDuration, and either
 * reuses or rebuilds an existing cache of that name.
 */
package com.jaldeza.context.odata.client.cache;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.expiry.AccessedExpiryPolicy;
import javax.cache.expiry.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the basic OData cache factory used to create a cache manager and caches of generic type {@link Serializable}
 */
public class ODataCacheFactory {
    private static final Logger LOG = LoggerFactory.getLogger(ODataCacheFactory.class);

    private Properties properties;
    private CacheManager cacheManager;
    /**
     * When true, an existing cache of the same name is destroyed and rebuilt with the current
     * configuration. initialiseCacheManager forces it to false whenever a URI-based manager is
     * used, so existing caches are kept in that case.
     */
    private boolean recreateIfExists;

    /**
     * Will create a cache factory allowing to configure a cache manager based on the given configuration,
     * existing caches will be recreated.
     *
     * @param properties the properties
     */
    public ODataCacheFactory(Properties properties) {
        this(properties, true);
    }

    public ODataCacheFactory(Properties properties, boolean recreateIfExists) {
        this.properties = properties;
        this.recreateIfExists = recreateIfExists;

        String cacheManagerUriAsString = properties.getProperty("CacheUri");
        initialiseCacheManager(cacheManagerUriAsString);
    }

    /**
     * Returns null both when the property is absent and when it is not a valid long. For example,
     * "3600" gives 3600, while "1h" logs a warning and gives null, which the caller treats as "use
     * the default".
     */
    private Long getLongProperty(String property) {
        if (property == null) {
            return null;
        }

        Long propertyLong = null;
        try {
            propertyLong = Long.valueOf(property);
        } catch (NumberFormatException nfe) {
            LOG.warn("Cannot convert string milliseconds duration in number value, default value will be used", nfe);
        }
        return propertyLong;
    }

    private void initialiseCacheManager(String cacheManagerUriAsString) {
        URI cacheManagerUri = null;
        if (cacheManagerUriAsString != null) {
            try {
                cacheManagerUri = new URI(cacheManagerUriAsString);
            } catch (URISyntaxException e) {
                LOG.error("Cache manager URI " + cacheManagerUriAsString + " is not valid", e);
            }

            // A string such as "cache-config.xml" parses as a relative URI with no scheme, so it
            // is looked up first as a file and then on the class path. A string with a scheme,
            // such as "file:/...", is used as parsed.
            if (cacheManagerUri != null && cacheManagerUri.getScheme() == null && !cacheManagerUri.isAbsolute()) {
                File file = new File(cacheManagerUriAsString);
                if (file.exists()) {
                    cacheManagerUri = file.toURI();
                } else {
                    // The class-path lookup uses the JCache default class loader, the same loader
                    // that is passed to the provider below.
                    URL resource = Caching.getDefaultClassLoader().getResource(cacheManagerUriAsString);
                    if (resource == null) {
                        LOG.info("Cannot find cache configuration at URI {}, we've looked locally and in classpath", cacheManagerUriAsString);
                    } else {
                        try {
                            cacheManagerUri = resource.toURI();
                        } catch (URISyntaxException e) {
                            LOG.error("Cache manager URI " + cacheManagerUriAsString + " is not valid", e);
                        }
                    }
                }
            }

            if (cacheManagerUri == null) {
                LOG.debug("Cache manager URI {} could not be found", cacheManagerUriAsString);
            } else {
                LOG.debug("Cache manager URI {} resolved to {}", cacheManagerUriAsString, cacheManagerUri);
            }
        }

        // A null URI, from a missing property or an unparsable string, selects the provider's
        // default manager. Any other URI is passed to the provider as is, including a relative one
        // that matched neither a file nor a resource.
        if (cacheManagerUri == null) {
            cacheManager = Caching.getCachingProvider().getCacheManager();
        } else {
            cacheManager = Caching.getCachingProvider().getCacheManager(cacheManagerUri, Caching.getDefaultClassLoader());
            recreateIfExists = false;
        }
    }

    /**
     * Will create a cache able to store instances of the given class.
     * The configuration used is specified in the factory properties.
     *
     * @param <E>              the type of entities stored in the cache
     * @param oDataEntityClass the class of entities
     * @return the created cache
     */
    public <E extends Serializable> Cache<String, E> createCacheForClass(Class<E> oDataEntityClass) {
        // For example, CacheExpirationDuration=600 gives each entry a ten-minute lifetime from
        // creation, reset on every access. An absent or non-numeric value gives one hour.
        Long expirationDuration = getLongProperty(properties.getProperty("CacheExpirationDuration"));
        // The configuration is built on every call but applied only when a cache is created. A
        // reused existing cache keeps the types and expiry it was created with.
        MutableConfiguration<String, E> cacheConfiguration =
                new MutableConfiguration<String, E>()
                        .setTypes(String.class, oDataEntityClass)
                        .setExpiryPolicyFactory(AccessedExpiryPolicy.factoryOf(
                                expirationDuration == null ? Duration.ONE_HOUR : new Duration(
                                        TimeUnit.SECONDS, expirationDuration)
                        ))
                        .setStatisticsEnabled(true);
        LOG.debug("Cache Manager URI {}", cacheManager.getURI());

        String cacheName = oDataEntityClass.getName();
        Cache<String, E> existingCache;
        try {
            // The typed lookup returns null when no cache of that name exists, which leads to the
            // creation branch below.
            existingCache = cacheManager.getCache(cacheName, String.class, oDataEntityClass);
        } catch (ClassCastException e) {
            // a cache configured with Object key and value types cannot be retrieved with typed access,
            // so it is wrapped in an adapter instead
            existingCache = JCacheAdapter.from(cacheManager.getCache(cacheName), String.class, oDataEntityClass);
        }

        Cache<String, E> oDataEntityCache;
        if (existingCache == null) {
            // Reached only when no cache of that name exists, so createCache does not collide with
            // an existing one.
            oDataEntityCache = cacheManager.createCache(cacheName, cacheConfiguration);
            LOG.debug("Created cache {}", oDataEntityCache);
        } else {
            if (recreateIfExists) {
                // Destroying first is required because JCache's createCache throws when a cache
                // with that name already exists. Any entries cached until now are lost.
                cacheManager.destroyCache(cacheName);
                oDataEntityCache = cacheManager.createCache(cacheName, cacheConfiguration);
                LOG.debug("Recreated cache {}", oDataEntityCache);
            } else {
                oDataEntityCache = existingCache;
                LOG.debug("Returning existing cache {}", oDataEntityCache);
            }
        }
        return oDataEntityCache;
    }
}
