/*
 * Logs an error saying that cached rules are stale. It compares the cache entry's creation date
 * with the date of the latest audit record, which is read from the repository inside a session.
 */
package com.jaldeza.context.engine.repository.exception;

import com.jaldeza.context.engine.repository.ContextRepository;
import com.jaldeza.context.engine.repository.dao.AuditDao;
import com.jaldeza.context.engine.repository.domain.Audit;
import com.jaldeza.context.engine.repository.domain.CacheEntry;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheContextRepositoryStaleLogger {

    private static final Logger LOG = LoggerFactory.getLogger(CacheContextRepositoryStaleLogger.class);

    public void logErrorUsingLatestAuditFrom(final ContextRepository contextRepository, final CacheEntry cacheEntry, final AuditDao auditDao) throws ContextRepositoryException {
        // The audit lookup runs before anything is logged, so if withSession throws, no message is
        // written.
        Audit audit = contextRepository.withSession(
                new Callable<Audit>() {
                    @Override
                    public Audit call() {
                        return auditDao.findLatest();
                    }
                }
        );
        LOG.error(
                new StringBuilder()
                        .append("Cached context repository rules are stale.  Rules were created on ")
                        .append(cacheEntry.getDate())
                        .append(" but repository was changed on ")
                        .append(audit == null ? "n/a" : audit.getDate())
                        .append(".  ")
                        .append("Spin up will be slightly slower.  ")
                        .append("Please re-initialise your repository.")
                        .toString()
        );
    }

}
