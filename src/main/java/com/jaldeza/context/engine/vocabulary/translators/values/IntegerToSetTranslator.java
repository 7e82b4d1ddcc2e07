/*
 * Turns an integer into a one-entry set of its decimal text, e.g. 42 gives {"42"}, and maps a set
 * back to an integer.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

import java.util.HashSet;
import java.util.Set;

/**
 * Translate integer to set of string given integer value as one entry set.
 */
public class IntegerToSetTranslator implements ValueTranslator<Integer, Set<String>> {

    private static final long serialVersionUID = 1288013297923181259L;

    @Override
    public Set<String> translate(Integer propertyValue) {
        final Set<String> set = new HashSet<String>();
        set.add(String.valueOf(propertyValue));
        return set;
    }

    @Override
    public Integer translateBack(Set<String> propertyValue) {
        // Returns the entry count rather than a parsed entry, so {"42"} gives 1 and an empty set
        // gives 0.
        return Integer.valueOf(propertyValue.size());
    }
}
