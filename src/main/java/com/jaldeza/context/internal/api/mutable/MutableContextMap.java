package com.jaldeza.context.internal.api.mutable;

import com.jaldeza.context.internal.api.MetaEnrichedContextMap;
import com.jaldeza.context.internal.api.MetaEnrichedContextProperty;
import com.jaldeza.context.api.exception.VocabularyException;

/**
 * Mutable interface for building and operating on the Context Map and its components.
 */
public interface MutableContextMap extends MetaEnrichedContextMap<MutableAspect>,
        ContextMapMessageProcessor {
    /**
     * Adds the aspect to the map.
     *
     * @param name   the name of the aspect.
     * @param aspect the aspect to add.
     */
    void put(String name, MutableAspect aspect);

    /**
     * Adds the property to the aspect belonging to the map.
     * <p/>
     * In case the aspect does not exist it will be created using the vocabulary of the current map.
     *
     * @param property the property to add.
     */
    void put(MetaEnrichedContextProperty property);

    /**
     * Specialized put method.
     *
     * @param aspectName   aspect to find or create
     * @param propertyName property to put
     * @param value        object to put as property
     * @throws com.jaldeza.context.api.exception.VocabularyException in case we cannot create a property.
     */
    void put(String aspectName, String propertyName, Object value) throws VocabularyException;


    /**
     * Merges two context maps.
     *
     * @param targetMap the target map where we insert the data from the current context map.
     */
    void mergeInto(MutableContextMap targetMap);

    /**
     * Finds or creates the aspect looking by the supplied name.
     *
     * @param aspectName - the aspect to find or create.
     * @return the aspect.
     */
    MutableAspect findOrCreate(String aspectName);

    /**
     * Override processMessage to support Context Map and Context Map related messages.
     *
     * @param message the message to process.
     */
    @Override
    void processMessage(String message);
}
