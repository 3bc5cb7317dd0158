package com.selrato.common.math;

/**
 * A mutable 2D vector with public x, y.
 */
public class Vector2D {
    public float x;
    public float y;

    public Vector2D() {
    }

    public Vector2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector2D(Vector2D v) {
        this(v.x, v.y);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Vector2D set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    /** Adds v to this vector and returns this. */
    public Vector2D add(Vector2D v) {
        x += v.x;
        y += v.y;
        return this;
    }

    public float getLength() {
        return (float) Math.hypot(x, y);
    }

    /** A new vector a - b. */
    public static Vector2D subtract(Vector2D a, Vector2D b) {
        return new Vector2D(a.x - b.x, a.y - b.y);
    }

    /**
     * The angle in radians turning a onto b, in (-PI, PI]. With y pointing down (screen
     * coordinates) a positive angle is clockwise: from (1, 0) to (0, 1) gives PI / 2.
     */
    public static float getSignedAngleBetween(Vector2D a, Vector2D b) {
        return (float) Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
