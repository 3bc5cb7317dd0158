/*
 * Keeps control points in a list sorted by x. movePoint edits or adds a point, then sorts.
 * getValue finds the segment around x and evaluates a cubic Hermite curve there, using tangents
 * from neighbouring points. The handle drawable, its size and the curve width are static drawing
 * settings shared by all splines.
 */
package com.selrato.tenmate.fusionpictures.editor.ui;

import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A curve on the unit square through control points sorted by x, interpolated with a cubic
 * Hermite spline (Catmull-Rom tangents). It starts as the identity, (0,0) to (1,1).
 */
public class Spline {
    private static Drawable sCurveHandle;
    private static int sCurveHandleSize;
    private static int sCurveWidth = 3;

    private final ArrayList<PointF> mPoints = new ArrayList<PointF>();

    public Spline() {
        reset();
    }

    /**
     * Points are copied one by one, so editing the copy leaves the source unchanged.
     */
    public Spline(Spline src) {
        for (PointF p : src.mPoints) {
            mPoints.add(new PointF(p.x, p.y));
        }
    }

    public static void setCurveHandle(Drawable handle, int size) {
        sCurveHandle = handle;
        sCurveHandleSize = size;
    }

    public static Drawable getCurveHandle() {
        return sCurveHandle;
    }

    public static int getCurveHandleSize() {
        return sCurveHandleSize;
    }

    public static void setCurveWidth(int width) {
        sCurveWidth = width;
    }

    public static int getCurveWidth() {
        return sCurveWidth;
    }

    public void reset() {
        mPoints.clear();
        mPoints.add(new PointF(0, 0));
        mPoints.add(new PointF(1, 1));
    }

    public boolean isIdentity() {
        for (PointF p : mPoints) {
            // Only control points are tested. Each must lie on the diagonal within 1e-4.
            if (Math.abs(p.x - p.y) > 1e-4f) {
                return false;
            }
        }
        return true;
    }

    public boolean sameAs(Spline other) {
        if (other == null || other.mPoints.size() != mPoints.size()) {
            return false;
        }
        for (int i = 0; i < mPoints.size(); i++) {
            // Points are compared in order by exact float equality.
            if (!mPoints.get(i).equals(other.mPoints.get(i).x, other.mPoints.get(i).y)) {
                return false;
            }
        }
        return true;
    }

    public int getNbPoints() {
        return mPoints.size();
    }

    public PointF getPoint(int index) {
        return mPoints.get(index);
    }

    /**
     * Moves the control point nearest to x (within 0.1) to (x, y), or adds one there. Values are
     * kept inside the unit square.
     */
    public void movePoint(float x, float y) {
        // Out-of-range input is clamped first. For example, (1.3, -0.2) becomes (1, 0) and moves
        // the end point at x 1.
        x = Math.max(0, Math.min(1, x));
        y = Math.max(0, Math.min(1, y));
        PointF nearest = null;
        for (PointF p : mPoints) {
            // Takes the closest point whose x is within 0.1. With points at x 0, 0.45 and 1, x 0.5
            // picks 0.45, while x 0.3 adds a new point.
            if (Math.abs(p.x - x) < 0.1f && (nearest == null || Math.abs(p.x - x) < Math.abs(nearest.x - x))) {
                nearest = p;
            }
        }
        if (nearest == null) {
            mPoints.add(new PointF(x, y));
        } else {
            // The end points keep their x so the curve covers the whole range.
            if (nearest != mPoints.get(0) && nearest != mPoints.get(mPoints.size() - 1)) {
                nearest.x = x;
            }
            nearest.y = y;
        }
        // Sorting restores x order after a move or add, which the segment search in getValue
        // relies on.
        Collections.sort(mPoints, new Comparator<PointF>() {
            @Override
            public int compare(PointF a, PointF b) {
                return Float.compare(a.x, b.x);
            }
        });
    }

    /** The curve at x (0..1), clamped to 0..1. */
    public float getValue(float x) {
        // Beyond the first or last x, the curve is flat at that point's y.
        int n = mPoints.size();
        if (x <= mPoints.get(0).x) {
            return clamp(mPoints.get(0).y);
        }
        if (x >= mPoints.get(n - 1).x) {
            return clamp(mPoints.get(n - 1).y);
        }
        int i = 0;
        // Stops at the first segment whose right end is at or beyond x. i never passes n-2, so i+1
        // stays valid.
        while (i < n - 2 && x > mPoints.get(i + 1).x) {
            i++;
        }
        PointF p1 = mPoints.get(i);
        PointF p2 = mPoints.get(i + 1);
        float dx = p2.x - p1.x;
        // Points sharing an x give a zero-width segment, and p2's y is taken to avoid dividing by
        // zero.
        if (dx <= 0) {
            return clamp(p2.y);
        }
        float t = (x - p1.x) / dx;
        // Tangents are slopes per unit x, so they are scaled by the segment width to become
        // Hermite terms in t.
        float m1 = tangent(i) * dx;
        float m2 = tangent(i + 1) * dx;
        float t2 = t * t, t3 = t2 * t;
        // Hermite basis. For the identity at x 0.5, both tangents are 1: 0 + 0.125 + 0.5 - 0.125 =
        // 0.5.
        float y = (2 * t3 - 3 * t2 + 1) * p1.y + (t3 - 2 * t2 + t) * m1
                + (-2 * t3 + 3 * t2) * p2.y + (t3 - t2) * m2;
        return clamp(y);
    }

    private float tangent(int i) {
        // Uses the central difference between the neighbours. At the ends the point itself stands
        // in for the missing neighbour, giving a one-sided slope.
        PointF a = mPoints.get(Math.max(0, i - 1));
        PointF b = mPoints.get(Math.min(mPoints.size() - 1, i + 1));
        return (b.x == a.x) ? 0 : (b.y - a.y) / (b.x - a.x);
    }

    private static float clamp(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }
}
