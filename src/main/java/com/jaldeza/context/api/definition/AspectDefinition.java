package com.jaldeza.context.api.definition;

import java.io.Serializable;
import java.util.Set;

public interface AspectDefinition extends Serializable {

    String getName();

    /**
     * The local names of the properties.
     */
    Set<String> keySet();

    /**
     * Null when the aspect has no such property.
     */
    ContextPropertyDefinition get(String localPropertyName);

    boolean isIdentifier(String localPropertyName);
}
