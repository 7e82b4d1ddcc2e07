/*
 * Takes a one-time snapshot of twelve values from an Ehcache StatisticsGateway and serves them
 * through both Ehcache's FlatStatistics and the project's CacheStatistics interface. The
 * constructor copies the values and keeps no reference to the gateway, so later cache activity
 * never changes what this object reports. Figures it does not copy (puts, removes, off-heap, XA,
 * eviction, expiry, byte sizes, remote size, writer queue) are reported as a fixed zero. Every
 * accessor that returns an ExtendedStatistics.Result returns null.
 */
package com.jaldeza.context.commons.caching;

import com.jaldeza.context.commons.api.caching.CacheStatistics;

import java.util.concurrent.TimeUnit;

import net.sf.ehcache.statistics.FlatStatistics;
import net.sf.ehcache.statistics.StatisticsGateway;
import net.sf.ehcache.statistics.extended.ExtendedStatistics;

public class CacheStatisticsBaseline implements FlatStatistics, CacheStatistics {
    /**
     * Exposed under two names, getCacheHitRatio for CacheStatistics and cacheHitRatio for
     * FlatStatistics, and both read this one field.
     */
    private double cacheHitRatio;
    /**
     * Cache-wide figures that CacheStatistics does not declare, so they can only be read through
     * the FlatStatistics methods.
     */
    private long cacheHitCount, cacheMissExpiredCount, cacheMissNotFoundCount, cacheMissCount, size;
    /**
     * Heap figures that both interfaces declare; each count has a pair of methods, such as
     * localHeapHitCount and getLocalHeapHitCount, that return the same field.
     */
    private long localHeapHitCount, localHeapMissCount, localHeapSize;
    /**
     * Disk figures, paired across the two interfaces in the same way as the heap fields.
     */
    private long localDiskHitCount, localDiskMissCount, localDiskSize;

    /**
     * Copies each value once, in the order listed. Nothing here refreshes the values, so the ratio
     * and counts stay exactly as they were when the object was built.
     */
    public CacheStatisticsBaseline(StatisticsGateway statisticsGateway) {
        cacheHitRatio = statisticsGateway.cacheHitRatio();
        cacheHitCount = statisticsGateway.cacheHitCount();
        cacheMissExpiredCount = statisticsGateway.cacheMissExpiredCount();
        cacheMissNotFoundCount = statisticsGateway.cacheMissNotFoundCount();
        cacheMissCount = statisticsGateway.cacheMissCount();
        size = statisticsGateway.getSize();
        localHeapHitCount = statisticsGateway.localHeapHitCount();
        localHeapMissCount = statisticsGateway.localHeapMissCount();
        localHeapSize = statisticsGateway.getLocalHeapSize();
        localDiskHitCount = statisticsGateway.localDiskHitCount();
        localDiskMissCount = statisticsGateway.localDiskMissCount();
        localDiskSize = statisticsGateway.getLocalDiskSize();
    }

    @Override
    public double getCacheHitRatio() {
        return cacheHitRatio;
    }

    /**
     * Delegates to getCacheHitRatio so that both interface names return the same stored ratio.
     */
    @Override
    public double cacheHitRatio() {
        return getCacheHitRatio();
    }

    @Override
    public long cacheHitCount() {
        return cacheHitCount;
    }

    @Override
    public long cacheMissExpiredCount() {
        return cacheMissExpiredCount;
    }

    @Override
    public long cacheMissNotFoundCount() {
        return cacheMissNotFoundCount;
    }

    @Override
    public long cacheMissCount() {
        return cacheMissCount;
    }

    /**
     * Put counts are not in the snapshot. This method and every other put, remove, off-heap, XA,
     * expiry and eviction counter returns 0, whatever the cache really did.
     */
    @Override
    public long cachePutAddedCount() {
        return 0;
    }

    @Override
    public long cachePutUpdatedCount() {
        return 0;
    }

    @Override
    public long cachePutCount() {
        return 0;
    }

    @Override
    public long cacheRemoveCount() {
        return 0;
    }

    /**
     * Delegates to the CacheStatistics getter, so a FlatStatistics caller and a CacheStatistics
     * caller see the same heap hit count.
     */
    @Override
    public long localHeapHitCount() {
        return getLocalHeapHitCount();
    }

    @Override
    public long localHeapMissCount() {
        return getLocalHeapMissCount();
    }

    @Override
    public long getLocalHeapHitCount() {
        return localHeapHitCount;
    }

    @Override
    public long getLocalHeapMissCount() {
        return localHeapMissCount;
    }

    /**
     * Heap puts and removes are not copied, so these four heap counters return 0 even when
     * localHeapHitCount is non-zero.
     */
    @Override
    public long localHeapPutAddedCount() {
        return 0;
    }

    @Override
    public long localHeapPutUpdatedCount() {
        return 0;
    }

    @Override
    public long localHeapPutCount() {
        return 0;
    }

    @Override
    public long localHeapRemoveCount() {
        return 0;
    }

    /**
     * No off-heap value is read from the gateway, so every off-heap counter and size reports 0.
     */
    @Override
    public long localOffHeapHitCount() {
        return 0;
    }

    @Override
    public long localOffHeapMissCount() {
        return 0;
    }

    @Override
    public long localOffHeapPutAddedCount() {
        return 0;
    }

    @Override
    public long localOffHeapPutUpdatedCount() {
        return 0;
    }

    @Override
    public long localOfHeapPutCount() {
        return 0;
    }

    @Override
    public long localOffHeapRemoveCount() {
        return 0;
    }

