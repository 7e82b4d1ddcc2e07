/*
 * Turns a vocabulary's property definitions into a list ordered for evaluation. The tree factory
 * builds a PropertyNodeTree from the vocabulary and the chained evaluation binder adds dependents
 * to it. Only after that are the tree's ordered nodes read and mapped back to their definitions,
 * one per node, in node order.
 */
package com.jaldeza.context.engine.vocabulary;

import com.google.common.collect.ImmutableList;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.vocabulary.tree.PropertyNode;
import com.jaldeza.context.engine.vocabulary.tree.PropertyNodeTree;
import com.jaldeza.context.engine.vocabulary.tree.PropertyNodeTreeFactory;
import com.jaldeza.context.engine.vocabulary.tree.binder.ChainedEvaluationBinder;
import com.jaldeza.context.engine.vocabulary.tree.binder.PropertyNodeBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Orders all {@link ContextPropertyDefinition} contained in given
 * {@link ContextVocabulary}
 */
public class ContextPropertiesInitializer {

    /**
     * Both collaborators are created per initializer instance, and refresh makes a new initializer
     * on every call.
     */
    private PropertyNodeTreeFactory treeFactory = new PropertyNodeTreeFactory();

    private PropertyNodeBinder evaluationBinder = new ChainedEvaluationBinder();

    /**
     * Orders {@link ContextPropertyDefinition} in the sequence in which they can be evaluated
     * @param contextVocabulary {@link ContextVocabulary} which contains the {@link ContextPropertyDefinition} to order
     * @return {@link ContextPropertyDefinition} ordered
     * @throws VocabularyException
     */
    public List<ContextPropertyDefinition> generateOrderedContextPropertyDefinitions(ContextVocabulary contextVocabulary) throws VocabularyException {
        PropertyNodeTree propertyNodeTree = treeFactory.create(contextVocabulary);
        evaluationBinder.addDependents(propertyNodeTree);
        List<PropertyNode> propertyNodesInEvaluationSequence = propertyNodeTree.getOrderedNodes();

        List<ContextPropertyDefinition> propertyDefinitions = new ArrayList<ContextPropertyDefinition>();
        for (PropertyNode propertyToEvaluate : propertyNodesInEvaluationSequence) {
            ContextPropertyDefinition contextPropertyDefinition = propertyToEvaluate
                    .getPropertyDefinition();
            propertyDefinitions.add(contextPropertyDefinition);
        }
        // Guava's ImmutableList.copyOf returns an unmodifiable list and throws
        // NullPointerException if any node had a null definition.
        return ImmutableList.copyOf(propertyDefinitions);

    }
}
