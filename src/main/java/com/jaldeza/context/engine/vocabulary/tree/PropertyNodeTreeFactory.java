/*
 * Builds a PropertyNodeTree with one node per property definition, walking aspects and then
 * properties in the vocabulary's key order. The nodes come back with no dependents.
 */
package com.jaldeza.context.engine.vocabulary.tree;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.api.exception.VocabularyException;

/**
 * Makes a node of every property definition of a vocabulary.
 */
public class PropertyNodeTreeFactory {

    public PropertyNodeTree create(ContextVocabulary vocabulary) throws VocabularyException {
        PropertyNodeTree tree = new PropertyNodeTree();
        for (String aspectName : vocabulary.keySet()) {
            AspectDefinition aspectDefinition = vocabulary.get(aspectName);
            // An aspect name without a definition stops the whole build instead of being skipped.
            if (aspectDefinition == null) {
                throw new VocabularyException("No definition of aspect " + aspectName);
            }
            for (String propertyName : aspectDefinition.keySet()) {
                // Property names that repeat across aspects stay distinct only if their
                // aspect-qualified names differ.
                tree.add(new PropertyNode(aspectDefinition.get(propertyName)));
            }
        }
        return tree;
    }
}
