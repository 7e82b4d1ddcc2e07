/*
 * Holds one aspect's property definitions, keyed by property name in insertion order. Construction
 * rejects a blank name, and put rejects null definitions and definitions that belong to a
 * different aspect.
 */
package com.jaldeza.context.engine.vocabulary;

import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.internal.api.definition.MutableAspectDefinition;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Default mutable aspect definition implementation
 */
public class DefaultMutableAspectDefinition implements MutableAspectDefinition {

    private static final long serialVersionUID = -2303719933458785191L;

    private String name;

    private Map<String, ContextPropertyDefinition> contextPropertyDefinitionMap = new LinkedHashMap<>();

    public DefaultMutableAspectDefinition(String name) {
        // The trim check means a name of only spaces, such as "  ", is rejected as well as null or
        // "".
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("aspectName must be provided when initialising " +
            DefaultMutableAspectDefinition.class.getSimpleName() + " class");
        }
        this.name = name;
    }

    @Override
    public void put(ContextPropertyDefinition propertyDefinition) {
        if (propertyDefinition == null) {
            throw new IllegalArgumentException("a null propertyDefinition cannot be added the aspectDefinition");
        }
        // For example, a property whose aspect name is "device" cannot be added to an aspect named
        // "user".
        if (!propertyDefinition.getAspectName().equals(name)) {
            throw new IllegalArgumentException("PropertyDefinition (aspectName=\"" + propertyDefinition.getAspectName() +
                    "\", propertyName=\"" + propertyDefinition.getPropertyName() +
                    " cannot be added to aspectDefinition with aspectName of \"" + name + "\"");
        }
        // A second definition with the same property name replaces the first and keeps the first
        // one's position in iteration order.
        contextPropertyDefinitionMap.put(propertyDefinition.getPropertyName(), propertyDefinition);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<String> keySet() {
        // This returns the map's live key view, so later puts show up in a set that was returned
        // earlier.
        return contextPropertyDefinitionMap.keySet();
    }

    @Override
    public ContextPropertyDefinition get(String localPropertyName) {
        return contextPropertyDefinitionMap.get(localPropertyName);
    }

    @Override
    public boolean isIdentifier(String localPropertyName) {
        ContextPropertyDefinition contextPropertyDefinition = get(localPropertyName);
        // An unknown property gives false rather than an error.
        return (contextPropertyDefinition != null) && get(localPropertyName).isIdentifier();
    }
}
