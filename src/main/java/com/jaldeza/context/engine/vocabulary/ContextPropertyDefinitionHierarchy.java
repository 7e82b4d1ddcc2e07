/*
 * Tree node pairing a property definition with child nodes for the properties it implies and
 * requires, plus the history of definitions passed on the way to it with their dependency type.
 */
package com.jaldeza.context.engine.vocabulary;

import com.jaldeza.context.api.definition.ContextPropertyDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ContextPropertyDefinitionHierarchy {

    private ContextPropertyDefinition propertyDefinition;
    /**
     * Both child lists start empty and their getters return the lists themselves, so callers build
     * the tree by adding to them directly.
     */
    private List<ContextPropertyDefinitionHierarchy> impliesList = new ArrayList<ContextPropertyDefinitionHierarchy>();
    private List<ContextPropertyDefinitionHierarchy> requiresList = new ArrayList<ContextPropertyDefinitionHierarchy>();

    /**
     * Map of the {@link ContextPropertyDefinition}s passed on the way to this property,
     * with their dependency type.
     */
    private Map<ContextPropertyDefinition, PropertyDefinitionDependencyType> passedPropertiesHistory;

    public ContextPropertyDefinitionHierarchy(ContextPropertyDefinition propertyDefinition, Map<ContextPropertyDefinition, PropertyDefinitionDependencyType> passedPropertiesHistory) {
        this.propertyDefinition = propertyDefinition;
        // The history map is kept as passed, not copied, so nodes given the same map share it and
        // see each other's changes.
        this.passedPropertiesHistory = passedPropertiesHistory;
    }

    public ContextPropertyDefinition getPropertyDefinition() {
        return propertyDefinition;
    }

    public List<ContextPropertyDefinitionHierarchy> getImpliesList() {
        return impliesList;
    }

    public List<ContextPropertyDefinitionHierarchy> getRequiresList() {
        return requiresList;
    }

    public Map<ContextPropertyDefinition, PropertyDefinitionDependencyType> getPassedPropertiesHistory() {
        return passedPropertiesHistory;
    }
}
