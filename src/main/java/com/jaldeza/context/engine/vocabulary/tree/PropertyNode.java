/*
 * Holds one property definition and the nodes to evaluate after it. ChainedEvaluationBinder fills
 * that list and PropertyNodeTree orders nodes by it.
 */
package com.jaldeza.context.engine.vocabulary.tree;

import com.jaldeza.context.api.definition.ContextPropertyDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A property definition with the nodes that must be evaluated after it.
 */
public class PropertyNode {

    private final ContextPropertyDefinition propertyDefinition;

    /**
     * Duplicates are kept, so a dependent added twice is counted twice when ordering and is also
     * released twice.
     */
    private final List<PropertyNode> dependents = new ArrayList<PropertyNode>();

    public PropertyNode(ContextPropertyDefinition propertyDefinition) {
        this.propertyDefinition = propertyDefinition;
    }

    public ContextPropertyDefinition getPropertyDefinition() {
        return propertyDefinition;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<PropertyNode> getDependents() {
        return dependents;
    }

    public void addDependent(PropertyNode dependent) {
        dependents.add(dependent);
    }

    @Override
    public String toString() {
        return propertyDefinition.getName().getAspectQualifiedName();
    }
}
