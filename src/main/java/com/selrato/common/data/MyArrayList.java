package com.selrato.common.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * ArrayList with varargs construction, mapping, joining and float/int array conversions.
 */
public class MyArrayList<E> extends ArrayList<E> {
    private static final long serialVersionUID = 1L;

    /** A function from T to R for map(); the method is named Do. */
    public interface Op<R, T> {
        R Do(T item);
    }

    public MyArrayList() {
        super();
    }

    /** Takes the elements given one by one or as an array. */
    @SafeVarargs
    public MyArrayList(E... items) {
        super(items == null ? 0 : items.length);
        if (items != null) {
            Collections.addAll(this, items);
        }
    }

    public static MyArrayList<Float> getFromFloat(float[] values) {
        MyArrayList<Float> list = new MyArrayList<Float>();
        list.addAll(values);
        return list;
    }

    /** Appends every value; the list must hold Floats. */
    @SuppressWarnings("unchecked")
    public boolean addAll(float[] values) {
        if (values == null || values.length == 0) return false;
        ensureCapacity(size() + values.length);
        for (float v : values) {
            add((E) Float.valueOf(v));
        }
        return true;
    }

    /**
     * Appends count elements of src from start. Returns false, adding nothing, when the range is
     * outside src.
     */
    public boolean addPartial(MyArrayList<E> src, int start, int count) {
        if (src == null || start < 0 || count < 0 || start + count > src.size()) {
            return false;
        }
        ensureCapacity(size() + count);
        for (int i = start; i < start + count; i++) {
            add(src.get(i));
        }
        return true;
    }

    /** Removes count elements from start. */
    public void removePartial(int start, int count) {
        removeRange(start, start + count);
    }

    /** A new list of the elements from index from (inclusive) to to (exclusive). */
    @Override
    public MyArrayList<E> subList(int from, int to) {
        MyArrayList<E> result = new MyArrayList<E>();
        result.addAll(super.subList(from, to));
        return result;
    }

    /** A new list of op applied to each element, in order. */
    public <R> MyArrayList<R> map(Op<R, ? super E> op) {
        MyArrayList<R> result = new MyArrayList<R>();
        result.ensureCapacity(size());
        for (E e : this) {
            result.add(op.Do(e));
        }
        return result;
    }

    /** A new list without the null elements. */
    public MyArrayList<E> grepNotNull() {
        MyArrayList<E> result = new MyArrayList<E>();
        for (E e : this) {
            if (e != null) result.add(e);
        }
        return result;
    }

    public String join(String sep) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<E> it = iterator(); it.hasNext(); ) {
            sb.append(it.next());
            if (it.hasNext()) sb.append(sep);
        }
        return sb.toString();
    }

    /** The elements as floats; they must be Numbers. */
    public float[] toFloatArray() {
        float[] result = new float[size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Number) get(i)).floatValue();
        }
        return result;
    }

    /** The elements as ints; they must be Numbers. */
    public int[] toIntArray() {
        int[] result = new int[size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Number) get(i)).intValue();
        }
        return result;
    }
}
