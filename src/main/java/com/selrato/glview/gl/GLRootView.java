/*
 * A GLSurfaceView that is its own renderer and the GLRoot of a GLView tree. onSurfaceCreated and
 * onSurfaceChanged build the canvas and record the surface size. onDrawFrame lays out the content
 * pane when asked or when the orientation compensation changes, draws the pane rotated by that
 * compensation, and requests another frame while animations run. Touch events are rotated back
 * into content coordinates and dispatched under the same lock as drawing. mInDownState records
 * whether the pane accepted the current gesture's down, so its later events get through and a pane
 * swap can cancel it first. Frames are drawn only when requested, because the render mode is
 * RENDERMODE_WHEN_DIRTY.
 */
package com.selrato.glview.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selrato.common.ui.OrientationManager;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.anim.Animation;

import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * GLSurfaceView that is the GLRoot of the app: it lays out the content pane to the surface size,
 * renders it in onDrawFrame and passes touch events to it. Frames are drawn on whatever thread
 * calls the Renderer methods (the GL thread on a device); every change of the view tree and every
 * frame happen under one re-entrant render lock.
 */
public class GLRootView extends GLSurfaceView implements GLSurfaceView.Renderer, GLRoot {
    private static final String TAG = "GLRootView";

    /** The render lock, shared with GLView.lockRendering(). */
    static final ReentrantLock RENDER_LOCK = new ReentrantLock();

    private GL11 mGL;
    private GLCanvas mCanvas;
    private GLView mContentView;
    private OrientationManager mOrientationSource;
    /**
     * The rotation in degrees applied to the content; onTouchEvent maps touches only for 90, 180
     * and 270.
     */
    private int mCompensation;
    /**
     * Stays -1 until onSurfaceChanged, and getPaneWidth/Height use the view size until then.
     */
    private int mSurfaceWidth = -1;
    private int mSurfaceHeight = -1;
    /**
     * Starts true, so the first drawn frame lays out the pane.
     */
    private boolean mLayoutRequested = true;
    private boolean mFreeze;
    private boolean mInDownState;
    /**
     * Volatile because isRenderRequested reads it without taking the lock.
     */
    private volatile boolean mRenderRequested;

    public GLRootView(Context context) {
        this(context, null);
    }

    public GLRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // RGBA with a stencil buffer: the views use the stencil for masks.
        setEGLConfigChooser(8, 8, 8, 8, 0, 8);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void lockRenderThread() {
        RENDER_LOCK.lock();
    }

    @Override
    public void unlockRenderThread() {
        RENDER_LOCK.unlock();
    }

    @Override
    public GL11 getGLInstance() {
        return mGL;
    }

    @Override
    public GLView getContentPane() {
        return mContentView;
    }

    /**
     * Replaces the content pane; the new one is laid out at once when the size is known.
     */
    @Override
    public void setContentPane(GLView content) {
        lockRenderThread();
        try {
            // Setting the current pane again returns here; the finally still unlocks, but no frame
            // is requested.
            if (mContentView == content) return;
            if (mContentView != null) {
                // A gesture in progress on the old pane gets a cancel before the pane is detached.
                if (mInDownState) {
                    long now = SystemClock.uptimeMillis();
                    MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    mContentView.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    mInDownState = false;
                }
                mContentView.detachFromRoot();
            }
            mContentView = content;
            if (content != null) {
                content.attachToRoot(this);
                mLayoutRequested = true;
                // The pane is laid out at once only when a size is known; otherwise
                // mLayoutRequested stays true and the first frame lays it out.
                if (getPaneWidth() > 0 && getPaneHeight() > 0) {
                    layoutContentPane();
                }
            }
        } finally {
            unlockRenderThread();
        }
        // Requested after the lock is released.
        requestRender();
    }

    @Override
    public void requestRender() {
        mRenderRequested = true;
        // Only flags the GL thread (if there is one); never waits for the frame.
        super.requestRender();
    }

    public boolean isRenderRequested() {
        return mRenderRequested;
    }

    @Override
    public void requestLayoutContentPane() {
        lockRenderThread();
        try {
            // With no pane, or with a layout already pending, this returns without requesting a
            // frame, so repeated requests from a view chain cost nothing extra.
            if (mContentView == null || mLayoutRequested) return;
            mLayoutRequested = true;
        } finally {
            unlockRenderThread();
        }
        requestRender();
    }

    private int getPaneWidth() {
        int w = mSurfaceWidth > 0 ? mSurfaceWidth : getWidth();
        int h = mSurfaceHeight > 0 ? mSurfaceHeight : getHeight();
        // At 90 or 270 degrees, width and height swap: a 1080x1920 surface with compensation 90
        // gives a pane 1920 wide and 1080 high.
        return (mCompensation % 180 != 0) ? h : w;
    }

    private int getPaneHeight() {
        int w = mSurfaceWidth > 0 ? mSurfaceWidth : getWidth();
        int h = mSurfaceHeight > 0 ? mSurfaceHeight : getHeight();
        return (mCompensation % 180 != 0) ? w : h;
    }

