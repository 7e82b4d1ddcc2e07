/*
 * Stand-in for org.ardverk.collection.KeyAnalyzer of the org.ardverk patricia-trie library (not served
 * by any registry), written from this project's callers (PatriciaTrie built with StringKeyAnalyzer.CHAR).
 */
package org.ardverk.collection;

import java.util.Comparator;

/**
 * Orders keys the way the trie stores them and tells how close two keys are, as the number of
 * leading bits they share.
 */
public interface KeyAnalyzer<K> extends Comparator<K> {

    int commonPrefixLengthInBits(K key, K other);
}
