/*
 * Exposes a claim store as a read-only Map keyed by URI strings, so it can be handed over as
 * evidence. get converts the key to a URI, reads the claim, and replaces any Map value with a
 * case-insensitive copy. It caches the result per adapter, including null. size, keySet and values
 * read the claim store live, while entrySet loads every claim into the cache once and then returns
 * that cache. Mutating methods and containsValue throw UnsupportedOperationException.
 */
package com.jaldeza.context.ambient;

import com.tridion.ambientdata.claimstore.ClaimStore;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple adapter map around the {@link ClaimStore}
 */
public class ClaimStoreMapAdapter implements Map<String, Object> {

    private static final Logger LOG = LoggerFactory.getLogger(ClaimStoreMapAdapter.class);

    private Map<String, Object> localCache;
    private ClaimStore claimStore;
    /**
     * Set once entrySet has loaded every claim. After that, entrySet no longer reads the store, so
     * claims added later do not appear in it.
     */
    private boolean localCacheFullyInitialised;

    public ClaimStoreMapAdapter(final ClaimStore claimStore) {
        localCache = new HashMap<String, Object>();
        localCacheFullyInitialised = false;
        this.claimStore = claimStore;
    }

    public int size() {
        return claimStore.getAll().size();
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public boolean containsKey(Object key) {
        try {
            // A key that is not valid URI syntax, such as "a b", is reported as absent instead of
            // throwing. A null key throws NullPointerException from toString.
            return claimStore.contains(new URI(key.toString()));
        } catch (URISyntaxException e) {
            LOG.debug("Cannot process URI : {}", key);
            LOG.trace("Cannot process URI " + key, e);
            return false;
        }
    }

    @Override
    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException("Cannot call containsValue on " + this);
    }

    @Override
    public Object get(Object key) {
        // Cached entries include null values, so a claim that is missing under a given string key
        // is looked up only once.
        if (localCache.containsKey(key)) {
            return localCache.get(key);
        }
        try {
            Object value = claimStore.get(new URI(key.toString()));
            if (value instanceof Map) {
                // map values are replaced by a case-insensitive copy
                CaseInsensitiveMap map = new CaseInsensitiveMap();
                // Keys are turned into strings and matched without case, so a claim map {"Browser"
                // -> x} also answers get("browser").
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    map.put(entry.getKey().toString(), entry.getValue());
                }
                value = map;
            }
            // The cache is keyed by the key's string form.
            localCache.put(key.toString(), value);
            LOG.debug("Getting {} = {}", key, value);
            return value;
        } catch (URISyntaxException e) {
            LOG.debug("Cannot process URI : {}", key);
            LOG.trace("Cannot process URI " + key, e);
            return null;
        }
    }

    @Override
    public Object put(String key, Object value) {
        throw new UnsupportedOperationException("Cannot call with on " + this);
    }

    @Override
    public Object remove(Object key) {
        throw new UnsupportedOperationException("Cannot call remove on " + this);
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        throw new UnsupportedOperationException("Cannot call putAll on " + this);
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("Cannot call putAll on " + this);
    }

    @Override
    public Set<String> keySet() {
        final Set<String> keys = new HashSet<String>();
        // Built fresh on each call from the store's URIs, so changes to the returned set do not
        // reach the store.
        for (URI uri : claimStore.getAll().keySet()) {
            keys.add(uri.toString());
        }
        return keys;
    }

    @Override
    public Collection<Object> values() {
        return claimStore.getAll().values();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        // Unlike values, these entries come from the cache, so Map claim values appear as their
        // case-insensitive copies.
        return getFullyLoadedCache().entrySet();
    }

    private Map<String, Object> getFullyLoadedCache() {
        if (!localCacheFullyInitialised) {
            // Calling get for each URI fills localCache under each URI's string form.
            for (URI uri : claimStore.getAll().keySet()) {
                get(uri);
            }
            localCacheFullyInitialised = true;
        }
        return localCache;
    }

}
