package com.selrato.glview.ui;

import android.graphics.Path;
import android.view.MotionEvent;

import com.selrato.glview.gl.GLView;

/**
 * Turns a touch stroke into a smooth path (quadratic curves through the midpoints of the touch
 * points). Subclasses draw the finished path, or a point for a tap.
 */
public abstract class CurvePathTouchListener implements GLView.OnTouchListener {
    /** Moves shorter than this (px) are not added. */
    private static final float TOUCH_TOLERANCE = 4f;

    protected Path mPath = new Path();
    protected float mX;
    protected float mY;
    private boolean mMoved;
    private boolean mDrawn;

    public CurvePathTouchListener() {
    }

    @Override
    public boolean onTouch(GLView view, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return touch_start(x, y);
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                return true;
            case MotionEvent.ACTION_UP:
                return touch_up(view);
            default:
                return false;
        }
    }

    protected boolean touch_start(float x, float y) {
        reset(x, y);
        mMoved = false;
        return true;
    }

    /** Returns true when the point was far enough to extend the path. */
    protected boolean touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx < TOUCH_TOLERANCE && dy < TOUCH_TOLERANCE) return false;
        mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
        mX = x;
        mY = y;
        mMoved = true;
        return true;
    }

    /** Finishes the stroke: the path when the finger moved, a point for a tap. */
    protected boolean touch_up(GLView view) {
        boolean drawn;
        if (mMoved) {
            mPath.lineTo(mX, mY);
            drawn = drawPath(view, mPath);
        } else {
            drawn = drawPoint(view, mX, mY);
        }
        mDrawn |= drawn;
        return drawn;
    }

    /** Starts the path again at x, y. */
    public void reset(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    public void clear() {
        mPath.reset();
        mMoved = false;
        mDrawn = false;
    }

    /** True when nothing has been drawn since the last clear(). */
    public boolean isEmpty() {
        return !mDrawn && mPath.isEmpty();
    }

    public Path getPath() {
        return mPath;
    }

    protected abstract boolean drawPath(GLView view, Path path);

    protected abstract boolean drawPoint(GLView view, float x, float y);
}
