/*
 * Flattens a cubic Bezier curve into a polyline by splitting it recursively at t=0.5 until each
 * piece passes a flatness test. The test uses one static threshold, so the constructor and
 * setThreshold change it for every caller. makeBezierCurve collects all points up front, and
 * tessellate copies them into a flat x,y float array.
 */
package com.selrato.glview.drawer;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptive subdivision of cubic Bezier curves into line points.
 */
public class BezierCurveBuilder {
	/**
	 * Defaults to 0. At 0 the first test in subdivide always passes, so a curve yields only its
	 * start, its midpoint and its end.
	 */
	private static float threshold;

	public BezierCurveBuilder(float threshold){
		BezierCurveBuilder.threshold = threshold;
	}
	public static void setThreshold(float threshold){
		BezierCurveBuilder.threshold = threshold;
	}
	
	public static interface BezierCurve {
		public float[] tessellate();
	}

	public static BezierCurve makeBezierCurve(float x0, float y0, float x1,
			float y1, float x2, float y2, float x3, float y3) {
		final List<Float> points = new ArrayList<Float>();
		points.add(x0);
		points.add(y0);
		subdivide(points, x0, y0, x1, y1, x2, y2, x3, y3);
		points.add(x3);
		points.add(y3);
		return new BezierCurve() {
			@Override
			public final float[] tessellate() {
				float[] floatArray = new float[points.size()];
				int i = 0;

				for (Float f : points) {
					floatArray[i++] = f;
				}
				return floatArray;
			}
		};
	}

	/**
	 * The midpoint chain is de Casteljau at t=0.5. The point (x0123, y0123) lies on the curve, the
	 * left half uses (x0, x01, x012, x0123) and the right half uses (x0123, x123, x23, x3).
	 */
	private static void subdivide(List<Float> points, float x0, float y0,
			float x1, float y1, float x2, float y2, float x3, float y3) {
		// Calculate all the mid-points of the line segments
		// ----------------------
		float x01 = (x0 + x1) * 0.5f;
		float y01 = (y0 + y1) * 0.5f;
		float x12 = (x1 + x2) * 0.5f;
		float y12 = (y1 + y2) * 0.5f;
		float x23 = (x2 + x3) * 0.5f;
		float y23 = (y2 + y3) * 0.5f;

		float x012 = (x01 + x12) * 0.5f;
		float y012 = (y01 + y12) * 0.5f;
		float x123 = (x12 + x23) * 0.5f;
		float y123 = (y12 + y23) * 0.5f;

		float x0123 = (x012 + x123) * 0.5f;
		float y0123 = (y012 + y123) * 0.5f;

		// Try to approximate the full cube segment by a single line
		// ----------------------
		float dx = x3 - x0;
		float dy = y3 - y0;

		// Each cross product equals a control point's distance from the chord multiplied by the
		// chord length.
		float d1 = Math.abs(((x1 - x0) * dy - (y1 - y0) * dx));
		float d2 = Math.abs(((x2 - x3) * dy - (y2 - y3) * dx));

		boolean small_segment = false;
		// A piece counts as flat if its squared chord times the threshold is at most 0.01, or if
		// the squared summed offsets fall below the squared chord times the threshold.
		if ((dx * dx + dy * dy) * threshold <= 0.01f
				|| (d1 + d2) * (d1 + d2) < (dx * dx + dy * dy) * threshold) {
			small_segment = true;
		}
		if (!small_segment) {
			subdivide(points, x0, y0, x01, y01, x012, y012, x0123, y0123);
		}
		// Points are appended in order: left-half points, then this midpoint, then right-half
		// points. Piece endpoints are never added here; makeBezierCurve adds the curve's two ends.
		points.add(x0123);
		points.add(y0123);
		if (small_segment) {
			return;
		}
		subdivide(points, x0123, y0123, x123, y123, x23, y23, x3, y3);
	}
}