    /**
     * Disk hits and misses are delegated to the CacheStatistics getters, in the same way as the
     * heap counts.
     */
    @Override
    public long localDiskHitCount() {
        return getLocalDiskHitCount();
    }

    @Override
    public long localDiskMissCount() {
        return getLocalDiskMissCount();
    }

    @Override
    public long getLocalDiskMissCount() {
        return localDiskMissCount;
    }

    /**
     * Disk puts and removes are not copied and return 0.
     */
    @Override
    public long localDiskPutAddedCount() {
        return 0;
    }

    @Override
    public long localDiskPutUpdatedCount() {
        return 0;
    }

    @Override
    public long localDiskPutCount() {
        return 0;
    }

    @Override
    public long localDiskRemoveCount() {
        return 0;
    }

    /**
     * None of the ten XA commit, recovery and rollback counters is captured; each returns 0.
     */
    @Override
    public long xaCommitReadOnlyCount() {
        return 0;
    }

    @Override
    public long xaCommitExceptionCount() {
        return 0;
    }

    @Override
    public long xaCommitCommittedCount() {
        return 0;
    }

    @Override
    public long xaCommitCount() {
        return 0;
    }

    @Override
    public long xaRecoveryNothingCount() {
        return 0;
    }

    @Override
    public long xaRecoveryRecoveredCount() {
        return 0;
    }

    @Override
    public long xaRecoveryCount() {
        return 0;
    }

    @Override
    public long xaRollbackExceptionCount() {
        return 0;
    }

    @Override
    public long xaRollbackSuccessCount() {
        return 0;
    }

    @Override
    public long xaRollbackCount() {
        return 0;
    }

    /**
     * Expiry and eviction totals are not copied. cacheMissExpiredCount does hold a snapshot value,
     * so the two expiry figures can disagree.
     */
    @Override
    public long cacheExpiredCount() {
        return 0;
    }

    @Override
    public long cacheEvictedCount() {
        return 0;
    }

    /**
     * Ignores both arguments; nothing in this object is collected over time, so there is nothing
     * to disable.
     */
    @Override
    public void setStatisticsTimeToDisable(long time, TimeUnit timeUnit) {
    }

    /**
     * Returns null, as does every ...Operation accessor below. A caller that reaches these through
     * FlatStatistics must check for null before using the Result.
     */
    @Override
    public ExtendedStatistics.Result cacheGetOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result cacheHitOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result cacheMissExpiredOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result cacheMissNotFoundOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result cacheMissOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result cachePutAddedOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result cachePutReplacedOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result cachePutOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result cacheRemoveOperation() {
        return null;
    }

    /**
     * Heap operation results are null, even though the heap hit and miss counts are available.
     */
    @Override
    public ExtendedStatistics.Result localHeapHitOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result localHeapMissOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result localHeapPutAddedOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result localHeapPutReplacedOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result localHeapPutOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result localHeapRemoveOperation() {
        return null;
    }

    /**
     * Off-heap operation results are null, which matches the zero off-heap counters.
     */
    @Override
    public ExtendedStatistics.Result localOffHeapHitOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result localOffHeapMissOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result localOffHeapPutAddedOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result localOffHeapPutReplacedOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result localOffHeapPutOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result localOffHeapRemoveOperation() {
        return null;
    }

    /**
     * Disk operation results are null as well.
     */
    @Override
    public ExtendedStatistics.Result localDiskHitOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result localDiskMissOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result localDiskPutAddedOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result localDiskPutReplacedOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result localDiskPutOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result localDiskRemoveOperation() {
        return null;
    }

    /**
     * Search has no counter in this class at all, only this null result.
     */
    @Override
    public ExtendedStatistics.Result cacheSearchOperation() {
        return null;
    }

    /**
     * XA operation results are null, matching the zero XA counters.
     */
    @Override
    public ExtendedStatistics.Result xaCommitSuccessOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result xaCommitExceptionOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result xaCommitReadOnlyOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result xaRollbackOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result xaRollbackExceptionOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result xaRecoveryOperation() {
        return null;
    }

    /**
     * Eviction and expiry operation results are null, matching their zero counts.
     */
    @Override
    public ExtendedStatistics.Result cacheEvictionOperation() {
        return null;
    }

    @Override
    public ExtendedStatistics.Result cacheExpiredOperation() {
        return null;
    }

    /**
     * The entry count that getSize returned at construction; only FlatStatistics exposes it.
     */
    @Override
    public long getSize() {
        return size;
    }

    /**
     * The heap size copied at construction. It is an entry figure, not bytes; see
     * getLocalHeapSizeInBytes.
     */
    @Override
    public long getLocalHeapSize() {
        return localHeapSize;
    }

    @Override
    public long getLocalDiskHitCount() {
        return localDiskHitCount;
    }

    /**
     * Byte sizes are never copied, so this returns 0 even when getLocalHeapSize is non-zero.
     */
    @Override
    public long getLocalHeapSizeInBytes() {
        return 0;
    }

    @Override
    public long getLocalOffHeapSize() {
        return 0;
    }

    @Override
    public long getLocalOffHeapSizeInBytes() {
        return 0;
    }

    /**
     * Disk size as copied at construction; its byte counterpart below stays 0.
     */
    @Override
    public long getLocalDiskSize() {
        return localDiskSize;
    }

    @Override
    public long getLocalDiskSizeInBytes() {
        return 0;
    }

    /**
     * A remote size is not read from the gateway and is always 0.
     */
    @Override
    public long getRemoteSize() {
        return 0;
    }

    /**
     * The writer queue length is not captured and is always 0.
     */
    @Override
    public long getWriterQueueLength() {
        return 0;
    }
}
