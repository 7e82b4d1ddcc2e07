/*
 * Read-only view of a cache's hit ratio and of its hit, miss and size figures for the heap and
 * disk tiers.
 */
package com.jaldeza.context.common.api.caching;

/**
 * Cache statistics.
 */
public interface CacheStatistics
{

    double getCacheHitRatio();

    long getLocalHeapHitCount();

    long getLocalHeapMissCount();

    long getLocalHeapSize();

    long getLocalDiskHitCount();

    long getLocalDiskMissCount();

    long getLocalDiskSize();

}
