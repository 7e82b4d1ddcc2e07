/*
 * Stand-in for org.ardverk.collection.Trie of the org.ardverk patricia-trie library (not served by any
 * registry), written from this project's callers (EvidenceRuleBucketResolver, TrieMatcher,
 * PropertyValueSimilarityReport): a map that can also be searched by closeness to a key.
 */
package org.ardverk.collection;

import java.util.Map;

public interface Trie<K, V> extends Map<K, V> {

    /**
     * Hands the entries to the cursor nearest to key first, until the cursor answers EXIT.
     *
     * @return the entry the cursor exited on, or null if it never did
     */
    Map.Entry<K, V> select(K key, Cursor<? super K, ? super V> cursor);

    /**
     * @return the value of the entry nearest to key, or null if the trie is empty
     */
    V selectValue(K key);
}
