/*
 * Aspect definition DAO that adds a lookup by name through a cacheable HQL query.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.PersistableAspectDefinition;

import java.util.List;

public class HibernateAspectDefinitionDao extends GenericHibernateContextRepositoryDao<PersistableAspectDefinition, Long> implements AspectDefinitionDao {

    @Override
    public PersistableAspectDefinition findByName(String aspectName) {
        // At most one row is fetched; when several definitions share a name, the one returned
        // depends on database order, and no match yields null.
        List<PersistableAspectDefinition> list = getCurrentSession()
                .createQuery("from PersistableAspectDefinition where name = :name")
                .setParameter("name", aspectName)
                .setMaxResults(1)
                .setCacheable(true)
                .list();
        return list.isEmpty() ? null : list.get(0);
    }
}
