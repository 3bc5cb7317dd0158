/*
 * Holds the four mutable control points of one cubic curve. getPoints copies them out in x,y
 * order, and tessellate passes them to BezierCurveBuilder, so its output depends on that builder's
 * static threshold. findNearestPoint picks a handle by squared distance, and makePointManipulator
 * returns an object that moves that point in place.
 */
package com.selrato.glview.drawer;

public class BezierCurveModel {
	public static interface PointManipulator {
		public void move(float dx, float dy);
	}

	final class Point2 {
		float x;
		float y;

		public Point2(float x, float y) {
			this.x = x;
			this.y = y;
		}

	}

	public final static int P0 = 0;
	public final static int P1 = 1;
	public final static int P2 = 2;
	public final static int P3 = 3;

	private Point2[] controlPoints;

	/**
	 * Reads coord[0..7] as four x,y pairs; any entries after these are ignored.
	 */
	public BezierCurveModel(float[] coord) {
		controlPoints = new Point2[] { new Point2(coord[0], coord[1]),
				new Point2(coord[2], coord[3]),
				new Point2(coord[4], coord[5]),
				new Point2(coord[6], coord[7]) };
	}

	public float[] getPoints() {
		return new float[] { controlPoints[P0].x, controlPoints[P0].y,
				controlPoints[P1].x, controlPoints[P1].y,
				controlPoints[P2].x, controlPoints[P2].y,
				controlPoints[P3].x, controlPoints[P3].y, };
	}

	public float[] tessellate() {
		BezierCurveBuilder.BezierCurve curve = BezierCurveBuilder.makeBezierCurve(controlPoints[P0].x, controlPoints[P0].y,
				controlPoints[P1].x, controlPoints[P1].y, controlPoints[P2].x,
				controlPoints[P2].y, controlPoints[P3].x, controlPoints[P3].y);
		return curve.tessellate();
	}

	public int findNearestPoint(float x, float y) {
		float minDis = Float.MAX_VALUE;
		int nearest = P0;
		// Squared distance gives the same order as true distance without a square root. The strict
		// < means a tie goes to the lower index.
		for (int i = 0; i < controlPoints.length; i++) {
			Point2 p = controlPoints[i];
			float dis = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
			if (dis < minDis) {
				minDis = dis;
				nearest = i;
			}
		}
		return nearest;
	}

	public PointManipulator makePointManipulator(int point) {
		// The manipulator keeps the Point2 object itself, so each move changes this model and
		// shows up in later getPoints and tessellate calls.
		final Point2 p = this.controlPoints[point];
		return new PointManipulator() {
			@Override
			public final void move(float dx, float dy) {
				p.x += dx;
				p.y += dy;
			}
		};
	}
}
