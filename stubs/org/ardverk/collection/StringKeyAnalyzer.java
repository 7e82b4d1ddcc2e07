/*
 * Stand-in for org.ardverk.collection.StringKeyAnalyzer of the org.ardverk patricia-trie library (not
 * served by any registry), written from this project's callers (StringKeyAnalyzer.CHAR).
 */
package org.ardverk.collection;

/**
 * Reads a string as the bits of its UTF-16 chars, most significant bit first.
 */
public final class StringKeyAnalyzer implements KeyAnalyzer<String> {

    /** Sixteen bits per char. */
    public static final StringKeyAnalyzer CHAR = new StringKeyAnalyzer();

    private static final int BITS_PER_CHAR = 16;

    private StringKeyAnalyzer() {
    }

    /** Bitwise order, most significant bit first, a prefix before its extensions. */
    @Override
    public int compare(final String key, final String other) {
        return key.compareTo(other);
    }

    @Override
    public int commonPrefixLengthInBits(final String key, final String other) {
        final int length = Math.min(key.length(), other.length());
        for (int i = 0; i < length; i++) {
            final int diff = key.charAt(i) ^ other.charAt(i);
            if (diff != 0) {
                return i * BITS_PER_CHAR + Integer.numberOfLeadingZeros(diff) - (Integer.SIZE - BITS_PER_CHAR);
            }
        }
        return length * BITS_PER_CHAR;
    }
}
