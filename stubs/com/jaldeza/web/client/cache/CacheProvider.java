/*
 * Stand-in for the maker's web client library (com.jaldeza.web.client, not served by any registry),
 * written from its callers in odata.client (ContextServiceClientConfiguration, ODataContextEngineProxy,
 * CachingContextEngine): gives the JCache cache for a kind of values.
 */
package com.jaldeza.web.client.cache;

import javax.cache.Cache;

public interface CacheProvider {

    <K, V> Cache<K, V> provideCacheForClass(Class<K> keyClass, Class<V> valueClass);
}
