/*
 * Property definitions keyed by Long, looked up by aspect name and property name; findAll returns
 * every definition.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.vocabulary.PersistableContextPropertyDefinition;

import java.util.List;

public interface ContextPropertyDefinitionDao extends ContextRepositoryDao<PersistableContextPropertyDefinition, Long> {
    PersistableContextPropertyDefinition findByAspectAndName(String aspect, String property);

    List<PersistableContextPropertyDefinition> findAll();
}
