/*
 * Has no equals or hashCode, so two tuples compare by identity; toString prints the three values
 * in parentheses.
 */
package com.selrato.common.data;

/**
 * Three values in public fields.
 */
public class Tuple<A, B, C> {
    public A first;
    public B second;
    public C third;

    public Tuple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
