/*
 * DAO for ContextMapRule with Integer keys. It overrides save and merge to always throw
 * IllegalArgumentException, so neither call ever writes a rule through this DAO.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.ContextMapRule;

public class HibernateContextMapRuleDao extends GenericHibernateContextRepositoryDao<ContextMapRule,
		Integer> implements ContextMapRuleDao {

	@Override
	public ContextMapRule save(final ContextMapRule contextMapRule) {
		throw new IllegalArgumentException("Do not save context map rule directly");
	}

	@Override
	public ContextMapRule merge(final ContextMapRule contextMapRule) {
		throw new IllegalArgumentException("Do not merge context map rule directly");
	}
}
