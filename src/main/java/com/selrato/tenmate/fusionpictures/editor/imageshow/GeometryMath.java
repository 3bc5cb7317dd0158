package com.selrato.tenmate.fusionpictures.editor.imageshow;

/**
 * Small vector and fitting helpers for the geometry tools.
 */
public class GeometryMath {

    /** Unit vector of v (v itself when its length is 0). */
    public static float[] normalize(float[] v) {
        float length = (float) Math.hypot(v[0], v[1]);
        if (length == 0) {
            return new float[] { v[0], v[1] };
        }
        return new float[] { v[0] / length, v[1] / length };
    }

    /** Length of the projection of v onto the direction of onto. */
    public static float scalarProjection(float[] v, float[] onto) {
        float length = (float) Math.hypot(onto[0], onto[1]);
        if (length == 0) {
            return 0;
        }
        return (v[0] * onto[0] + v[1] * onto[1]) / length;
    }

    /** Largest scale at which a w by h rectangle fits in targetW by targetH. */
    public static float scale(float w, float h, float targetW, float targetH) {
        if (w <= 0 || h <= 0) {
            return 1;
        }
        return Math.min(targetW / w, targetH / h);
    }
}
