/*
 * Wraps an untyped JCache cache so it can be handed out as a typed Cache<K,V>. Single-key reads
 * and writes, conditional updates, removal, clearing, naming and closing are forwarded unchanged
 * to the wrapped cache. Bulk get, put and load, entry processors, configuration access, listeners,
 * unwrap and iteration throw UnsupportedOperationException. Only the forwarded subset can be
 * relied on through this adapter.
 */
package com.jaldeza.context.odata.client.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.configuration.CacheEntryListenerConfiguration;
import javax.cache.configuration.Configuration;
import javax.cache.integration.CompletionListener;
import javax.cache.processor.EntryProcessor;
import javax.cache.processor.EntryProcessorResult;

/**
 * An adapter letting a {@link Cache<Object,Object>} be used as a {@link Cache<K,V>}.
 * <p/>
 * Since Java Cache does not come with generified cache implementations, they can be cast to a {@link Cache<K,V>}
 * and the ClassCastException will happen later, when the key or the value
 * is accessed. This class solves that issue for Caches which store Objects.
 *
 * @param <K> the type of cache keys
 * @param <V> the type of cached values
 */
public final class JCacheAdapter<K, V> implements Cache<K, V> {

    /**
     * The underlying non-generic {@link Cache<Object,Object>} cache
     */
    private Cache<Object, Object> underlyingCache;

    /**
     * Private, so that instances are obtained only through the static factory method.
     */
    private JCacheAdapter(Cache<Object, Object> underlyingCache) {
        this.underlyingCache = underlyingCache;
    }

    /**
     * The class arguments are not read at runtime; they only let the compiler infer K and V at the
     * call site. The raw Cache parameter accepts a cache of any declared types, and its contents
     * are not checked against K or V.
     */
    public static <K, V> Cache<K, V> from(Cache underlyingCache, Class<K> keyClass, Class<V> valueClass) {
        return new JCacheAdapter<K, V>(underlyingCache);
    }

    @Override
    public V get(K key) {
        // The cast to V is unchecked and erased, so a stored value of another type is not detected
        // here. It fails with ClassCastException only where the caller uses it as its concrete
        // type; the same holds for every getAnd* method below.
        return (V) underlyingCache.get(key);
    }

    @Override
    public Map<K, V> getAll(Set<? extends K> keys) {
        throw new UnsupportedOperationException("getAll not supported");
    }

    @Override
    public boolean containsKey(K key) {
        return underlyingCache.containsKey(key);
    }

    @Override
    public void loadAll(Set<? extends K> keys, boolean replaceExistingValues, CompletionListener completionListener) {
        // Rejected in the same way as getAll, so values cannot be loaded through a cache loader
        // via this adapter.
        throw new UnsupportedOperationException("getAll not supported");
    }

    @Override
    public void put(K key, V value) {
        underlyingCache.put(key, value);
    }

    @Override
    public V getAndPut(K key, V value) {
        return (V) underlyingCache.getAndPut(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        throw new UnsupportedOperationException("putAll not supported");
    }

    @Override
    public boolean putIfAbsent(K key, V value) {
        // Per the JCache contract, this returns true only when the key had no mapping and the
        // value was stored.
        return underlyingCache.putIfAbsent(key, value);
    }

    @Override
    public boolean remove(K key) {
        return underlyingCache.remove(key);
    }

    @Override
    public boolean remove(K key, V oldValue) {
        // Whether the entry is removed depends on the wrapped cache finding the stored value equal
        // to oldValue.
        return underlyingCache.remove(key, oldValue);
    }

    @Override
    public V getAndRemove(K key) {
        return (V) underlyingCache.getAndRemove(key);
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        return underlyingCache.replace(key, oldValue, newValue);
    }

    @Override
    public boolean replace(K key, V value) {
        return underlyingCache.replace(key, value);
    }


    @Override
    public V getAndReplace(K key, V value) {
        return (V) underlyingCache.getAndReplace(key, value);
    }

    @Override
    public void removeAll(Set<? extends K> keys) {
        // Forwarded as is, so the wrapped cache decides how keys that are absent are treated.
        underlyingCache.removeAll(keys);
    }

    @Override
    public void removeAll() {
        underlyingCache.removeAll();
    }

    @Override
    public void clear() {
        // In JCache, removeAll() removes entries with listener notification, while clear() drops
        // them without it. Both are forwarded unchanged, so that difference is preserved.
        underlyingCache.clear();
    }

    @Override
    public <C extends Configuration<K, V>> C getConfiguration(Class<C> clazz) {
        throw new UnsupportedOperationException("getConfiguration not supported");
    }

    @Override
    public <T> T invoke(K key, EntryProcessor<K, V, T> entryProcessor, Object... arguments) {
        throw new UnsupportedOperationException("invoke not supported");
    }

    @Override
    public <T> Map<K, EntryProcessorResult<T>> invokeAll(Set<? extends K> keys, EntryProcessor<K, V, T> entryProcessor, Object... arguments) {
        throw new UnsupportedOperationException("kvtEntryProcessor not supported");
    }

    @Override
    public String getName() {
        return underlyingCache.getName();
    }

    @Override
    public CacheManager getCacheManager() {
        return underlyingCache.getCacheManager();
    }

    @Override
    public void close() {
        // The adapter holds no state of its own, so closing it closes the wrapped cache for every
        // other user of that cache as well.
        underlyingCache.close();
    }

    @Override
    public boolean isClosed() {
        return underlyingCache.isClosed();
    }

    @Override
    public <T> T unwrap(Class<T> clazz) {
        throw new UnsupportedOperationException("unwrap not supported");
    }

    @Override
    public void registerCacheEntryListener(CacheEntryListenerConfiguration<K, V> cacheEntryListenerConfiguration) {
        throw new UnsupportedOperationException("registerCacheEntryListener not supported");
    }

    @Override
    public void deregisterCacheEntryListener(CacheEntryListenerConfiguration<K, V> cacheEntryListenerConfiguration) {
        throw new UnsupportedOperationException("deregisterCacheEntryListener not supported");
    }

    @Override
    public Iterator<Entry<K, V>> iterator() {
        throw new UnsupportedOperationException("iterator not supported");
    }
}
