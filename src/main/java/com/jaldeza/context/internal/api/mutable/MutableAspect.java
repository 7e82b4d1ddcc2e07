package com.jaldeza.context.internal.api.mutable;

import com.jaldeza.context.internal.api.ContextMetaData;
import com.jaldeza.context.internal.api.MetaEnrichedAspect;
import com.jaldeza.context.internal.api.MetaEnrichedContextProperty;

/**
 * Mutable aspect interface providing more functionality to the base interface.
 *
 */
public interface MutableAspect extends MetaEnrichedAspect {
    /**
     * Adds the property to the aspect.
     *
     * @param name     the name of the property to add.
     * @param property the property to add.
     */
    void put(String name, MetaEnrichedContextProperty property);

    /**
     * All active aspect properties will be filtered and added to the target aspect.
     *
     * @param targetAspect     the target aspect where we add the properties of the current aspect.
     * @param incomingMetaData the meta data of the target map.
     */
    void mergeInto(MutableAspect targetAspect, ContextMetaData incomingMetaData);
}
