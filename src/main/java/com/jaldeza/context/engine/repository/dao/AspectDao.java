/*
 * Aspect access by composite id and import id, plus an import-id-to-id registry that callers can
 * fill, purge or clear through flushCache.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.HierarchicalAspect;

import java.util.List;

public interface AspectDao extends ContextRepositoryDao<HierarchicalAspect, Integer> {
    HierarchicalAspect findByCompositeId(String compositeId);
    HierarchicalAspect findByImportId(String importId);
    List<HierarchicalAspect> findWhereParentImportIdOrCompositeIdNotNullAndParentNull();

    @Override
    void flushCache();

    void purge(String importId);

    void registerImportId(String importId, Integer id);
}
