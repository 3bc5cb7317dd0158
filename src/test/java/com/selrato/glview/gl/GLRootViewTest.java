/*
 * Drives GLRootView as the GL thread and the view system would, using StubGL: surface creation and
 * size, setting a content pane, drawing a frame, dispatching touches, nested locks and swapping
 * panes. Pane logs its layout, background and touch calls, draws a screen nail and a translucent
 * rect, and places its child at 10,10 to 50,50, so touch coordinates can be checked in the child's
 * frame. The second test loads a BitmapTexture through GLCanvasImpl, yields it, reloads it, and
 * then runs save, restore and text drawing.
 */
package com.selrato.glview.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.selrato.glview.texture.BitmapScreenNail;
import com.selrato.glview.texture.BitmapTexture;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLRootViewTest {

    static class Pane extends GLView {
        final ArrayList<String> log = new ArrayList<String>();
        final GLView child = new GLView() {
            @Override
            protected boolean onTouch(MotionEvent event) {
                // Logs the masked action and the x the child sees, which is in its own
                // coordinates.
                log.add("child " + event.getActionMasked() + " " + (int) event.getX());
                return true;
            }
        };
        /**
         * Drawing this 30x20 nail in renderBackground is what loads its texture on the first
         * frame.
         */
        BitmapScreenNail nail = new BitmapScreenNail(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));

        Pane() {
            addComponent(child);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            log.add("layout " + (r - l) + "x" + (b - t));
            // The child occupies 10..50 on both axes of the pane.
            child.layout(10, 10, 50, 50);
        }

        @Override
        protected void renderBackground(GLCanvas canvas) {
            log.add("background");
            nail.draw(canvas, 0, 0, nail.getWidth(), nail.getHeight());
            canvas.fillRect(0, 0, 5, 5, 0x80FF0000);
        }

        @Override
        protected boolean onTouch(MotionEvent event) {
            log.add("pane " + event.getActionMasked());
            return true;
        }
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void laysOutRendersAndDispatchesTouches() {
        GLRootView root = new GLRootView(RuntimeEnvironment.getApplication(), null);
        GL11 gl = StubGL.create();
        root.onSurfaceCreated(gl, null);
        // The surface size is given before setContentPane, so the pane is laid out at 200x100.
        root.onSurfaceChanged(gl, 200, 100);
        Pane pane = new Pane();
        root.setContentPane(pane);
        assertTrue(pane.hasRoot());
        assertTrue(pane.child.hasRoot());
        assertEquals(200, pane.getWidth());
        assertEquals(100, pane.getHeight());
        root.onDrawFrame(gl);
        assertTrue(pane.log.contains("background"));
        assertTrue(pane.nail.getBitmapTexture().isLoaded());

        pane.log.clear();
        assertTrue(root.onTouchEvent(event(MotionEvent.ACTION_DOWN, 20, 20)));
        assertTrue(root.onTouchEvent(event(MotionEvent.ACTION_UP, 30, 20)));
        // The DOWN at root x = 20 hits the child, which sees x = 10 after its offset of 10; the UP
        // at 30 goes to the same child and arrives as 20.
        assertEquals("child 0 10", pane.log.get(0));
        assertEquals("child 1 20", pane.log.get(1));
        // (150, 80) is outside the child's 10..50 box, so the pane handles it.
        assertTrue(root.onTouchEvent(event(MotionEvent.ACTION_DOWN, 150, 80)));
        assertEquals("pane 0", pane.log.get(2));

        // locks nest and rendering still works while held
        root.lockRenderThread();
        pane.lockRendering();
        root.requestLayoutContentPane();
        root.requestRender();
        root.onDrawFrame(gl);
        pane.unlockRendering();
        root.unlockRenderThread();

        Pane other = new Pane();
        root.setContentPane(other);
        // Setting a new content pane detaches the old one from the root.
        assertFalse(pane.hasRoot());
        assertSame(other, root.getContentPane());
        pane.removeComponent(pane.child);
        assertFalse(pane.child.hasParent());
    }

    @Test
    public void textureReloadsAfterYield() {
        GL11 gl = StubGL.create();
        GLCanvasImpl canvas = new GLCanvasImpl(gl);
        canvas.setSize(64, 64);
        BitmapTexture texture = new BitmapTexture(Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888));
        canvas.drawTexture(texture, 0, 0, 5, 3);
        int id = texture.getId();
        assertTrue(texture.isLoaded());
        // The 5-pixel-wide bitmap gets an 8-wide texture, the next power of two.
        assertEquals(8, texture.getTextureWidth());
        texture.yield();
        assertFalse(texture.isLoaded());
        texture.updateContent(canvas);
        // After yield, updateContent uploads the bitmap again under a new id.
        assertTrue(texture.getId() != id);
        canvas.save();
        canvas.translate(3, 4);
        canvas.restore();
        canvas.restore();
        canvas.drawText("abc", 1, 10, new android.graphics.Paint());
        canvas.deleteRecycledResources();
    }
}
