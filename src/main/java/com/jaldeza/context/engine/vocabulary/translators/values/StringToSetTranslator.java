/*
 * Splits a string into a set of items using CsvRow parsing, and joins a set back into a CsvRow
 * string.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.common.csv.CsvRow;
import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StringToSetTranslator implements ValueTranslator<String, Set<String>> {
    private static final long serialVersionUID = 3651419207572908363L;

    @Override
    public Set<String> translate(String propertyValue) {
        return new HashSet<>(new CsvRow(propertyValue).getItems());
    }

    @Override
    public String translateBack(Set<String> propertyValue) {
        List<String> items = new ArrayList<>(propertyValue);
        // Sorting fixes the output order, since set iteration order is arbitrary: {b, a} is always
        // written with a before b.
        Collections.sort(items);
        return new CsvRow(items).asString();
    }
}
