/*
 * Both fields are compared null-safely with equals and hashed as first's hash times 31 plus
 * second's, so equal pairs give equal hashes.
 */
package com.selrato.common.data;

/**
 * Two values; the fields are public so Gson can write and read them.
 */
public class Pair<A, B> {
    public A first;
    public B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof ignores type arguments, so pairs with different declared types but equal
        // values are equal.
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> p = (Pair<?, ?>) o;
        return (first == null ? p.first == null : first.equals(p.first))
                && (second == null ? p.second == null : second.equals(p.second));
    }

    @Override
    public int hashCode() {
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
