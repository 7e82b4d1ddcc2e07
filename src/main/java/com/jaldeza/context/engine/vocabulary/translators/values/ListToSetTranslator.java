/*
 * Converts a list to a hash set and back; duplicates collapse and list order is lost, so [a, a, b]
 * comes back as a two-element list in set iteration order.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListToSetTranslator implements ValueTranslator<List<?>, Set<?>> {
    @Override
    public Set<?> translate(List<?> list) {
        return new HashSet<Object>(list);
    }

    @Override
    public List<?> translateBack(Set<?> set) {
        return new ArrayList<Object>(set);
    }
}
