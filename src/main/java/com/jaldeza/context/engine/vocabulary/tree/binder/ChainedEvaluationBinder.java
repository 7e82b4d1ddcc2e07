package com.jaldeza.context.engine.vocabulary.tree.binder;

import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.engine.vocabulary.tree.PropertyNode;
import com.jaldeza.context.engine.vocabulary.tree.PropertyNodeTree;

/**
 * A property is evaluated after the properties it requires, and an implied property after the
 * property that implies it. Names of unknown properties are passed over.
 */
public class ChainedEvaluationBinder implements PropertyNodeBinder {

    @Override
    public void addDependents(PropertyNodeTree tree) {
        for (PropertyNode node : tree.getNodes()) {
            ContextPropertyDefinition definition = node.getPropertyDefinition();
            if (definition.hasRequires()) {
                for (String required : definition.getRequires()) {
                    PropertyNode requiredNode = tree.getNode(required);
                    if (requiredNode != null) {
                        requiredNode.addDependent(node);
                    }
                }
            }
            if (definition.hasImplies()) {
                for (String implied : definition.getImplies()) {
                    PropertyNode impliedNode = tree.getNode(implied);
                    if (impliedNode != null) {
                        node.addDependent(impliedNode);
                    }
                }
            }
        }
    }
}
