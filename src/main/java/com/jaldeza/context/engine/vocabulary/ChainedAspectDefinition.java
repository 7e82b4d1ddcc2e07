/*
 * Combines several aspect definitions that share one name into a single view. Until sealed,
 * lookups walk the chain in insertion order: get returns the first non-null match, keySet unions
 * every definition's keys, and isIdentifier is true if any definition marks the property as an
 * identifier. seal merges all properties once into a new DefaultMutableAspectDefinition. After
 * that, every lookup delegates to the merged copy instead of the list.
 */
package com.jaldeza.context.engine.vocabulary;

import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.exception.VocabularyException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChainedAspectDefinition implements AspectDefinition {
    private static final long serialVersionUID = -5035496530540671155L;
    private final List<AspectDefinition> aspectDefinitions;
    /**
     * Null until seal runs; a non-null value both marks the chain as sealed and replaces the list
     * walk in every lookup.
     */
    private AspectDefinition sealedAspectDefinition;
    private String aspectName;

    /**
     * Throws for an empty array or any null element. The name comes from the first definition and
     * every later one must match it, so definitions named ("a", "a") chain, while ("a", "b")
     * throws.
     */
    public ChainedAspectDefinition(final AspectDefinition... aspectDefinitionsToSet) throws VocabularyException {
        this.aspectDefinitions = new ArrayList<AspectDefinition>();
        if (aspectDefinitionsToSet.length == 0) {
            throw new VocabularyException("Non-zero length aspect definition array MUST be used to create a chained aspect definition");
        }
        for (AspectDefinition aspectDefinition : aspectDefinitionsToSet) {
            if (aspectDefinition == null) {
                throw new VocabularyException("Do not pass in a null aspect definition to chained aspect definition constructor");
            }
            if (aspectName == null) {
                this.aspectName = aspectDefinition.getName();
            } else if (!aspectName.equals(aspectDefinition.getName())) {
                throw new VocabularyException("Cannot chain aspect definitions with different names,  we're expecting aspect definition with name " + aspectName + " and found aspect definition with " + aspectDefinition.getName());
            }
            aspectDefinitions.add(aspectDefinition);
        }
    }

    /**
     * Appends to the end of the chain, so get consults this definition only after all earlier
     * ones.
     */
    public void put(final AspectDefinition aspectDefinition) {
        aspectDefinitions.add(aspectDefinition);
    }

    public ChainedAspectDefinition seal() throws VocabularyException {
        if (isSealed()) {
            throw new VocabularyException("Cannot seal a chained aspect definition twice");
        }
        // Copies every property of every chained definition, in list order, into one new
        // definition. How a property name that repeats across definitions resolves is left to
        // DefaultMutableAspectDefinition.put.
        final DefaultMutableAspectDefinition mutableAspectDefinition = new DefaultMutableAspectDefinition(aspectName);
        for (AspectDefinition aspectDefinition : aspectDefinitions) {
            for (String propertyName : aspectDefinition.keySet()) {
                mutableAspectDefinition.put(aspectDefinition.get(propertyName));
            }
        }
        this.sealedAspectDefinition = mutableAspectDefinition;
        // Returns this so construction and sealing can be written in one expression, e.g. new
        // ChainedAspectDefinition(a, b).seal().
        return this;
    }

    public boolean isSealed() {
        return sealedAspectDefinition != null;
    }

    @Override
    public String getName() {
        return aspectName;
    }

    @Override
    public Set<String> keySet() {
        // While unsealed, a new HashSet is built on each call, so the result does not follow later
        // changes to the chain.
        return sealedAspectDefinition == null ? createKeySet() : sealedAspectDefinition.keySet();
    }

    private Set<String> createKeySet() {
        final Set<String> keys = new HashSet<String>();
        for (AspectDefinition aspectDefinition : aspectDefinitions) {
            keys.addAll(aspectDefinition.keySet());
        }
        return keys;
    }

    @Override
    public ContextPropertyDefinition get(final String localPropertyName) {
        if (sealedAspectDefinition != null) {
            return sealedAspectDefinition.get(localPropertyName);
        }
        // The first match wins: if definitions a and b both define "x", a's definition is
        // returned.
        for (AspectDefinition aspectDefinition : aspectDefinitions) {
            final ContextPropertyDefinition contextPropertyDefinition = aspectDefinition.get(localPropertyName);
            if (contextPropertyDefinition != null) {
                return contextPropertyDefinition;
            }
        }
        return null;
    }

    @Override
    public boolean isIdentifier(final String localPropertyName) {
        if (sealedAspectDefinition != null) {
            return sealedAspectDefinition.isIdentifier(localPropertyName);
        } else {
            // Unlike get, the scan continues past a match that is not an identifier. If a defines
            // "x" as a plain property and b defines "x" as an identifier, this returns true while
            // get("x") returns a's definition.
            for (AspectDefinition aspectDefinition : aspectDefinitions) {
                final ContextPropertyDefinition contextPropertyDefinition = aspectDefinition.get(localPropertyName);
                if (contextPropertyDefinition != null && contextPropertyDefinition.isIdentifier()) {
                    return true;
                }
            }
            return false;
        }
    }
}
