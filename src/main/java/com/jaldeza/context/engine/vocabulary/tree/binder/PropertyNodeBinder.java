package com.jaldeza.context.engine.vocabulary.tree.binder;

import com.jaldeza.context.engine.vocabulary.tree.PropertyNodeTree;

/**
 * Links the nodes of a tree to the nodes that depend on them.
 */
public interface PropertyNodeBinder {

    void addDependents(PropertyNodeTree tree);
}
