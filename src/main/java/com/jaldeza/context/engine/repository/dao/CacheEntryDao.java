/*
 * Cache entries keyed by Long, stored and looked up by class or class name; the latest-fresh
 * lookup may fail with IOException while reading a stored object.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.CacheEntry;

import java.io.IOException;
import java.util.List;

public interface CacheEntryDao extends ContextRepositoryDao<CacheEntry, Long> {
    void replace(CacheEntry cacheEntry);

    void storeInCache(Object obj) throws IOException;

    CacheEntry findLatestByClass(Class<?> aClass);

    <T> T findLatestFreshByClass(Class<T> tClass) throws IOException;

    List<CacheEntry> findByClassName(String className);

    CacheEntry findLatestByClassName(String className);
}
