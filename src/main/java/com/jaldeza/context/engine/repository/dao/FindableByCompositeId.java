package com.jaldeza.context.engine.repository.dao;

/**
 * Entities extending this interface can be found by composite id
 *
 * @param <E> the entity
 */
public interface FindableByCompositeId<E>
{

    /**
     * Returns the object for the given composite id
     * @param compositeId the composite id of the object to find
     * @return the object found
     */
    E findByCompositeId(String compositeId);

}
