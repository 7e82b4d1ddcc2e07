/*
 * Builds a tree of special-character sequences: each node maps an int code to a child node, and a
 * node with a type marks a complete sequence. Callers walk it one code at a time with get and read
 * the type and visible-character count from the node they reach.
 */
package com.jaldeza.context.commons.cli;

import com.jaldeza.context.commons.logging.DependencySafeLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Structure used to hold one or more special characters.
 *
 */
public class SpecialCharacter {
    private static final DependencySafeLogger LOG = new DependencySafeLogger(CommandLineInteraction.class);
    private CharacterType type;
    private final Map<Integer, SpecialCharacter> sequences = new HashMap<>();
    /**
     * Defaults to 1; the two-argument put keeps this value for the new child.
     */
    private int visibleCharacters = 1;

    // default constructor
    public SpecialCharacter() {
    }

    // used internally to create new SpecialCharaters with a type
    private SpecialCharacter(final CharacterType type) {
        this.type = type;
    }

    /**
     * Put a special character
     */
    public void put(final int i, final CharacterType typeForSequence) {
        put(i, typeForSequence, 1);
    }

    /**
     * Put a special character
     */
    public void put(final int i, final CharacterType typeForSequence, int visibleCharactersForSequence) {
        // A new child replaces any node already stored under i, including a nested sequence and
        // all its children.
        SpecialCharacter specialCharacter = new SpecialCharacter(typeForSequence);
        specialCharacter.setVisibleCharacters(visibleCharactersForSequence);
        sequences.put(i, specialCharacter);
    }

    /**
     * Put a sequence of special characters
     */
    public void put(final int i, final SpecialCharacter sequence) {
        sequences.put(i, sequence);
    }

    public SpecialCharacter get(final int i) {
        // Returns null when no sequence continues with code i.
        SpecialCharacter child = sequences.get(i);
        if (LOG.isTraceEnabled()) {
            LOG.trace("Sequence for " + i + " is " + child);
        }
        return child;
    }

    public CharacterType getType() {
        return type;
    }

    public void setType(final CharacterType type) {
        this.type = type;
    }

    /**
     * Nodes built by the public constructor have no type until setType is called.
     */
    public boolean hasType() {
        return type != null;
    }

    public Map<Integer, SpecialCharacter> getSequences() {
        return sequences;
    }

    @Override
    public String toString() {
        return sequences + ":" + type;
    }

    public int getVisibleCharacters() {
        return visibleCharacters;
    }

    public void setVisibleCharacters(int visibleCharacters) {
        this.visibleCharacters = visibleCharacters;
    }
}
