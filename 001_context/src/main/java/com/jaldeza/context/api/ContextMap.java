package com.jaldeza.context.api;

import java.io.Serializable;
import java.util.Set;

/**
 * The Context Map represents the global map of all aspects indexed by their names (keys).
 * The Context Map also holds a reference to Context Vocabulary.
 */
public interface ContextMap<A extends Aspect> extends Serializable {
    /**
     * The Vocabulary this Context Map depends on.
     * @return the vocabulary.
     */
    ContextVocabulary getVocabulary();

    /**
     * @return context map Meta data.
     */
    ContextMetaData getMetaData();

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
}
