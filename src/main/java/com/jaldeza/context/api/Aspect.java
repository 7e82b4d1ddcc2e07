package com.jaldeza.context.api;


import java.io.Serializable;
import java.util.Set;

/**
 * Aspect represents a particular set of properties that are related to each other and are part of the definition of
 * an aspect. This definition can be obtained from the vocabulary.
 *
 * In general this interface hides the fact that generic properties need to be converted to typed properties
 * when retrieving or adding a property from the aspect.
 */
public interface Aspect extends Serializable {
    /**
     * @return the number of properties in the property map.
     */
    int size();

    /**
     * @return true if the property map is empty, false otherwise.
     */
    boolean isEmpty();

    /**
     * Checks if a certain property is present within the aspect.
     * @param name the property to be checked.
     * @return true if it is present, false otherwise.
     */
    boolean containsKey(String name);

    /**
     * @param name the property name.
     * @return the expected value (Object).
     */
    Object get(String name);

    /**
     * @return the set of keys (property names) available.
     */
    Set<String> keySet();
}
