/*
 * Parses text to an Integer, returning null for null or empty input.
 */
package com.jaldeza.context.commons.lang;

public final class NumberUtils {
    private NumberUtils() {
    }

    public static Integer toInteger(String integerAsString) {
        if (integerAsString == null) {
            return null;
        }
        if (integerAsString.length() == 0) {
            return null;
        }
        // Other non-numeric text, such as " 5", throws NumberFormatException.
        return Integer.parseInt(integerAsString);
    }
}
