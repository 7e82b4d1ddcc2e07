package com.jaldeza.context.engine.repository.dao;

import java.io.Serializable;
import java.util.List;

/**
 * A DAO for the context repository.
 *
 * @param <T> the object type
 * @param <I> the object id type. Must be a {@link java.io.Serializable} type.
 */
@SuppressWarnings({"UnusedDeclaration", "NonSerializableFieldInSerializableClass"})
public interface ContextRepositoryDao<T, I extends Serializable> {

    /**
     * Count all.
     *
     * @return the count
     */
    int count();

    /**
     * Find one element. Simple wrapper for calling {@link org.hibernate.Session#get(Class, java.io.Serializable)} with the persistent class of this entity.
     *
     * @param id the id object
     * @return the element or null
     */
    T find(I id);

    /**
     * Saves the entity.
     *
     * @param t the entity to save
     * @return the entity itself
     */
    T save(T t);

    /**
     * Sets whether the session must be flushed directly after saving an entity. Note that this could decrease performance.
     * A session must be active for this method to succeed.
     *
     * @param flushOnSave whether the session must be flushed directly after every save
     */
    void setFlushOnSave(boolean flushOnSave);

    /**
     * Remove all entries from the table. Be careful: no cascading options will take place.
     *
     * @param table the table to truncate
     */
    void truncate(String table);

    /**
     * Remove all entities.
     */
    void truncate();

    /**
     * Flush the session. I.e. execute the pending DML statements.
     */
    void flush();

    /**
     * List all entities.
     *
     * @return all entities
     */
    List<T> list();

    /**
     * Delete the specified entity.
     *
     * @param t the entity
     */
    void delete(T t);

    /**
     * Get the entity.
     *
     * @param id the id
     * @return the entity
     */
    T get(I id);

    /**
     * Result object {@literal T} depends on hibernate's cache for efficient search purposes. Each dao holds its own
     * logic of a cache storage to improve on this.
     */
    void flushCache();

    /**
     * Merges changes into the existing entity.
     *
     * @param t the entity to merge with.
     * @return the merged entity.
     */
    T merge(T t);

    /**
     * Clears the dao session.
     */
    void clear();
}
