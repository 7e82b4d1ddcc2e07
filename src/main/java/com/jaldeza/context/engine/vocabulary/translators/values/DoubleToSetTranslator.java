package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

import java.util.HashSet;
import java.util.Set;

/**
 * Translate double to set of string value to set containing one string representing double value.
 */
public class DoubleToSetTranslator implements ValueTranslator<Double, Set<String>> {

    private static final long serialVersionUID = 2923717953738018885L;

    @Override
    public Set<String> translate(Double propertyValue) {
        final Set<String> set = new HashSet<String>();
        // Double.toString is used, so 3 becomes the single entry "3.0".
        set.add(String.valueOf(propertyValue.toString()));
        return set;
    }

    @Override
    public Double translateBack(Set<String> propertyValue) {
        return Double.valueOf(propertyValue.size());
    }
}
