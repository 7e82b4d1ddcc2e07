/*
 * Aspect DAO that adds HQL lookups by composite id, by import id and for aspects with a parent
 * reference but no resolved parent. Lookups by import id go through a synchronized map from import
 * id to aspect id: a hit loads the aspect by id, while a miss queries by import id and records the
 * result. Entries stay until purge or flushCache removes them, or are added directly through
 * registerImportId.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.HierarchicalAspect;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HibernateAspectDao extends GenericHibernateContextRepositoryDao<HierarchicalAspect, Integer> implements FindableByCompositeId<HierarchicalAspect>, FindableByImportId<HierarchicalAspect>, AspectDao {

    private static final Logger LOG = LoggerFactory.getLogger(HibernateAspectDao.class);

    /**
     * A synchronised HashMap. Entries stay until purge or flushCache removes
     * them.
     */
    private Map<String, Integer> importIdMap = Collections.synchronizedMap(new HashMap<>());

    @Override
    public List<HierarchicalAspect> findWhereParentImportIdOrCompositeIdNotNullAndParentNull() {
        // Finds aspects that name a parent by import id or composite id but whose parent link is
        // still null.
        return getCurrentSession()
                .createQuery("from HierarchicalAspect where (parentImportId is not null or parentCompositeId is not null) and parent is null")
                .setCacheable(true)
                .list();
    }

    @Override
    public HierarchicalAspect findByImportId(String importId) {
        // use the map support
        Integer id = importIdMap.get(importId);
        // A hit skips the query; if the mapped row has been deleted, get returns null and the
        // stale entry stays until purged.
        if (id != null) {
            return get(id);
        }

        List<HierarchicalAspect> list = getCurrentSession()
                .createQuery("from HierarchicalAspect where importId = :importId")
                .setParameter("importId", importId)
                .setCacheable(true)
                .setMaxResults(1)
                .list();

        // A miss is not recorded, so repeated lookups of an unknown import id query every time.
        if (list.isEmpty()) {
            return null;
        }
        // add cache for further use
        HierarchicalAspect aspect = list.get(0);
        // Example: the first call for "A1" finds id 7 and stores "A1" to 7; later calls go
        // straight to get(7).
        registerImportId(importId, aspect.getId());
        // The list cannot be empty at this point, so this always returns the first row.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public void registerImportId(String importId, Integer id) {
        importIdMap.put(importId, id);
    }

    @Override
    public void purge(String importId) {
        importIdMap.remove(importId);
    }

    @Override
    public HierarchicalAspect findByCompositeId(String compositeId) {
        // Composite id lookups skip the import-id map and rely only on the Hibernate query cache.
        List<HierarchicalAspect> list = getCurrentSession()
                .createQuery("from HierarchicalAspect where compositeId = :compositeId")
                .setParameter("compositeId", compositeId)
                .setCacheable(true)
                .setMaxResults(1)
                .list();

        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Overrides the base method, so only this DAO's import-id map is cleared; Hibernate's
     * second-level cache regions are not evicted here.
     */
    @Override
    public void flushCache() {
        LOG.debug("Clearing aspect DAO cache");
        importIdMap.clear();
    }
}
