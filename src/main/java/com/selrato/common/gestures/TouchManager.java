package com.selrato.common.gestures;

import android.view.MotionEvent;

import com.selrato.common.math.Vector2D;

/**
 * Tracks the current and previous positions of up to maxPointers pointers, by pointer index.
 * A force point given to update() stands in for pointer 1, so one finger can rotate and scale
 * around it.
 */
public class TouchManager {
    private final int mMaxPointers;
    private final Vector2D[] mPoints;
    private final Vector2D[] mPreviousPoints;
    private final boolean[] mPressed;
    private boolean mForced;

    public TouchManager(int maxPointers) {
        mMaxPointers = maxPointers;
        mPoints = new Vector2D[maxPointers];
        mPreviousPoints = new Vector2D[maxPointers];
        mPressed = new boolean[maxPointers];
        for (int i = 0; i < maxPointers; i++) {
            mPoints[i] = new Vector2D();
            mPreviousPoints[i] = new Vector2D();
        }
    }

    public TouchManager(TouchManager src) {
        this(src.mMaxPointers);
        for (int i = 0; i < mMaxPointers; i++) {
            mPoints[i].set(src.mPoints[i].x, src.mPoints[i].y);
            mPreviousPoints[i].set(src.mPreviousPoints[i].x, src.mPreviousPoints[i].y);
            mPressed[i] = src.mPressed[i];
        }
        mForced = src.mForced;
    }

    public void clear() {
        for (int i = 0; i < mMaxPointers; i++) {
            mPoints[i].set(0, 0);
            mPreviousPoints[i].set(0, 0);
            mPressed[i] = false;
        }
        mForced = false;
    }

    /**
     * Moves the current positions to the previous ones and reads the new ones from the event. A
     * pointer that was not pressed starts with no movement. After an up, the released pointer is
     * dropped and the others start over from where they are.
     */
    public void update(MotionEvent event, Vector2D forcePoint) {
        final int action = event.getActionMasked();
        for (int i = 0; i < mMaxPointers; i++) {
            mPreviousPoints[i].set(mPoints[i].x, mPoints[i].y);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            for (int i = 0; i < mMaxPointers; i++) {
                mPressed[i] = false;
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            int up = event.getActionIndex();
            int j = 0;
            for (int i = 0; i < event.getPointerCount() && j < mMaxPointers; i++) {
                if (i == up) continue;
                mPoints[j].set(event.getX(i), event.getY(i));
                mPreviousPoints[j].set(mPoints[j].x, mPoints[j].y);
                mPressed[j++] = true;
            }
            for (; j < mMaxPointers; j++) {
                mPressed[j] = false;
            }
        } else {
            int count = Math.min(event.getPointerCount(), mMaxPointers);
            for (int i = 0; i < mMaxPointers; i++) {
                if (i < count) {
                    mPoints[i].set(event.getX(i), event.getY(i));
                    if (!mPressed[i]) {
                        mPreviousPoints[i].set(mPoints[i].x, mPoints[i].y);
                    }
                    mPressed[i] = true;
                } else {
                    mPressed[i] = false;
                }
            }
        }
        mForced = forcePoint != null && mMaxPointers > 1;
        if (mForced) {
            mPoints[1].set(forcePoint.x, forcePoint.y);
            mPreviousPoints[1].set(forcePoint.x, forcePoint.y);
        }
    }

    /** The number of real pointers down (a force point is not counted). */
    public int getPressCount() {
        int count = 0;
        for (int i = 0; i < mMaxPointers; i++) {
            if (mPressed[i] && !(mForced && i == 1)) count++;
        }
        return count;
    }

    public boolean isPressed(int index) {
        return index >= 0 && index < mMaxPointers && mPressed[index];
    }

    /** The movement of pointer index since the last update. */
    public Vector2D moveDelta(int index) {
        return Vector2D.subtract(mPoints[index], mPreviousPoints[index]);
    }

    /** The vector from pointer a to pointer b. */
    public Vector2D getVector(int a, int b) {
        return Vector2D.subtract(mPoints[b], mPoints[a]);
    }

    public Vector2D getPreviousVector(int a, int b) {
        return Vector2D.subtract(mPreviousPoints[b], mPreviousPoints[a]);
    }

    /** The mean of the pressed pointers, or null with fewer than two real pointers. */
    public Vector2D getCenter() {
        return center(mPoints);
    }

    public Vector2D getPreviousCenter() {
        return center(mPreviousPoints);
    }

    private Vector2D center(Vector2D[] points) {
        if (getPressCount() < 2) return null;
        Vector2D c = new Vector2D();
        int n = 0;
        for (int i = 0; i < mMaxPointers; i++) {
            if (mPressed[i]) {
                c.add(points[i]);
                n++;
            }
        }
        return c.set(c.x / n, c.y / n);
    }
}
