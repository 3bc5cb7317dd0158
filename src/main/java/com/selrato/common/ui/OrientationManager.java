/*
 * Tracks the device tilt from the orientation sensor, rounded to the nearest multiple of 90
 * degrees, and while the activity's screen orientation is locked works out how far content must
 * turn to stay upright. The sensor callback, lockOrientation and unlockOrientation all end in
 * updateCompensation. It recomputes the value and notifies a snapshot of the listeners only when
 * the value changes. The tilt only updates between resume and pause, which enable and disable the
 * sensor listener. Only the listener list is guarded by a lock.
 */
package com.selrato.common.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.OrientationEventListener;
import android.view.Surface;

import java.util.ArrayList;

/**
 * Follows the device orientation. While the screen orientation is locked, the "compensation" is
 * the angle the content must be turned by to stay upright; listeners hear when it changes.
 */
public class OrientationManager {

    public interface Listener {
        void onOrientationCompensationChanged();
    }

    private final Activity mActivity;
    private final ArrayList<Listener> mListeners = new ArrayList<Listener>();
    private final OrientationEventListener mOrientationListener;
    private boolean mOrientationLocked = false;
    /** Device orientation in degrees, a multiple of 90. */
    private int mOrientation = 0;
    private int mOrientationCompensation = 0;

    public OrientationManager(Activity activity) {
        mActivity = activity;
        mOrientationListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The sensor reports unknown when the device lies flat; the last known tilt is
                // kept then.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Rounds to the nearest quarter turn and wraps 360 to 0: 50 gives 95 / 90 * 90 =
                // 90, and 340 gives 385 / 90 * 90 = 360, so 0.
                mOrientation = ((orientation + 45) / 90 * 90) % 360;
                updateCompensation();
            }
        };
    }

    public void resume() {
        mOrientationListener.enable();
    }

    public void pause() {
        mOrientationListener.disable();
    }

    public void addListener(Listener l) {
        synchronized (mListeners) {
            // Duplicates are ignored, so each listener is notified once per change.
            if (!mListeners.contains(l)) {
                mListeners.add(l);
            }
        }
    }

    public void removeListener(Listener l) {
        synchronized (mListeners) {
            mListeners.remove(l);
        }
    }

    /** Fixes the screen in its current orientation. */
    public void lockOrientation() {
        if (mOrientationLocked) {
            return;
        }
        mOrientationLocked = true;
        // The configuration only says landscape or portrait, so the display rotation picks the
        // normal or reverse variant that holds the current layout.
        final boolean landscape = mActivity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        final int rotation = getDisplayRotation();
        if (landscape) {
            mActivity.setRequestedOrientation(rotation == 180 || rotation == 270
                    ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            mActivity.setRequestedOrientation(rotation == 180 || rotation == 90
                    ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Compensation is 0 while unlocked, so it must be recomputed once the lock flag is set.
        updateCompensation();
    }

    /** Lets the screen follow the sensor again; no compensation is needed then. */
    public void unlockOrientation() {
        if (!mOrientationLocked) {
            return;
        }
        mOrientationLocked = false;
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        updateCompensation();
    }

    /** Rotation of the display in degrees (0, 90, 180, 270). */
    public int getDisplayRotation() {
        switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_90:
            return 90;
        case Surface.ROTATION_180:
            return 180;
        case Surface.ROTATION_270:
            return 270;
        default:
            return 0;
        }
    }

    /** Degrees (0, 90, 180, 270) the content must be turned by; 0 while unlocked. */
    public int getCompensation() {
        return mOrientationCompensation;
    }

    private void updateCompensation() {
        // Example while locked: tilt 90 at display rotation 0 gives 90, and tilt 270 at rotation
        // 90 gives 360 % 360 = 0.
        final int compensation = mOrientationLocked
                ? (mOrientation + getDisplayRotation()) % 360 : 0;
        // Sensor events arrive continuously, so listeners are only called when the value really
        // changes.
        if (compensation == mOrientationCompensation) {
            return;
        }
        mOrientationCompensation = compensation;
        // The list is copied under the lock and the callbacks run outside it, so a listener may
        // add or remove listeners without disturbing the loop.
        final Listener[] listeners;
        synchronized (mListeners) {
            listeners = mListeners.toArray(new Listener[mListeners.size()]);
        }
        for (Listener l : listeners) {
            l.onOrientationCompensationChanged();
        }
    }
}
