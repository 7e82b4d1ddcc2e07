/*
 * Persistable context properties keyed by Integer, generic operations only.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.PersistableContextProperty;

public interface ContextPropertyDao extends ContextRepositoryDao<PersistableContextProperty, Integer> {
}
