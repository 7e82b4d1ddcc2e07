/*
 * Holds one CSV row both as text and as a list of fields, building whichever form the constructor
 * was not given. Text is split in a single pass that tracks quoting and backslash escapes; a list
 * is joined with plain commas, adding no quotes or escapes, so the two forms can disagree.
 */
package com.jaldeza.context.commons.csv;

import com.jaldeza.context.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a CSV string into parts.
 *
 */
public class CsvRow {
    private final String rowAsString;
    private final List<String> items;

    /**
     * The row in CSV string format.
     *
     * @param rowAsString The CSV row
     */
    public CsvRow(final String rowAsString) {
        this.rowAsString = rowAsString;
        this.items = parseRow(rowAsString);
    }

    /**
     * A row specified by its column values
     *
     * @param items values in rows
     */
    public CsvRow(final List<String> items) {
        this.items = items;
        this.rowAsString = StringUtils.join(items, ",");
    }

    private List<String> parseRow(final String rowAsStringToParse) {
        final char[] chars = rowAsStringToParse.toCharArray();
        List<String> newItems = new ArrayList<String>();
        boolean inQuotes = false;
        boolean escaping = false;
        StringBuilder sb = new StringBuilder();
        for (char aChar : chars) {
            if (!escaping) {
                // Quote characters are dropped from the field, and a doubled quote toggles twice,
                // so "a""b" yields ab.
                if (aChar == '"') {
                    // toggle status
                    inQuotes = !inQuotes;
                } else if (aChar == ',' && !inQuotes) {
                    newItems.add(sb.toString());
                    sb = new StringBuilder();
                } else if (aChar == '\\') {
                    // The backslash itself is dropped and the next character is appended
                    // literally, even a quote or comma.
                    escaping = true;
                } else {
                    sb.append(aChar);
                }
            } else {
                sb.append(aChar);
                escaping = false;
            }
        }
        // An empty last field is dropped: a,b, gives two items and an empty string gives none.
        if (sb.length() > 0) {
            newItems.add(sb.toString());
        }
        return newItems;
    }

    public int size() {
        return items.size();
    }

    public List<String> getItems() {
        return items;
    }

    public String asString() {
        return rowAsString;
    }
}
