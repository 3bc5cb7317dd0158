package com.selrato.common.util;

import android.graphics.Path;
import android.graphics.PathMeasure;

import java.util.ArrayList;

/**
 * Path flattening for GL vertex buffers and a render-thread check.
 */
public class GraphicsUtil {
    private static final String TAG = "GraphicsUtil";

    private GraphicsUtil() {
    }

    /** Throws when called on a GL render thread ("GLThread ..."), where blocking work must not run. */
    public static void assertNotInRenderThread() {
        if (Thread.currentThread().getName().startsWith("GLThread")) {
            throw new AssertionError("should not be called in the render thread");
        }
    }

    /**
     * Flattens the path into x,y pairs, with lines no further than tolerance pixels from the
     * curves. For a closed path the repeated end point is dropped, as GL_LINE_LOOP joins it.
     */
    public static float[] pathToArrayFloat(Path path, float tolerance, boolean closed) {
        float[] xy = flatten(path, tolerance, closed);
        int n = xy.length;
        if (closed && n >= 4 && xy[0] == xy[n - 2] && xy[1] == xy[n - 1]) {
            float[] trimmed = new float[n - 2];
            System.arraycopy(xy, 0, trimmed, 0, n - 2);
            xy = trimmed;
        }
        return xy;
    }

    /** As pathToArrayFloat, in 16.16 fixed point (GL_FIXED): 1.5 becomes 98304. */
    public static int[] pathToArrayInt(Path path, float tolerance, boolean closed) {
        float[] xy = pathToArrayFloat(path, tolerance, closed);
        int[] result = new int[xy.length];
        for (int i = 0; i < xy.length; i++) {
            result[i] = Math.round(xy[i] * 65536f);
        }
        return result;
    }

    /** As pathToArrayFloat, rounded to whole pixels (GL_SHORT). */
    public static short[] pathToArrayShort(Path path, float tolerance, boolean closed) {
        float[] xy = pathToArrayFloat(path, tolerance, closed);
        short[] result = new short[xy.length];
        for (int i = 0; i < xy.length; i++) {
            result[i] = (short) Math.round(xy[i]);
        }
        return result;
    }

    private static float[] flatten(Path path, float tolerance, boolean closed) {
        if (path == null || path.isEmpty()) {
            return new float[0];
        }
        try {
            // approximate gives (fraction, x, y) triples; only x, y are kept.
            float[] approx = path.approximate(tolerance);
            float[] xy = new float[approx.length / 3 * 2];
            for (int i = 0, j = 0; i + 2 < approx.length; i += 3) {
                xy[j++] = approx[i + 1];
                xy[j++] = approx[i + 2];
            }
            if (xy.length > 0) {
                return xy;
            }
        } catch (Throwable t) {
            LogUtil.w(TAG, "approximate not available, sampling the path instead", t);
        }
        return sample(path, tolerance, closed);
    }

    // Walks every contour with PathMeasure, one point per step of a few tolerances.
    private static float[] sample(Path path, float tolerance, boolean closed) {
        ArrayList<Float> points = new ArrayList<Float>();
        PathMeasure measure = new PathMeasure(path, closed);
        float step = Math.max(1f, tolerance * 4f);
        float[] pos = new float[2];
        do {
            float length = measure.getLength();
            for (float d = 0; d < length; d += step) {
                if (measure.getPosTan(d, pos, null)) {
                    points.add(pos[0]);
                    points.add(pos[1]);
                }
            }
            if (length > 0 && measure.getPosTan(length, pos, null)) {
                points.add(pos[0]);
                points.add(pos[1]);
            }
        } while (measure.nextContour());
        float[] result = new float[points.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = points.get(i);
        }
        return result;
    }
}
