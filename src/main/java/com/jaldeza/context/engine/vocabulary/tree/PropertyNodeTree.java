/*
 * Keeps property nodes keyed by aspect-qualified name in insertion order, and sorts them so each
 * node comes after every node that lists it as a dependent. Sorting counts each node's incoming
 * edges, then repeatedly takes the first remaining node whose count is zero and lowers the counts
 * of its dependents.
 */
package com.jaldeza.context.engine.vocabulary.tree;

import com.jaldeza.context.api.exception.VocabularyException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The property nodes of a vocabulary, by aspect-qualified name, in vocabulary order.
 */
public class PropertyNodeTree {

    private final Map<String, PropertyNode> nodes = new LinkedHashMap<String, PropertyNode>();

    public void add(PropertyNode node) {
        // A second node with the same name replaces the first but keeps the first one's position
        // in the order.
        nodes.put(node.getPropertyDefinition().getName().getAspectQualifiedName(), node);
    }

    /**
     * @return the node of the aspect-qualified name, or null
     */
    public PropertyNode getNode(String aspectQualifiedName) {
        return nodes.get(aspectQualifiedName);
    }

    public Collection<PropertyNode> getNodes() {
        return nodes.values();
    }

    /**
     * Every node comes after the nodes it depends on; otherwise the vocabulary order is kept.
     *
     * @throws VocabularyException when the dependencies form a loop
     */
    public List<PropertyNode> getOrderedNodes() throws VocabularyException {
        Map<PropertyNode, Integer> dependencyCounts = new IdentityHashMap<PropertyNode, Integer>();
        for (PropertyNode node : nodes.values()) {
            dependencyCounts.put(node, 0);
        }
        for (PropertyNode node : nodes.values()) {
            for (PropertyNode dependent : node.getDependents()) {
                // Every dependent must be a node of this tree, because only those nodes were given
                // a starting count.
                dependencyCounts.put(dependent, dependencyCounts.get(dependent) + 1);
            }
        }
        List<PropertyNode> remaining = new ArrayList<PropertyNode>(nodes.values());
        List<PropertyNode> ordered = new ArrayList<PropertyNode>();
        while (!remaining.isEmpty()) {
            PropertyNode next = null;
            // Scanning from the front picks the earliest ready node in vocabulary order. For
            // example, with A, B, C where B lists A as dependent, the counts are A=1, B=0, C=0, so
            // B is taken first, A drops to 0, and the order is B, A, C.
            for (PropertyNode node : remaining) {
                if (dependencyCounts.get(node) == 0) {
                    next = node;
                    break;
                }
            }
            // If no node is ready while some remain, each remaining node waits on another
            // remaining one, so the dependencies form a loop.
            if (next == null) {
                throw new VocabularyException("Properties depend on each other in a loop: " + remaining);
            }
            remaining.remove(next);
            ordered.add(next);
            for (PropertyNode dependent : next.getDependents()) {
                dependencyCounts.put(dependent, dependencyCounts.get(dependent) - 1);
            }
        }
        return ordered;
    }
}
