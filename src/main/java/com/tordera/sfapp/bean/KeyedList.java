/*
 * Pairs one key with a list of values; the constructor keeps the given list reference without
 * copying it.
 */
package com.tordera.sfapp.bean;

import java.util.List;

public class KeyedList<K, V> {

    private K key;
    private List<V> values;

    public KeyedList(K key, List<V> values) {
        this.key = key;
        this.values = values;
    }

    public K getKey() {
        return key;
    }

    public List<V> getValues() {
        return values;
    }
}
