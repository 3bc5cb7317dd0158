/*
 * Keeps a value clamped to [min, max] and updates it from horizontal drags. The value, value range
 * and width are set by the owner. On each move the value is recomputed from the value and x at
 * touch-down, and the listener hears of touch-down, each change and touch-up.
 */
package com.selrato.tenmate.fusionpictures.editor.ui;

import android.view.MotionEvent;

/**
 * Turns a horizontal drag over an image into slider values: dragging across the whole width
 * moves the value over its whole range.
 */
public class SliderController {
    private SliderListener mListener = null;
    private int mValue = 0;
    private int mMinValue = -100;
    private int mMaxValue = 100;
    private int mWidth = 1;
    private float mDownX = 0;
    private int mDownValue = 0;

    public SliderController() {
    }

    public void setListener(SliderListener listener) {
        mListener = listener;
    }

    public void setRange(int min, int max) {
        mMinValue = min;
        mMaxValue = max;
        // Re-clamps the current value to the new range.
        setValue(mValue);
    }

    public void setWidth(int width) {
        // Kept at least 1, since the move step divides by it.
        mWidth = Math.max(1, width);
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = Math.max(mMinValue, Math.min(mMaxValue, value));
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownValue = mValue;
                if (mListener != null) {
                    mListener.onTouchDown(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Measured from the press, so the value follows the finger without building up
                // rounding. With range -100..100 (200), width 400 and a 100 px drag right from 0,
                // the value is 0 + 100 × 200 / 400 = 50.
                int value = mDownValue + (int) ((event.getX() - mDownX) * (mMaxValue - mMinValue) / mWidth);
                int old = mValue;
                setValue(value);
                // The listener is told only when clamping and truncation leave a different value.
                if (mListener != null && mValue != old) {
                    mListener.onNewValue(mValue);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onTouchUp();
                }
                break;
        }
        return true;
    }
}
