package com.selrato.tenmate.fusionpictures.ui;

import java.util.ArrayList;

/**
 * A first-in first-out list that holds at most a fixed number of items. push appends at the end
 * and drops the oldest item (index 0) once the capacity is exceeded.
 */
public class FixedLengthQueueBuffer<E> extends ArrayList<E> {
    private static final long serialVersionUID = 1L;
    private final int mCapacity;

    public FixedLengthQueueBuffer(int capacity) {
        super(capacity);
        mCapacity = capacity;
    }

    /**
     * @return the item dropped to make room, or null when nothing was dropped.
     */
    public E push(E item) {
        add(item);
        return size() > mCapacity ? remove(0) : null;
    }
}
