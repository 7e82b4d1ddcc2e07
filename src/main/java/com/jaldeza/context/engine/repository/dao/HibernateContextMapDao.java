/*
 * Looks up one PersistableContextMap by import id or by composite id with HQL on the current
 * Hibernate session. Both queries are cacheable and capped at one row. CRUD with Integer keys
 * comes from the generic base DAO.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.PersistableContextMap;

import java.util.List;

public class HibernateContextMapDao extends
		GenericHibernateContextRepositoryDao<PersistableContextMap, Integer> implements ContextMapDao,
		FindableByCompositeId<PersistableContextMap>, FindableByImportId<PersistableContextMap> {

	@Override
	public PersistableContextMap findByImportId(final String importId) {
		List<PersistableContextMap> list = getCurrentSession().createQuery("from PersistableContextMap where importId = :importId")
				.setParameter("importId", importId).setMaxResults(1).setCacheable(true).list();
		// Returns null when nothing matches. If several rows share the id, only the first one the
		// database returns comes back, because the query sets no order.
		return list.isEmpty() ? null : list.get(0);

	}

	@Override
	public PersistableContextMap findByCompositeId(final String compositeId) {
		List<PersistableContextMap> list = getCurrentSession().createQuery("from PersistableContextMap where compositeId = :compositeId")
				.setParameter("compositeId", compositeId).setMaxResults(1).setCacheable(true).list();
		return list.isEmpty() ? null : list.get(0);
	}
}
