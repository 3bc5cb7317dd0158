/*
 * Tessellates a cubic Bezier curve from four control points into a flat x,y list and checks where
 * it starts, where it ends and how high it peaks. It then moves the last control point through a
 * manipulator and checks that the new tessellation and the stored points both follow the move.
 */
package com.selrato.glview.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BezierCurveModelTest {
    @Test
    public void tessellationRunsFromStartToEndAndFollowsMovedPoints() {
        // The threshold is set statically before the model is built, so it also holds for every
        // later builder in the same run.
        BezierCurveBuilder.setThreshold(0.5f);
        BezierCurveModel model = new BezierCurveModel(new float[] {0, 0, 0, 100, 100, 100, 100, 0});
        float[] line = model.tessellate();
        assertTrue(line.length > 6);
        assertEquals(0f, line[0], 0f);
        assertEquals(100f, line[line.length - 2], 0f);
        assertEquals(0f, line[line.length - 1], 0f);
        float top = 0;
        for (int i = 1; i < line.length; i += 2) {
            top = Math.max(top, line[i]);
        }
        // The control y values are 0, 100, 100, 0, so the cubic peaks at t = 0.5 with (0 + 3·100 +
        // 3·100 + 0) / 8 = 75.
        assertEquals(75f, top, 1f);

        // (90, 10) is closest to P3, which sits at (100, 0).
        assertEquals(BezierCurveModel.P3, model.findNearestPoint(90, 10));
        model.makePointManipulator(BezierCurveModel.P3).move(0, 50);
        float[] moved = model.tessellate();
        assertEquals(50f, moved[moved.length - 1], 0f);
        // Index 7 is P3's y in the x,y array, so the move is stored in the model as well as drawn
        // in the curve.
        assertEquals(50f, model.getPoints()[7], 0f);
    }
}
