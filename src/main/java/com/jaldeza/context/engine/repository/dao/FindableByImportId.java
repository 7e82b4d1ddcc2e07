package com.jaldeza.context.engine.repository.dao;

/**
 * Allows to find by import id
 *
 * @param <E> the entity
 */
public interface FindableByImportId<E>
{

    /**
     * Returns the object for the import id
     * @param importId the id
     * @return the object found
     */
    E findByImportId(String importId);

}
