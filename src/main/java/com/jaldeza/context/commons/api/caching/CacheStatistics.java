/*
 * Read-only view of a cache's hit ratio and its heap and disk hit, miss and size figures.
 */
package com.jaldeza.context.commons.api.caching;

public interface CacheStatistics {
    double getCacheHitRatio();

    long getLocalHeapHitCount();

    long getLocalHeapMissCount();

    long getLocalHeapSize();

    long getLocalDiskHitCount();

    long getLocalDiskMissCount();

    long getLocalDiskSize();
}
