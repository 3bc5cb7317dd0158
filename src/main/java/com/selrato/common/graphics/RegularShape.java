package com.selrato.common.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Regular shapes fitted into a rectangle: outlines as key points, drawing and masks.
 */
public class RegularShape {
    private static final int CURVE_POINTS = 72;

    public enum ShapeType {
        None, Rectangle, Oval, Triangle, Star, Heart, Pentagram
    }

    private RegularShape() {
    }

    /**
     * The outline of the shape in rect as x,y pairs, in drawing order: the 4 corners of a
     * rectangle, the 3 corners of a triangle (apex at top center), the 10 points of a star
     * (outer and inner alternating, first at top), the 5 points of a pentagram in the order they
     * are joined, and points along ovals and hearts. None gives an empty array.
     */
    public static float[] getKeyPoints(ShapeType type, RectF rect) {
        return getKeyPoints(type, rect, CURVE_POINTS);
    }

    /** As above with curvePoints points along ovals and hearts. */
    public static float[] getKeyPoints(ShapeType type, RectF rect, int curvePoints) {
        float cx = rect.centerX(), cy = rect.centerY();
        float rx = rect.width() / 2f, ry = rect.height() / 2f;
        switch (type) {
            case Rectangle:
                return new float[] {rect.left, rect.top, rect.right, rect.top,
                        rect.right, rect.bottom, rect.left, rect.bottom};
            case Triangle:
                return new float[] {cx, rect.top, rect.right, rect.bottom, rect.left, rect.bottom};
            case Oval: {
                float[] pts = new float[curvePoints * 2];
                for (int i = 0; i < curvePoints; i++) {
                    double a = 2 * Math.PI * i / curvePoints;
                    pts[i * 2] = cx + rx * (float) Math.cos(a);
                    pts[i * 2 + 1] = cy + ry * (float) Math.sin(a);
                }
                return pts;
            }
            case Star: {
                // The inner radius is 0.382 of the outer one, as in a regular pentagram.
                float[] pts = new float[20];
                for (int i = 0; i < 10; i++) {
                    double a = -Math.PI / 2 + Math.PI * i / 5;
                    float r = (i % 2 == 0) ? 1f : 0.382f;
                    pts[i * 2] = cx + rx * r * (float) Math.cos(a);
                    pts[i * 2 + 1] = cy + ry * r * (float) Math.sin(a);
                }
                return pts;
            }
            case Pentagram: {
                float[] pts = new float[10];
                for (int i = 0; i < 5; i++) {
                    double a = -Math.PI / 2 + 2 * Math.PI * ((i * 2) % 5) / 5;
                    pts[i * 2] = cx + rx * (float) Math.cos(a);
                    pts[i * 2 + 1] = cy + ry * (float) Math.sin(a);
                }
                return pts;
            }
            case Heart: {
                // The classic heart curve x = 16 sin^3 t, y = 13 cos t - 5 cos 2t - 2 cos 3t - cos 4t,
                // scaled from its extent (x -16..16, y -17..12) onto rect.
                float[] pts = new float[curvePoints * 2];
                for (int i = 0; i < curvePoints; i++) {
                    double t = 2 * Math.PI * i / curvePoints;
                    double s = Math.sin(t);
                    double hx = 16 * s * s * s;
                    double hy = 13 * Math.cos(t) - 5 * Math.cos(2 * t) - 2 * Math.cos(3 * t)
                            - Math.cos(4 * t);
                    pts[i * 2] = rect.left + (float) ((hx + 16) / 32) * rect.width();
                    pts[i * 2 + 1] = rect.top + (float) ((12 - hy) / 29) * rect.height();
                }
                return pts;
            }
            default:
                return new float[0];
        }
    }

    /** Draws the shape fitted into bounds with paint (its style decides fill or stroke). */
    public static void draw(Canvas canvas, ShapeType type, RectF bounds, Paint paint) {
        switch (type) {
            case None:
                break;
            case Rectangle:
                canvas.drawRect(bounds, paint);
                break;
            case Oval:
                canvas.drawOval(bounds, paint);
                break;
            default:
                canvas.drawPath(getPath(type, bounds), paint);
                break;
        }
    }

    /** A width x height ARGB mask, opaque white inside the shape and transparent elsewhere. */
    public static Bitmap getMaskImage(ShapeType type, int width, int height) {
        Bitmap mask = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height),
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        if (type == ShapeType.None) {
            mask.eraseColor(0xffffffff);
        } else {
            draw(new Canvas(mask), type, new RectF(0, 0, width, height), paint);
        }
        return mask;
    }

    private static Path getPath(ShapeType type, RectF bounds) {
        float[] pts = getKeyPoints(type, bounds);
        Path path = new Path();
        if (type == ShapeType.Pentagram) {
            // The crossing lines are filled as one shape, like the star.
            path.setFillType(Path.FillType.WINDING);
        }
        for (int i = 0; i + 1 < pts.length; i += 2) {
            if (i == 0) {
                path.moveTo(pts[i], pts[i + 1]);
            } else {
                path.lineTo(pts[i], pts[i + 1]);
            }
        }
        path.close();
        return path;
    }
}
