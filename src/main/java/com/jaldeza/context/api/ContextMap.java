package com.jaldeza.context.api;

import com.jaldeza.context.api.definition.ContextPropertyName;

import java.io.Serializable;
import java.util.Set;

/**
 * The Context Map represents the global map of all aspects indexed by their names (keys).
 * The Context Map also holds a reference to Context Vocabulary.
 */
public interface ContextMap<A extends Aspect> extends Serializable {

    /**
     * @return the number of aspects in the context map.
     */
    int size();

    /**
     * @return true if the aspect map is empty, false otherwise.
     */
    boolean isEmpty();

    /**
     * @param aspectName the aspect name.
     * @return true if the aspect is present, false otherwise.
     */
    boolean containsKey(String aspectName);

    /**
     * @param name the aspect name.
     * @return the expected aspect or null if not found.
     */
    A get(String name);

    /**
     * @return the set of keys. Wise usage as this operation is expensive.
     */
    Set<String> keySet();

    /**
     * The value of a property, null when the map has no such property.
     */
    Object get(ContextPropertyName propertyName);
}
