/*
 * Stand-in for org.ardverk.collection.Cursor of the org.ardverk patricia-trie library (not served by
 * any registry), written from this project's callers (engine.repository.matchers.*LevensteinDistanceCursor).
 */
package org.ardverk.collection;

import java.util.Map;

/**
 * Visits the entries of a {@link Trie#select(Object, Cursor)} one at a time and decides whether the
 * selection goes on.
 */
public interface Cursor<K, V> {

    /**
     * What the selection does after an entry was visited.
     */
    enum Decision {
        /** Stop the selection; select returns the entry just visited. */
        EXIT,
        /** Go on with the next nearest entry. */
        CONTINUE
    }

    Decision select(Map.Entry<? extends K, ? extends V> entry);
}
