/*
 * AbstractList builds iteration, contains, equals and hashCode on get and size, and its mutators
 * throw.
 */
package com.selrato.common.data;

import java.util.AbstractList;

/**
 * An unmodifiable list of exactly one element.
 */
public class Single<T> extends AbstractList<T> {
    private final T mItem;

    public Single(T item) {
        mItem = item;
    }

    @Override
    public T get(int index) {
        // A null item still counts as the one element.
        if (index != 0) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: 1");
        }
        return mItem;
    }

    @Override
    public int size() {
        return 1;
    }
}
