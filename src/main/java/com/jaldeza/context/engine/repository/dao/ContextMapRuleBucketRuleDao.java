/*
 * Bucket rules keyed by Integer, with only the generic operations.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucketRule;

public interface ContextMapRuleBucketRuleDao extends ContextRepositoryDao<ContextMapRuleBucketRule, Integer> {
}
