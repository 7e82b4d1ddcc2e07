/*
 * Persistable context maps keyed by Integer, found by import id or composite id.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.PersistableContextMap;

public interface ContextMapDao extends ContextRepositoryDao<PersistableContextMap, Integer> {

    PersistableContextMap findByImportId(String importId);
    PersistableContextMap findByCompositeId(String compositeId);

}
