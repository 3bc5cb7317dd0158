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
        float[] points = outline(type, bounds);
        if (points == null) return;
        int n = points.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            canvas.drawLine(points[i * 2], points[i * 2 + 1], points[j * 2], points[j * 2 + 1], paint);
        }
    }

    // Closed outline as x, y pairs; null for no shape.
    private static float[] outline(RegularShape.ShapeType type, RectF b) {
        float cx = b.centerX(), cy = b.centerY();
        float rx = b.width() / 2, ry = b.height() / 2;
        switch (type) {
            case Rectangle:
                return new float[]{b.left, b.top, b.right, b.top, b.right, b.bottom, b.left, b.bottom};
            case Triangle:
                return new float[]{cx, b.top, b.right, b.bottom, b.left, b.bottom};
            case Oval: {
                float[] p = new float[OVAL_SEGMENTS * 2];
                for (int i = 0; i < OVAL_SEGMENTS; i++) {
                    double a = 2 * Math.PI * i / OVAL_SEGMENTS;
                    p[i * 2] = cx + rx * (float) Math.cos(a);
                    p[i * 2 + 1] = cy + ry * (float) Math.sin(a);
                }
                return p;
            }
            case Star:
            case Pentagram: {
                // five outer points, starting at the top, with inner points between them
                float[] p = new float[20];
                for (int i = 0; i < 10; i++) {
                    double a = -Math.PI / 2 + Math.PI * i / 5;
                    float r = (i % 2 == 0) ? 1f : 0.382f;
                    p[i * 2] = cx + rx * r * (float) Math.cos(a);
                    p[i * 2 + 1] = cy + ry * r * (float) Math.sin(a);
                }
                return p;
            }
            case Heart: {
                // the classic heart curve, scaled from its -16..16 x -17..12 extent
                float[] p = new float[OVAL_SEGMENTS * 2];
                for (int i = 0; i < OVAL_SEGMENTS; i++) {
                    double t = 2 * Math.PI * i / OVAL_SEGMENTS;
                    double x = 16 * Math.pow(Math.sin(t), 3);
                    double y = 13 * Math.cos(t) - 5 * Math.cos(2 * t) - 2 * Math.cos(3 * t) - Math.cos(4 * t);
                    p[i * 2] = cx + rx * (float) (x / 16);
                    p[i * 2 + 1] = b.top + b.height() * (float) ((12 - y) / 29);
                }
                return p;
            }
            default:
                return null;
        }
    }
}
