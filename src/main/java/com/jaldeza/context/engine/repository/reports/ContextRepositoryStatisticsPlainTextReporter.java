package com.jaldeza.context.engine.repository.reports;

import com.jaldeza.context.engine.repository.ContextRepositoryStatistics;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;

/**
 * This class creates a plain text report for {@link ContextRepositoryStatistics}.
 *
 */
public class ContextRepositoryStatisticsPlainTextReporter
{
    /**
     * Statistics on which this reporter reports on.
     */
    private ContextRepositoryStatistics statistics;

    /**
     * Constructor.
     *
     * @param statistics Statistics on which this reporter reports on
     */
    public ContextRepositoryStatisticsPlainTextReporter(ContextRepositoryStatistics statistics)
    {
        this.statistics = statistics;
    }

    /**
     * Report session call report as string, run within a session of the statistics' repository.
     *
     * @return session call report as string
     * @throws ContextRepositoryException
     */
    public String toReportAsString()
        throws ContextRepositoryException
    {
        // The report is built inside a session opened by the statistics' own repository, and the
        // String that withSession returns is passed straight back.
        return statistics.getRepository().withSession(new Session(statistics));
    }

    /**
     * Session call report without opening a repository session.
     *
     * @return session call report as string
     */
    public  String toSessionCallReportAsString()
    {
        // This builds the same Session report but calls it directly, so no repository session is
        // opened around it and no ContextRepositoryException is declared.
        return new Session(statistics).call();
    }
}
