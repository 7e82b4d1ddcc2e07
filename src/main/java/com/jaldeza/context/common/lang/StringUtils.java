package com.jaldeza.context.common.lang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * String helpers for the command line and the engine. The one-argument joins separate items with a
 * single space; the rest follow commons-lang, plus the command line's quote handling.
 */
public final class StringUtils {

    private static final String SPACE = " ";

    private static final char QUOTE = '"';

    private StringUtils() {
        // helper class
    }

    /**
     * Joins the items with single spaces, for example [a, b] gives "a b".
     */
    public static String join(Collection<?> items) {
        return join(items, SPACE);
    }

    public static String join(Object[] items) {
        return join(items, SPACE);
    }

    /**
     * A null item is joined as an empty string.
     */
    public static String join(Collection<?> items, String separator) {
        return org.apache.commons.lang.StringUtils.join(items, separator);
    }

    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang.StringUtils.join(items, separator);
    }

    public static String repeat(String s, int times) {
        return org.apache.commons.lang.StringUtils.repeat(s, times);
    }

    /**
     * Drops the last character.
     */
    public static String chop(String s) {
        return org.apache.commons.lang.StringUtils.chop(s);
    }

    /**
     * Drops one trailing line break (\n, \r or \r\n).
     */
    public static String chomp(String s) {
        return org.apache.commons.lang.StringUtils.chomp(s);
    }

    /**
     * Cuts a longer string to maxWidth characters, ending with "...".
     */
    public static String abbreviate(String s, int maxWidth) {
        return org.apache.commons.lang.StringUtils.abbreviate(s, maxWidth);
    }

    /**
     * Removes one pair of double quotes around the whole string: "\"a b\"" gives "a b". Anything
     * else is returned unchanged.
     */
    public static String removeQuotes(String s) {
        if (s != null && s.length() > 1 && s.charAt(0) == QUOTE && s.charAt(s.length() - 1) == QUOTE) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * Splits a command line into words at whitespace outside double quotes. A word that is quoted
     * as a whole loses its quotes, quotes inside a word stay: r "a b" --x="c d" gives [r, a b,
     * --x="c d"].
     */
    public static String[] splitToArray(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = new StringBuilder();
        boolean inQuotes = false;
        for (char aChar : line.toCharArray()) {
            if (aChar == QUOTE) {
                inQuotes = !inQuotes;
                word.append(aChar);
            } else if (!inQuotes && Character.isWhitespace(aChar)) {
                addWord(words, word);
            } else {
                word.append(aChar);
            }
        }
        addWord(words, word);
        return words.toArray(new String[words.size()]);
    }

    private static void addWord(List<String> words, StringBuilder word) {
        if (word.length() > 0) {
            words.add(removeQuotes(word.toString()));
            word.setLength(0);
        }
    }

    /**
     * Puts the string on one line: each line break (\r\n, \r or \n) and tab becomes a space. Other
     * spacing is kept.
     */
    public static String flatten(String s) {
        return s.replaceAll("\r\n|[\r\n\t]", SPACE);
    }
}
