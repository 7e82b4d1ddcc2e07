/*
 * Stand-in for org.ardverk.collection.PatriciaTrie of the org.ardverk patricia-trie library (not served
 * by any registry), written from this project's callers (new PatriciaTrie<String, Integer>(StringKeyAnalyzer.CHAR),
 * put, size, entrySet, select, selectValue). A sorted map inside; closeness is the number of leading
 * key bits shared with the searched key, ties in key order.
 */
package org.ardverk.collection;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PatriciaTrie<K, V> extends AbstractMap<K, V> implements Trie<K, V> {

    private final KeyAnalyzer<? super K> keyAnalyzer;
    private final TreeMap<K, V> entries;

    public PatriciaTrie(final KeyAnalyzer<? super K> keyAnalyzer) {
        this.keyAnalyzer = keyAnalyzer;
        this.entries = new TreeMap<K, V>(keyAnalyzer);
    }

    @Override
    public V put(final K key, final V value) {
        return entries.put(key, value);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return entries.entrySet();
    }

    @Override
    public Map.Entry<K, V> select(final K key, final Cursor<? super K, ? super V> cursor) {
        for (final Map.Entry<K, V> entry : nearestFirst(key)) {
            if (cursor.select(entry) == Cursor.Decision.EXIT) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public V selectValue(final K key) {
        final List<Map.Entry<K, V>> nearest = nearestFirst(key);
        return nearest.isEmpty() ? null : nearest.get(0).getValue();
    }

    /** All entries, the most shared leading bits with key first; the sort is stable, so ties stay in key order. */
    private List<Map.Entry<K, V>> nearestFirst(final K key) {
        final List<Map.Entry<K, V>> list = new ArrayList<Map.Entry<K, V>>(entries.entrySet());
        final Map<Map.Entry<K, V>, Integer> shared = new IdentityHashMap<Map.Entry<K, V>, Integer>();
        for (final Map.Entry<K, V> entry : list) {
            shared.put(entry, keyAnalyzer.commonPrefixLengthInBits(key, entry.getKey()));
        }
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(final Map.Entry<K, V> a, final Map.Entry<K, V> b) {
                return shared.get(b).compareTo(shared.get(a));
            }
        });
        return list;
    }
}
