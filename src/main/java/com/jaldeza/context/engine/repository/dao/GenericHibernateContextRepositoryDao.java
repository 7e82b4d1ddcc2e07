/*
 * Base for the Hibernate DAOs: each operation runs on the session factory's current session, so
 * callers must already be inside a transaction or session context. After injection, a
 * post-construct step reads the entity and id classes from the subclass's generic superclass and
 * builds the HQL "from <entity>" prefix shared by count, list and truncate. Saves can optionally
 * flush at once, and flushCache evicts every second-level cache region held by the shared session
 * factory.
 */
package com.jaldeza.context.engine.repository.dao;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import javax.annotation.PostConstruct;

import org.hibernate.Cache;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * A DAO for the context repository.
 *
 * @param <T> the object type
 * @param <I> the object id type. Must be a {@link java.io.Serializable} type.
 */
public abstract class GenericHibernateContextRepositoryDao<T, I extends Serializable> implements ContextRepositoryDao<T, I> {
    private static final Logger LOG = LoggerFactory.getLogger(GenericHibernateContextRepositoryDao.class);

    private Class<T> type;
    private Class<T> idType;
    private String fromString;
    /**
     * Off by default, so saved entities reach the database only at the next flush or commit.
     */
    private boolean flushOnSave = false;

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Reads the type arguments of the direct generic superclass, so a subclass must extend this
     * class directly with concrete types; HibernateAspectDao, for example, yields
     * HierarchicalAspect and Integer. An indirect or raw subclass fails on the ParameterizedType
     * cast.
     */
    @PostConstruct
    public void afterPropertiesSet() {
        // ugly Java generics
        @SuppressWarnings({"unchecked", "RedundantCast"})
        Class<T> uncheckedType = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        type = uncheckedType;

        //noinspection unchecked,RedundantCast
        idType = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
        LOG.trace("Type for {} is {}", getClass().getName(), type);

        ClassMetadata classMetadata = sessionFactory.getClassMetadata(type);
        // Java assertions run only with -ea; without them, an unmapped type fails on the next line
        // with a NullPointerException.
        assert classMetadata != null : "Cannot find class meta data for type " + type;
        // The entity name comes from Hibernate's mapping metadata, and every HQL built in this
        // class depends on this prefix, so the method must run before any query method.
        fromString = "from " + classMetadata.getEntityName();
    }

    @Override
    @Transactional(readOnly = true)
    public T find(I id) {
        // Same lookup as get, but inside a read-only transaction; returns null when no row has the
        // id.
        return (T) getCurrentSession().get(getType(), id);
    }

    /**
     * Get the persistent class
     *
     * @return the {@link Class}
     */
    public Class<T> getType() {
        return type;
    }

    /**
     * Get the identifier type
     *
     * @return the {@link java.io.Serializable} class
     */
    public Class<T> getIdType() {
        return idType;
    }

    public Session getCurrentSession() {
        return sessionFactory.getCurrentSession();
    }

    public Cache getCache() {
        return sessionFactory.getCache();
    }

    @Override
    public T save(T t) {
        getCurrentSession().save(t);
        if (flushOnSave) {
            // With flushOnSave on, the insert is sent at once, so constraint errors surface here
            // rather than at commit.
            getCurrentSession().flush();
        }
        LOG.debug("Saved {}", t);
        return t;
    }

    @Override
    public T merge(T t) {
        return (T) getCurrentSession().merge(t);
    }

    @Override
    public void delete(T t) {
        getCurrentSession().delete(t);
    }

    @Override
    public int count() {
        // Runs "select count(*) from <entity>" through the query cache; DataAccessUtils.intResult
        // expects exactly one row and converts the count to an int.
        return DataAccessUtils.intResult(getCurrentSession().createQuery("select count(*) " + fromString).setCacheable(true).list());
    }

    @Override
    public List<T> list() {
        return (List<T>) getCurrentSession().createQuery(fromString).setCacheable(true).list();
    }

    @Override
    public T get(I i) {
        T t = (T) getCurrentSession().get(type, i);
        LOG.trace("Got {}", t);
        return t;
    }

    public T refresh(T t) {
        getCurrentSession().refresh(t);
        return t;
    }

    public T load(I i) {
        // Unlike get, Hibernate's load may return an uninitialized proxy without querying, and a
        // missing id surfaces only when the proxy is first used.
        return (T) getCurrentSession().load(type, i);
    }

    @Override
    public void flush() {
        getCurrentSession().flush();
    }

    @Override
    public void truncate() {
        LOG.debug("Removing all entities {}", fromString);
        // A bulk HQL delete runs straight against the database, skipping cascades and leaving
        // entities already loaded in the session as they were.
        getCurrentSession().createQuery("delete " + fromString).executeUpdate();
    }

    @Override
    public void truncate(String tableName) {
        // table names cannot be bound as parameters, so only plain identifiers are accepted
        if (tableName == null || !tableName.matches("[A-Za-z_][A-Za-z0-9_.$]*")) {
            throw new IllegalArgumentException("Invalid table name: " + tableName);
        }
        getCurrentSession().createSQLQuery("truncate table " + tableName).executeUpdate();
    }

    @Override
    public void setFlushOnSave(boolean flushOnSave) {
        this.flushOnSave = flushOnSave;
    }

    public boolean getFlushOnSave() {
        return flushOnSave;
    }

    @Override
    public void clear() {
        getCurrentSession().clear();
    }

    @Override
    public void flushCache() {
        // These regions belong to the shared session factory, so this evicts cached data for every
        // entity and query, not just this DAO's type.
        Cache cache = getCache();
        cache.evictCollectionRegions();
        cache.evictEntityRegions();
        cache.evictDefaultQueryRegion();
        cache.evictQueryRegions();
        LOG.debug("Clearing hibernate cache");
    }
}
