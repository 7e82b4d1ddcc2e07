/*
 * Copies a subset of an Ehcache StatisticsGateway's figures once, at construction, into private
 * fields that are never reassigned. It implements both Ehcache's FlatStatistics and the project's
 * CacheStatistics, so the same snapshot can be passed wherever either type is expected. Only the
 * overall hit ratio, the hit and miss counts, the sizes, and the heap and disk hit, miss and size
 * figures are copied. Every other counter returns 0, every Result operation returns null, and
 * setStatisticsTimeToDisable does nothing. Where the two interfaces name the same figure
 * differently, one method delegates to the other so both always report the same field.
 */
package com.jaldeza.context.common.caching;

import com.jaldeza.context.common.api.caching.CacheStatistics;

import java.util.concurrent.TimeUnit;

import net.sf.ehcache.statistics.FlatStatistics;
import net.sf.ehcache.statistics.StatisticsGateway;
import net.sf.ehcache.statistics.extended.ExtendedStatistics.Result;

/**
 * Baseline for cache statistics, copied from a {@link StatisticsGateway} at construction.
 */
public class CacheStatisticsBaseline
        implements FlatStatistics, CacheStatistics
{

    /**
     * Every field is set only in the constructor, so each getter returns the value from
     * construction time whatever the cache does afterwards.
     */
    private double cacheHitRatio;

    private long cacheHitCount;

    private long cacheMissExpiredCount;

    private long cacheMissNotFoundCount;

    private long cacheMissCount;

    private long size;

    private long localHeapHitCount;

    private long localHeapMissCount;

    private long localHeapSize;

    private long localDiskHitCount;

    private long localDiskMissCount;

    private long localDiskSize;

    /**
     * Reads each figure through its own call on the gateway, so while the cache is in use the
     * copied figures may come from slightly different moments; for example, the ratio may not
     * match the hit and miss counts exactly. A null gateway throws NullPointerException at the
     * first call and no object is built.
     */
    public CacheStatisticsBaseline(final StatisticsGateway statistics)
    {
        this.cacheHitRatio = statistics.cacheHitRatio();
        this.cacheHitCount = statistics.cacheHitCount();
        this.cacheMissExpiredCount = statistics.cacheMissExpiredCount();
        this.cacheMissNotFoundCount = statistics.cacheMissNotFoundCount();
        this.cacheMissCount = statistics.cacheMissCount();
        this.size = statistics.getSize();

        this.localHeapHitCount = statistics.localHeapHitCount();
        this.localHeapMissCount = statistics.localHeapMissCount();
        this.localHeapSize = statistics.getLocalHeapSize();

        this.localDiskHitCount = statistics.localDiskHitCount();
        this.localDiskMissCount = statistics.localDiskMissCount();
        this.localDiskSize = statistics.getLocalDiskSize();
    }

    @Override
    public double getCacheHitRatio()
    {
        return cacheHitRatio;
    }

    /**
     * FlatStatistics' name for the ratio forwards to the CacheStatistics getter, so both return
     * the same field.
     */
    @Override
    public double cacheHitRatio()
    {
        return getCacheHitRatio();
    }

    @Override
    public long cacheHitCount()
    {
        return cacheHitCount;
    }

    @Override
    public long cacheMissExpiredCount()
    {
        return cacheMissExpiredCount;
    }

    @Override
    public long cacheMissNotFoundCount()
    {
        return cacheMissNotFoundCount;
    }

    @Override
    public long cacheMissCount()
    {
        return cacheMissCount;
    }

    /**
     * Put and remove counts are never copied from the gateway, so this method and the three that
     * follow report 0 whatever the live cache recorded.
     */
    @Override
    public long cachePutAddedCount()
    {
        return 0;
    }

    @Override
    public long cachePutUpdatedCount()
    {
        return 0;
    }

    @Override
    public long cachePutCount()
    {
        return 0;
    }

    @Override
    public long cacheRemoveCount()
    {
        return 0;
    }

    /**
     * The FlatStatistics heap hit and miss names forward to the CacheStatistics getters below, so
     * both interfaces report one value.
     */
    @Override
    public long localHeapHitCount()
    {
        return getLocalHeapHitCount();
    }

    @Override
    public long localHeapMissCount()
    {
        return getLocalHeapMissCount();
    }

    @Override
    public long getLocalHeapHitCount()
    {
        return localHeapHitCount;
    }

    @Override
    public long getLocalHeapMissCount()
    {
        return localHeapMissCount;
    }

    /**
     * The heap put and remove counters are not copied and always report 0.
     */
    @Override
    public long localHeapPutAddedCount()
    {
        return 0;
    }

    @Override
    public long localHeapPutUpdatedCount()
    {
        return 0;
    }

    @Override
    public long localHeapPutCount()
    {
        return 0;
    }

    @Override
    public long localHeapRemoveCount()
    {
        return 0;
    }

    /**
     * Nothing about the off-heap tier is copied, so all six off-heap counters report 0 even when
     * the gateway had off-heap activity.
     */
    @Override
    public long localOffHeapHitCount()
    {
        return 0;
    }

    @Override
    public long localOffHeapMissCount()
    {
        return 0;
    }

    @Override
    public long localOffHeapPutAddedCount()
    {
        return 0;
    }

    @Override
    public long localOffHeapPutUpdatedCount()
    {
        return 0;
    }

    @Override
    public long localOffHeapPutCount()
    {
        return 0;
    }

    @Override
    public long localOffHeapRemoveCount()
    {
        return 0;
    }

    /**
     * The disk hit and miss counters forward to their getters, the same way as the heap pair
     * above.
     */
    @Override
    public long localDiskHitCount()
    {
        return getLocalDiskHitCount();
    }

    @Override
    public long localDiskMissCount()
    {
        return getLocalDiskMissCount();
    }

    @Override
    public long getLocalDiskMissCount()
    {
        return localDiskMissCount;
    }

    /**
     * The disk put and remove counters are not copied and always report 0.
     */
    @Override
    public long localDiskPutAddedCount()
    {
        return 0;
    }

    @Override
    public long localDiskPutUpdatedCount()
    {
        return 0;
    }

    @Override
    public long localDiskPutCount()
    {
        return 0;
    }

    @Override
    public long localDiskRemoveCount()
    {
        return 0;
    }

    /**
     * All XA commit, recovery and rollback counters report 0, because the snapshot holds no
     * transaction figures.
     */
    @Override
    public long xaCommitReadOnlyCount()
    {
        return 0;
    }

    @Override
    public long xaCommitExceptionCount()
    {
        return 0;
    }

    @Override
    public long xaCommitCommittedCount()
    {
        return 0;
    }

    @Override
    public long xaCommitCount()
    {
        return 0;
    }

    @Override
    public long xaRecoveryNothingCount()
    {
        return 0;
    }

    @Override
    public long xaRecoveryRecoveredCount()
    {
        return 0;
    }

    @Override
    public long xaRecoveryCount()
    {
        return 0;
    }

    @Override
    public long xaRollbackExceptionCount()
    {
        return 0;
    }

    @Override
    public long xaRollbackSuccessCount()
    {
        return 0;
    }

    @Override
    public long xaRollbackCount()
    {
        return 0;
    }

    /**
     * The expiry and eviction totals are not copied either, so they report 0.
     */
    @Override
    public long cacheExpiredCount()
    {
        return 0;
    }

    @Override
    public long cacheEvictedCount()
    {
        return 0;
    }

    /**
     * A snapshot has no running statistics to switch off, so both arguments are ignored and
     * nothing changes.
     */
    @Override
    public void setStatisticsTimeToDisable(final long timeToDisable, final TimeUnit timeUnit)
    {
        // do nothing
    }

    /**
     * Every Result operation from here down returns null, so a caller holding this object as a
     * FlatStatistics must check for null before using any Result.
     */
    @Override
    public Result cacheGetOperation()
    {
        return null;
    }

    @Override
    public Result cacheHitOperation()
    {
        return null;
    }

    @Override
    public Result cacheMissExpiredOperation()
    {
        return null;
    }

    @Override
    public Result cacheMissNotFoundOperation()
    {
        return null;
    }

    @Override
    public Result cacheMissOperation()
    {
        return null;
    }

    @Override
    public Result cachePutAddedOperation()
    {
        return null;
    }

    @Override
    public Result cachePutReplacedOperation()
    {
        return null;
    }

    @Override
    public Result cachePutOperation()
    {
        return null;
    }

    @Override
    public Result cacheRemoveOperation()
    {
        return null;
    }

    @Override
    public Result localHeapHitOperation()
    {
        return null;
    }

    @Override
    public Result localHeapMissOperation()
    {
        return null;
    }

    @Override
    public Result localHeapPutAddedOperation()
    {
        return null;
    }

    @Override
    public Result localHeapPutReplacedOperation()
    {
        return null;
    }

    @Override
    public Result localHeapPutOperation()
    {
        return null;
    }

    @Override
    public Result localHeapRemoveOperation()
    {
        return null;
    }

    @Override
    public Result localOffHeapHitOperation()
    {
        return null;
    }

    @Override
    public Result localOffHeapMissOperation()
    {
        return null;
    }

    @Override
    public Result localOffHeapPutAddedOperation()
    {
        return null;
    }

    @Override
    public Result localOffHeapPutReplacedOperation()
    {
        return null;
    }

    @Override
    public Result localOffHeapPutOperation()
    {
        return null;
    }

    @Override
    public Result localOffHeapRemoveOperation()
    {
        return null;
    }

    @Override
    public Result localDiskHitOperation()
    {
        return null;
    }

    @Override
    public Result localDiskMissOperation()
    {
        return null;
    }

    @Override
    public Result localDiskPutAddedOperation()
    {
        return null;
    }

    @Override
    public Result localDiskPutReplacedOperation()
    {
        return null;
    }

    @Override
    public Result localDiskPutOperation()
    {
        return null;
    }

    @Override
    public Result localDiskRemoveOperation()
    {
        return null;
    }

    @Override
    public Result cacheSearchOperation()
    {
        return null;
    }

    @Override
    public Result xaCommitSuccessOperation()
    {
        return null;
    }

    @Override
    public Result xaCommitExceptionOperation()
    {
        return null;
    }

    @Override
    public Result xaCommitReadOnlyOperation()
    {
        return null;
    }

    @Override
    public Result xaRollbackOperation()
    {
        return null;
    }

    @Override
    public Result xaRollbackExceptionOperation()
    {
        return null;
    }

    @Override
    public Result xaRecoveryOperation()
    {
        return null;
    }

    @Override
    public Result cacheEvictionOperation()
    {
        return null;
    }

    @Override
    public Result cacheExpiredOperation()
    {
        return null;
    }

    /**
     * Returns the entry count copied from the gateway's getSize at construction.
     */
    @Override
    public long getSize()
    {
        return size;
    }

    @Override
    public long getLocalHeapSize()
    {
        return localHeapSize;
    }

    @Override
    public long getLocalDiskHitCount()
    {
        return localDiskHitCount;
    }

    /**
     * Only entry counts were copied, so the byte sizes and the off-heap size report 0 while
     * getLocalHeapSize and getLocalDiskSize keep their copied values.
     */
    @Override
    public long getLocalHeapSizeInBytes()
    {
        return 0;
    }

    @Override
    public long getLocalOffHeapSize()
    {
        return 0;
    }

    @Override
    public long getLocalOffHeapSizeInBytes()
    {
        return 0;
    }

    @Override
    public long getLocalDiskSize()
    {
        return localDiskSize;
    }

    @Override
    public long getLocalDiskSizeInBytes()
    {
        return 0;
    }

    /**
     * Neither a remote size nor a writer queue length is copied, so both report 0.
     */
    @Override
    public long getRemoteSize()
    {
        return 0;
    }

    @Override
    public long getWriterQueueLength()
    {
        return 0;
    }

}
