/*
 * Audit DAO whose lookups sort by date descending and keep the first row, so they return the
 * newest audit, or null when none match.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.Audit;

import java.util.List;

/**
 * Audit dao implementation.
 */
public class HibernateAuditDao extends GenericHibernateContextRepositoryDao<Audit, Long> implements AuditDao {
    @Override
    public Audit findLatest() {
        // Not marked cacheable, so each call reads current data; other code uses this to judge
        // whether cached entries are stale.
        List<Audit> list = getCurrentSession().createQuery("from Audit order by date desc").setMaxResults(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Audit findLatestByRelativeUri(String relativeUri) {
        List<Audit> list = getCurrentSession()
                .createQuery("from Audit where relativeUri = :relativeUri order by date desc")
                .setParameter("relativeUri", relativeUri)
                .setMaxResults(1)
                .list();
        return list.isEmpty() ? null : list.get(0);
    }
}
