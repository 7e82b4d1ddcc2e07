/*
 * Context map rules keyed by Integer, generic operations only.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.ContextMapRule;

public interface ContextMapRuleDao extends ContextRepositoryDao<ContextMapRule, Integer> {
}
