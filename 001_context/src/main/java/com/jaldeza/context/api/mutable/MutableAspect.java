package com.jaldeza.context.api.mutable;

import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.ContextMetaData;
import com.jaldeza.context.api.ContextProperty;

/**
 * Mutable aspect interface providing more functionality to the base interface.
 *
 */
public interface MutableAspect extends Aspect {
    /**
     * Adds the property to the aspect.
     *
     * @param name     the name of the property to add.
     * @param property the property to add.
     */
    void put(String name, ContextProperty property);

    /**
     * All active aspect properties will be filtered and added to the target aspect.
     *
     * @param targetMap    the target aspect where we add the properties of the current aspect.
     * @param overwriteMap the meta data of the target map.
     */
    void mergeInto(MutableAspect targetMap, ContextMetaData overwriteMap);
}
