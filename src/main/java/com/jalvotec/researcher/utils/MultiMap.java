package com.jalvotec.researcher.utils;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * Sorted map holding a list of values per key.
 */
public class MultiMap<K, V> extends TreeMap<K, LinkedList<V>> {

    /**
     * Constructor
     */
    public MultiMap() {
        super();
    }

    /**
     * Constructor
     *
     * @param comparator key comparator
     */
    public MultiMap(Comparator<? super K> comparator) {
        super(comparator);
    }

    /**
     * Add a value
     *
     * @param key   key
     * @param value value to append
     * @return the list of values for the key
     */
    public LinkedList<V> putSingle(K key, V value) {
        // The list is created on the first value for a key, so stored keys never map to null.
        LinkedList<V> list = get(key);
        if (list == null) {
            list = new LinkedList<>();
            super.put(key, list);
        }
        list.add(value);
        return list;
    }

    /**
     * Get number of values for key
     *
     * @param key key
     * @return number of values
     */
    public int getSize(K key) {
        LinkedList<V> list = get(key);
        if (list == null) return 0;
        return list.size();
    }

    /**
     * Get key at index
     *
     * @param index index in key order
     * @return the key
     */
    public K getKeyAtIndex(int index) {
        // Copies the whole key set on each call. The index follows key sort order, and an
        // out-of-range index throws.
        return (K) this.keySet().toArray()[index];
    }

    /**
     * Get first value of key
     *
     * @param key key
     * @return first value, or null if none
     */
    public V getFirst(K key) {
        LinkedList<V> list = get(key);

        if (list == null) {
            return null;
        } else if (list.size() == 0) {
            return null;
        }

        return list.getFirst();
    }

}
