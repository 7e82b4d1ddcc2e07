/*
 * Gives ContextMapRuleBucketRule entities, keyed by Integer, the generic Hibernate DAO behaviour
 * with nothing added.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucketRule;

public class HibernateContextMapRuleBucketRuleDao
		extends GenericHibernateContextRepositoryDao<ContextMapRuleBucketRule, Integer> implements
		ContextMapRuleBucketRuleDao {
}
