package com.selrato.common.graphics;

import android.graphics.RectF;

import com.selrato.common.data.MyArrayList;

/**
 * Clips line strips to a rectangle (Liang-Barsky on each segment).
 */
public class LineClipper {
    private final RectF mRect = new RectF();

    public LineClipper(RectF rect) {
        setRect(rect);
    }

    public void setRect(RectF rect) {
        mRect.set(rect);
    }

    /**
     * Clips the strip of x,y pairs and returns the points of its parts inside the rectangle, in
     * order, as x,y pairs; a segment crossing the edge ends at the crossing. Points equal to the
     * one before are not repeated.
     */
    public MyArrayList<Float> clipStrip(float[] strip) {
        MyArrayList<Float> result = new MyArrayList<Float>();
        if (strip == null) return result;
        if (strip.length == 2) {
            if (mRect.contains(strip[0], strip[1])) {
                append(result, strip[0], strip[1]);
            }
            return result;
        }
        float[] seg = new float[4];
        for (int i = 0; i + 3 < strip.length; i += 2) {
            if (clipSegment(strip[i], strip[i + 1], strip[i + 2], strip[i + 3], seg)) {
                append(result, seg[0], seg[1]);
                append(result, seg[2], seg[3]);
            }
        }
        return result;
    }

    private static void append(MyArrayList<Float> list, float x, float y) {
        int n = list.size();
        if (n >= 2 && list.get(n - 2) == x && list.get(n - 1) == y) return;
        list.add(x);
        list.add(y);
    }

    // Writes the part of (x0,y0)-(x1,y1) inside the rectangle to out; false when none is.
    private boolean clipSegment(float x0, float y0, float x1, float y1, float[] out) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float[] p = {-dx, dx, -dy, dy};
        float[] q = {x0 - mRect.left, mRect.right - x0, y0 - mRect.top, mRect.bottom - y0};
        float t0 = 0f, t1 = 1f;
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) return false;
            } else {
                float t = q[i] / p[i];
                if (p[i] < 0) {
                    if (t > t1) return false;
                    if (t > t0) t0 = t;
                } else {
                    if (t < t0) return false;
                    if (t < t1) t1 = t;
                }
            }
        }
        out[0] = x0 + t0 * dx;
        out[1] = y0 + t0 * dy;
        out[2] = x0 + t1 * dx;
        out[3] = y0 + t1 * dy;
        return true;
    }
}
