package com.selrato.tenmate.fusionpictures.editor.imageshow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Base of the editor tools drawn as Android views. It keeps the value of its seek bar.
 */
public class ImageShow extends View {
    protected SeekbarListener mSeekbarListener = null;
    private int mValue = 0;

    public ImageShow(Context context) {
        super(context);
    }

    public ImageShow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getValue() {
        return mValue;
    }

    protected SeekbarListener getSeekbarListener() {
        if (mSeekbarListener == null) {
            mSeekbarListener = new SeekbarListener();
        }
        return mSeekbarListener;
    }

    /** Takes the seek bar's progress as the tool's value and redraws. */
    public class SeekbarListener implements SeekBar.OnSeekBarChangeListener {

        protected SeekbarListener() {
        }

        public void onNewValue(int value) {
            mValue = value;
            invalidate();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            onNewValue(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
