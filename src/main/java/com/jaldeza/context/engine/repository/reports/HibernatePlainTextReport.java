/*
 * Builds a plain text report that puts the Ehcache state of the cache managers listed in Ehcache's
 * static registry next to the Hibernate statistics of the given session factory. Cache managers
 * come from that registry, not from the session factory, so only the cache class name is read from
 * the factory itself. The report shows per-cache sizes and limits, then the global counters, then
 * one row per second-level cache region under a column header. Each call builds a new string and
 * keeps no state between calls.
 */
package com.jaldeza.context.engine.repository.reports;

import java.util.Arrays;
import java.util.TreeSet;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;

import org.hibernate.SessionFactory;
import org.hibernate.stat.SecondLevelCacheStatistics;
import org.hibernate.stat.Statistics;

/**
 * Hibernate-specific plain text report on the caches and statistics of a {@link SessionFactory}.
 *
 */
public class HibernatePlainTextReport
{
	/**
	 * Session factory to report on.
	 */
    private SessionFactory sessionFactory;

    /**
     * Explicit constructor.
     *
     * @param sessionFactory Session factory to report on
     */
    public HibernatePlainTextReport(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Creates and returns {@link HibernatePlainTextReport} in plain text.
     *
     * @return Plain text report
     */
    public String toReportAsString()
    {
        StringBuilder sb = new StringBuilder();
        // Right-aligns the label in 40 characters and the number in 10, so "Cache Size" with 42
        // gives 30 spaces, the label, " = ", then 8 spaces and 42. The %d needs an integral value.
        String format = "%40s = %10d%n";
        // The same widths for a text value, as used for the query string.
        String formatWithString = "%40s = %10s%n";

		sb.append("\nCache class is ").append(sessionFactory.getCache().getClass().getName());

		for (CacheManager cacheManager : CacheManager.ALL_CACHE_MANAGERS)
		{
			sb.append("Cache Manager ").append(cacheManager.getName()).append("\n");

			// The names are copied into a sorted set so caches are listed alphabetically, whatever
			// order the cache manager returns them in.
			for (String cacheName : new TreeSet<>(Arrays.asList(cacheManager.getCacheNames())))
			{
				Ehcache cache = cacheManager.getEhcache(cacheName);

				sb.append("\nCache ").append(cacheName).append(" status ").append(cache.getStatus()).append("\n");

				// The warning is added, but the size and statistics lines below are still printed
				// for a disabled cache.
				if (cache.isDisabled())
					sb.append("\nWARNING Cache DISABLED").append("\n");

				sb.append(String.format(format, "Cache Size", cache.getSize()));
				sb.append(String.format(format, "Cache Time To Live", cache.getCacheConfiguration().getTimeToLiveSeconds()));
				sb.append(String.format(format, "Max entries in cache", cache.getCacheConfiguration().getMaxEntriesInCache()));
				sb.append(String.format(format, "Max entries in local heap", cache.getCacheConfiguration().getMaxEntriesLocalHeap()));

				sb.append("Cache Statistics\n");

				sb.append(String.format(format, "Eviction Count", cache.getStatistics().cacheEvictedCount()));
			}
        }

        sb.append("\nStatistics\n\n");

        Statistics statistics = sessionFactory.getStatistics();

        sb.append(String.format(format, "Connect Count", statistics.getConnectCount()));
            
        sb.append(String.format(format, "Entity Load Count", statistics.getEntityLoadCount()));
        sb.append(String.format(format, "Query Execution Count", statistics.getQueryExecutionCount()));
        sb.append(String.format(format, "Query Execution Max Time", statistics.getQueryExecutionMaxTime()));
        sb.append(String.format(formatWithString, "Query Execution Max Time Query", statistics.getQueryExecutionMaxTimeQueryString()));
        sb.append(String.format(format, "Flush Count", statistics.getFlushCount()));
        sb.append(String.format(format, "Query Cache Hit Count", statistics.getQueryCacheHitCount()));
        sb.append(String.format(format, "Query Cache Miss Count", statistics.getQueryCacheMissCount()));
        sb.append(String.format(format, "Query Cache Put Count", statistics.getQueryCachePutCount()));

        sb.append(String.format(format, "Second Level Cache Hit Count", statistics.getSecondLevelCacheHitCount()));
        sb.append(String.format(format, "Second Level Cache Miss Count", statistics.getSecondLevelCacheMissCount()));
        sb.append(String.format(format, "Second Level Cache Put Count", statistics.getSecondLevelCachePutCount()));
        // A header row with empty first two columns, whose %20s and %80s widths match the region
        // rows below so that MEM, DISK, HIT, MISS and PUT sit above their five %5d columns.
        sb.append(String.format("%20s = %80s : %5s %5s %5s %5s %5s%n", "", "", "MEM", "DISK", "HIT", "MISS", "PUT"));

        for (String secondLevelCacheRegionName : statistics.getSecondLevelCacheRegionNames())
        {
            SecondLevelCacheStatistics secondLevelCacheStatistics = statistics.getSecondLevelCacheStatistics(secondLevelCacheRegionName);

            // Each region gives one row: element counts in memory and on disk, then hit, miss and
            // put counts.
            sb.append(String.format("%20s = %80s : %5d %5d %5d %5d %5d%n", "Second Level Cache ", secondLevelCacheRegionName,
                                    secondLevelCacheStatistics.getElementCountInMemory(), secondLevelCacheStatistics.getElementCountOnDisk(),
                                    secondLevelCacheStatistics.getHitCount(), secondLevelCacheStatistics.getMissCount(), secondLevelCacheStatistics.getPutCount()));
        }

        return sb.toString();
    }
}
