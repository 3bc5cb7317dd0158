package com.selrato.glview.anim;

import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * A timed animation: from start() on, each frame hands onCalculate() the progress (0 to 1, through
 * the interpolator) until the duration has passed or forceStop() is called. The GL root advances
 * every started animation once per frame.
 */
public abstract class Animation {
    private static final long ANIMATION_START = -1;
    private static final long NO_ANIMATION = -2;
    private static final ArrayList<Animation> sRunning = new ArrayList<Animation>();

    private long mStartTime = NO_ANIMATION;
    private int mDuration;
    private Interpolator mInterpolator;

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    /** Starts on the next frame. */
    public void start() {
        mStartTime = ANIMATION_START;
        synchronized (sRunning) {
            if (!sRunning.contains(this)) sRunning.add(this);
        }
    }

    public void forceStop() {
        mStartTime = NO_ANIMATION;
    }

    public boolean isActive() {
        return mStartTime != NO_ANIMATION;
    }

    /**
     * Advances to the given time; returns whether the animation is still running.
     */
    public boolean calculate(long currentTimeMillis) {
        if (mStartTime == NO_ANIMATION) return false;
        if (mStartTime == ANIMATION_START) mStartTime = currentTimeMillis;
        long elapsed = currentTimeMillis - mStartTime;
        float x = mDuration <= 0 ? 1f : Math.max(0f, Math.min(1f, (float) elapsed / mDuration));
        Interpolator i = mInterpolator;
        onCalculate(i != null ? i.getInterpolation(x) : x);
        if (elapsed >= mDuration) mStartTime = NO_ANIMATION;
        return isActive();
    }

    protected abstract void onCalculate(float progress);

    /**
     * Advances every started animation; returns whether any is still running.
     */
    public static boolean calculateAll(long currentTimeMillis) {
        ArrayList<Animation> running;
        synchronized (sRunning) {
            if (sRunning.isEmpty()) return false;
            running = new ArrayList<Animation>(sRunning);
        }
        boolean active = false;
        for (Animation animation : running) {
            if (animation.calculate(currentTimeMillis)) {
                active = true;
            } else {
                synchronized (sRunning) {
                    sRunning.remove(animation);
                }
            }
        }
        return active;
    }
}
