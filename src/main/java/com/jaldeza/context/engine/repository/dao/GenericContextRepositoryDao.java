/*
 * Base Hibernate DAO that a subclass binds to one entity type and one id type through its generic
 * arguments. afterPropertiesSet reads those arguments, looks up the entity name in the injected
 * SessionFactory and builds the HQL prefix that count, list and truncate use, so it must run
 * before those queries. Every operation uses the factory's current session, so callers need an
 * active session context; only find declares its own read-only transaction.
 */
package com.jaldeza.context.engine.repository.dao;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.transaction.annotation.Transactional;

public abstract class GenericContextRepositoryDao<T, I extends Serializable>
        implements ContextRepositoryDao<T, I> {

    private final static Logger LOG = LoggerFactory.getLogger(GenericContextRepositoryDao.class);

    private Class<T> type;
    private Class<T> idType;
    private String entityName;
    private String fromString;
    private boolean flushOnSave = false; //whether the session should be flushed when called save()

    @Autowired
    private SessionFactory sessionFactory;

    // resolves entity and id types from the generic arguments of the direct superclass
    public void afterPropertiesSet() {

        // The cast needs the concrete class to extend this class directly with real type
        // arguments, e.g. DeviceDao extends GenericContextRepositoryDao<Device, Long> gives Device
        // at index 0 and Long at index 1.
        type = (Class<T>) ((ParameterizedType) this.getClass()
                .getGenericSuperclass()).getActualTypeArguments()[0];

        idType = (Class<T>) ((ParameterizedType) this.getClass()
                .getGenericSuperclass()).getActualTypeArguments()[1];

        LOG.debug("Type for {} is {}", this.getClass().getName(), type);

        ClassMetadata classMetadata = sessionFactory.getClassMetadata(type);
        // The assert runs only with -ea; without it, a type that Hibernate does not map fails on
        // the next line with a NullPointerException.
        assert classMetadata != null : "Cannot find class meta data for type " + type;
        entityName = classMetadata.getEntityName();
        // For entity Device this gives "from Device", which count prefixes with "select count(*) "
        // and truncate with "delete ".
        fromString = "from " + entityName;
    }

    @Override
    @Transactional(readOnly = true)
    public T find(I id) {
        return (T) getCurrentSession().get(getType(), id);
    }

    public Class<T> getType() {
        return type;
    }

    public Class<T> getIdType() {
        return idType;
    }

    public Session getCurrentSession() {
        return sessionFactory.getCurrentSession();
    }

    @Override
    public T save(T entity) {
        getCurrentSession().save(entity);

        // Flushing sends the insert at once, so constraint errors come out of save instead of at
        // commit.
        if (flushOnSave) {
            getCurrentSession().flush();
        }
        LOG.debug("Saved {}", entity);
        return entity;
    }

    /**
     * Hibernate returns a managed instance, which can differ from the argument; callers should
     * keep using the result.
     */
    public T merge(T entity) {
        return (T) getCurrentSession().merge(entity);
    }

    public void delete(T entity) {
        getCurrentSession().delete(entity);
    }

    public int count() {
        // The count query yields one row, which intResult turns into an int.
        return DataAccessUtils.intResult(
                getCurrentSession().createQuery("select count(*) "+ fromString).setCacheable(true).list());
    }

    public List<T> list() {
        return getCurrentSession().createQuery(fromString).setCacheable(true).list();
    }

    public T get(I id) {
        // Returns null when no row has this id, unlike load.
        final T entity = (T) getCurrentSession().get(type, id);
        LOG.trace("Got {}", entity);
        return entity;
    }

    public T refresh(T entity) {
        // Reloads state from the database and overwrites unsaved changes held in this instance.
        getCurrentSession().refresh(entity);

        return entity;
    }

    public T load(I id) {
        // May return a proxy that is not read until first use, so a missing row shows up then as
        // an exception instead of null.
        return (T) getCurrentSession().load(type, id);
    }

    public void flush() {
        getCurrentSession().flush();
    }

    /**
     * Removes all entities matching query {@code from type}.
     *
     * @see #setFlushOnSave(boolean)
     */
    public void truncate() {
        LOG.debug("Removing all entities {}", fromString);
        // A bulk HQL delete runs in the database and skips the session, so entities already loaded
        // stay in memory.
        getCurrentSession().createQuery("delete " + fromString).executeUpdate();
    }

    /**
     * Removes all entities of database table {@code tableName}.
     *
     * @see #setFlushOnSave(boolean)
     */
    public void truncate(String tableName) {
        // Native SQL, so the argument is a database table name rather than an entity name.
        getCurrentSession().createSQLQuery("truncate table " + tableName).executeUpdate();
    }

    public void setFlushOnSave(boolean flushOnSave) {
        this.flushOnSave = flushOnSave;
    }

    public boolean getFlushOnSave() {
        return flushOnSave;
    }
}
