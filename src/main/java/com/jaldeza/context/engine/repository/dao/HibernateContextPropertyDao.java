/*
 * Generic Hibernate DAO for PersistableContextProperty with Integer keys; all its behaviour comes
 * from the base class.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.PersistableContextProperty;

public class HibernateContextPropertyDao extends
		GenericHibernateContextRepositoryDao<PersistableContextProperty, Integer>
		implements ContextPropertyDao {

}
