/*
 * Audit records keyed by Long, with lookups for the latest entry.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.Audit;

/**
 * Audit dao.
 */
public interface AuditDao extends ContextRepositoryDao<Audit, Long> {

    Audit findLatest();

    Audit findLatestByRelativeUri(String relativeUri);
}
