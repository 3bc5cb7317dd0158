/*
 * Exercises the buffered vertex classes, ClippableVertex, CurvePathTouchVertex and
 * HighlightRectangle against a GL11 proxy. The proxy forwards every call to StubGL and adds the
 * vertex count of each glDrawArrays call to mDrawn. The buffer test checks how many buffers exist
 * after the appends and how many vertices a draw from offset 1 issues. The other tests check a
 * curve's last point and how touches are handled.
 */
package com.selrato.glview.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.MotionEvent;

import com.selrato.glview.gl.GLPaint;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.gl.StubGL;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * A one-element array, so the proxy lambda can update the count.
     */
    private final int[] mDrawn = new int[1];
    // the stand-in GL, adding up the vertices it is asked to draw
    private final GL11 mGL = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
            new Class<?>[]{GL11.class}, (p, m, a) -> {
                // a[2] is the count argument of glDrawArrays(mode, first, count).
                if (m.getName().equals("glDrawArrays")) mDrawn[0] += (Integer) a[2];
                return m.invoke(StubGL.create(), a);
            });

    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** Each buffer refills after a delete, keeps appends in order past an overflow, draws from an offset. */
    @Test
    public void buffersAppendInOrderAndDrawWhatTheyHold() {
        BufferedFloatVertex f = new BufferedFloatVertex(mGL, GL11.GL_LINE_STRIP, new float[4], null);
        // The initial buffer is deleted first, so the appends that follow must begin a fresh one.
        f.deleteBuffer(mGL);
        f.addVertexBuffer(mGL, new float[6]);
        f.addVertexBuffer(mGL, new float[BufferedFloatVertex.MAX_BUFFER_SIZE - 6]);
        f.addVertexBuffer(mGL, new float[2]);
        assertEquals(3, f.count());
        f.drawArray(mGL, 1);
        // Vertices take two values each, so the expected count simplifies to MAX_BUFFER_SIZE / 2.
        assertEquals(2 + BufferedFloatVertex.MAX_BUFFER_SIZE / 2 - 2, mDrawn[0]);

        BufferedShortVertex s = new BufferedShortVertex(mGL, GL11.GL_LINE_STRIP, new short[4], null);
        s.deleteBuffer(mGL);
        s.addVertexBuffer(mGL, new short[6]);
        s.addVertexBuffer(mGL, new short[BufferedShortVertex.MAX_BUFFER_SIZE]);
        s.addVertexBuffer(mGL, new short[2]);
        assertEquals(3, s.count());
        // mDrawn keeps adding up across draws, so it is reset before each one.
        mDrawn[0] = 0;
        s.drawArray(mGL, 1);
        assertEquals(2 + BufferedShortVertex.MAX_BUFFER_SIZE / 2 + 1, mDrawn[0]);

        // The int variant is not deleted first, so its initial six ints stay in the first buffer.
        BufferedVertex v = new BufferedVertex(mGL, GL11.GL_LINE_STRIP, new int[6], null);
        v.addVertexBuffer(mGL, new int[BufferedVertex.MAX_BUFFER_SIZE]);
        v.addVertexBuffer(mGL, new int[2]);
        assertEquals(3, v.count());
        mDrawn[0] = 0;
        v.drawArray(mGL, 1);
        assertEquals(2 + BufferedVertex.MAX_BUFFER_SIZE / 2 + 1, mDrawn[0]);
    }

    @Test
    public void curveKeepsTheSharedEndPointOfSixPoints() {
        ClippableVertex c = new ClippableVertex(mGL, new RectF());
        for (int i = 0; i < 7; i++) {
            // The update runs after six points have been added and before the seventh; x goes 0 to
            // 60 while y alternates between 0 and 10.
            if (i == 6) c.updateIfNecessary(mGL);
            c.addPoint(i * 10, i % 2 * 10);
        }
        c.updateIfNecessary(mGL);
        // The points are x,y pairs, so size - 2 is the x of the last point added, 60 from i = 6.
        assertEquals(60f, c.getPoints().get(c.getPointSize() - 2), 0f);
    }

    @Test
    public void touchesEndWithoutListenerAndMissBesideTheBox() {
        CurvePathTouchVertex t = new CurvePathTouchVertex(mGL, new GLPaint());
        t.onTouch(new GLView(), event(MotionEvent.ACTION_DOWN, 5, 5));
        // With no listener set, the UP that ends the touch reports it as unhandled.
        assertFalse(t.onTouch(new GLView(), event(MotionEvent.ACTION_UP, 5, 5)));

        // the box spans 80..320 of 400 px
        HighlightRectangle h = new HighlightRectangle(RuntimeEnvironment.getApplication(), 400, 400);
        // x = 10 lies left of the box.
        assertFalse(h.onTouch(event(MotionEvent.ACTION_DOWN, 10, 200)));
        // x = 80 lies on the box's left edge and counts as a hit.
        assertTrue(h.onTouch(event(MotionEvent.ACTION_DOWN, 80, 200)));
    }
}