    private void layoutContentPane() {
        mLayoutRequested = false;
        if (mOrientationSource != null) {
            // The compensation is read only here, so it stays fixed between layouts.
            mCompensation = mOrientationSource.getCompensation();
        }
        if (mContentView != null) {
            mContentView.layout(0, 0, getPaneWidth(), getPaneHeight());
        }
    }

    @Override
    public void setOrientationSource(OrientationManager source) {
        lockRenderThread();
        try {
            mOrientationSource = source;
            // Without a source the content is not rotated; with a new source, the old value stays
            // until the next layout reads it.
            if (source == null) mCompensation = 0;
        } finally {
            unlockRenderThread();
        }
        requestLayoutContentPane();
    }

    @Override
    public void freeze() {
        lockRenderThread();
        mFreeze = true;
        unlockRenderThread();
    }

    @Override
    public void unfreeze() {
        lockRenderThread();
        mFreeze = false;
        unlockRenderThread();
        // A frame is requested so that whatever changed while frozen gets drawn.
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        lockRenderThread();
        try {
            mGL = (GL11) gl;
            mCanvas = new GLCanvasImpl(mGL);
            mRenderRequested = true;
        } finally {
            unlockRenderThread();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        lockRenderThread();
        try {
            // A canvas is made when none exists or when the GL instance changed, since the canvas
            // holds the GL it was made with.
            if (mCanvas == null || mGL != gl) {
                mGL = (GL11) gl;
                mCanvas = new GLCanvasImpl(mGL);
            }
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            // setSize also resets the canvas matrix, alpha and save stacks.
            mCanvas.setSize(width, height);
            mLayoutRequested = true;
            mRenderRequested = true;
        } finally {
            unlockRenderThread();
        }
    }

    /**
     * Draws one frame: layout when asked, then the content pane, then the running animations ask
     * for the next frame. A frozen root skips the frame.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        lockRenderThread();
        try {
            // A frozen root or a missing canvas leaves mRenderRequested set and draws nothing.
            if (mCanvas == null || mFreeze) return;
            mRenderRequested = false;
            if (mLayoutRequested
                    || (mOrientationSource != null && mOrientationSource.getCompensation() != mCompensation)) {
                layoutContentPane();
            }
            // Texture names queued since the last frame are deleted before drawing.
            mCanvas.deleteRecycledResources();
            mCanvas.clearBuffer();
            if (mContentView != null) {
                mCanvas.save(GLCanvas.SAVE_FLAG_ALL);
                try {
                    if (mCompensation != 0) {
                        int w = mSurfaceWidth, h = mSurfaceHeight;
                        // Rotates about the surface centre. For a 1080x1920 surface at 90 degrees:
                        // translate(540, 960), rotate 90, then translate(-960, -540) using the
                        // swapped pane size.
                        mCanvas.translate(w / 2f, h / 2f);
                        mCanvas.rotate(mCompensation, 0, 0, 1);
                        mCanvas.translate(-getPaneWidth() / 2f, -getPaneHeight() / 2f);
                    }
                    mContentView.render(mCanvas);
                } catch (RuntimeException e) {
                    LogUtil.e(TAG, "onDrawFrame", e);
                } finally {
                    mCanvas.restore();
                }
            }
            // When calculateAll returns true, another frame is requested, so animations continue
            // without continuous rendering.
            if (Animation.calculateAll(SystemClock.uptimeMillis())) {
                requestRender();
            }
        } finally {
            unlockRenderThread();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int action = event.getActionMasked();
        // An up or cancel ends the gesture but is still dispatched. Other events are dropped
        // unless they are a down or the pane accepted this gesture's down.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mInDownState = false;
        } else if (!mInDownState && action != MotionEvent.ACTION_DOWN) {
            return false;
        }
        MotionEvent local = event;
        if (mCompensation != 0) {
            // A copy is made so the caller's event keeps its screen coordinates.
            local = MotionEvent.obtain(event);
            float x = event.getX(), y = event.getY();
            int w = getWidth(), h = getHeight();
            // Screen coordinates turned back into the rotated content's coordinates.
            switch (mCompensation) {
                case 90:
                    // For w = 1080, a touch at (100, 300) becomes (300, 980) in content
                    // coordinates.
                    local.setLocation(y, w - x);
                    break;
                case 180:
                    local.setLocation(w - x, h - y);
                    break;
                case 270:
                    local.setLocation(h - y, x);
                    break;
            }
        }
        boolean handled = false;
        lockRenderThread();
        try {
            handled = mContentView != null && mContentView.dispatchTouchEvent(local);
            // Only a down that the pane handled opens a gesture for the events that follow.
            if (action == MotionEvent.ACTION_DOWN && handled) {
                mInDownState = true;
            }
        } finally {
            unlockRenderThread();
            // Only the copy made here is recycled, never the caller's event.
            if (local != event) local.recycle();
        }
        return handled;
    }
}
