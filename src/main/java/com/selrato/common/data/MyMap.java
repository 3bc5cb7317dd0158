package com.selrato.common.data;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered map built from alternating keys and values, e.g.
 * new MyMap<>(1, "a", 2, "b"). get() of a missing key gives the default value (null unless set).
 */
public class MyMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private V mDefaultValue;

    public MyMap() {
        super();
    }

    /** key, value, then more alternating keys and values. */
    @SuppressWarnings("unchecked")
    public MyMap(K key, V value, Object... more) {
        super();
        put(key, value);
        if (more != null) {
            if (more.length % 2 != 0) {
                throw new IllegalArgumentException("keys and values must come in pairs");
            }
            for (int i = 0; i < more.length; i += 2) {
                put((K) more[i], (V) more[i + 1]);
            }
        }
    }

    public MyMap<K, V> setDefaultValue(V v) {
        mDefaultValue = v;
        return this;
    }

    @Override
    public V get(Object key) {
        return containsKey(key) ? super.get(key) : mDefaultValue;
    }

    /** The value of key, or fallback when the key is missing. */
    public V getOrElse(Object key, V fallback) {
        return containsKey(key) ? super.get(key) : fallback;
    }

    public MyArrayList<K> keyList() {
        MyArrayList<K> list = new MyArrayList<K>();
        list.addAll(keySet());
        return list;
    }

    public MyArrayList<V> valueList() {
        MyArrayList<V> list = new MyArrayList<V>();
        list.addAll(values());
        return list;
    }

    /** Entries as key + keyValueSep + value, joined by entrySep: join("=", ",") gives "a=1,b=2". */
    public String join(String keyValueSep, String entrySep) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<Map.Entry<K, V>> it = entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<K, V> e = it.next();
            sb.append(e.getKey()).append(keyValueSep).append(e.getValue());
            if (it.hasNext()) sb.append(entrySep);
        }
        return sb.toString();
    }

    /** A shallow copy, with the same default value. */
    @SuppressWarnings("unchecked")
    @Override
    public MyMap<K, V> clone() {
        return (MyMap<K, V>) super.clone();
    }
}
