package com.jaldeza.context.internal.api.definition;

import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;

/**
 * Represents an Aspect Definition that can be modified by adding other {@link ContextPropertyDefinition}s.
 *
 * @see AspectDefinition
 */
public interface MutableAspectDefinition extends AspectDefinition {
    /**
     * Adds a property to the Aspect Definition.
     *
     * @param propertyDefinition the property definition to add.
     */
    void put(ContextPropertyDefinition propertyDefinition);
}
