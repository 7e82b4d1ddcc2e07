/*
 * Reads property definitions keyed by Long. One method finds a single definition by aspect name
 * and local property name, and the other returns every definition. Both queries are cacheable on
 * the current Hibernate session.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.vocabulary.PersistableContextPropertyDefinition;

import java.util.List;

public class HibernateContextPropertyDefinitionDao
		extends
		GenericHibernateContextRepositoryDao<PersistableContextPropertyDefinition, Long>
		implements ContextPropertyDefinitionDao {

	@Override
	public PersistableContextPropertyDefinition findByAspectAndName(String aspectName, String localPropertyName) {
		List<PersistableContextPropertyDefinition> list = getCurrentSession()
				.createQuery(
						"from PersistableContextPropertyDefinition where aspectName = :aspectName and name = :name")
				.setParameter("aspectName", aspectName).setParameter("name", localPropertyName).setCacheable(true)
				.setMaxResults(1).list();
		// Null when no definition has this aspect and name pair. With duplicates, one row comes
		// back in no set order.
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public List<PersistableContextPropertyDefinition> findAll() {
		return getCurrentSession().createQuery("from PersistableContextPropertyDefinition").setCacheable(true).list();
	}
}
