/*
 * Aspect definitions keyed by Long, with a lookup by name.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.PersistableAspectDefinition;

public interface AspectDefinitionDao extends ContextRepositoryDao<PersistableAspectDefinition, Long> {

    PersistableAspectDefinition findByName(String name);

}
