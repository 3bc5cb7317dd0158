package com.selrato.glview.graphics;

import android.graphics.RectF;

import com.selrato.common.graphics.RegularShape;
import com.selrato.glview.gl.GLCanvas;
import com.selrato.glview.gl.GLPaint;

/**
 * Outlines of the regular shapes on a GL canvas, fitted into the given bounds.
 */
public class GLRegularShape {
    private static final int OVAL_SEGMENTS = 48;

    private GLRegularShape() {
    }

    public static void draw(GLCanvas canvas, RegularShape.ShapeType type, RectF bounds, GLPaint paint) {
        // The pentagram is outlined like the star, without its crossing lines.
        float[] points = RegularShape.getKeyPoints(type == RegularShape.ShapeType.Pentagram
                ? RegularShape.ShapeType.Star : type, bounds, OVAL_SEGMENTS);
        int n = points.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            canvas.drawLine(points[i * 2], points[i * 2 + 1], points[j * 2], points[j * 2 + 1], paint);
        }
    }
}
