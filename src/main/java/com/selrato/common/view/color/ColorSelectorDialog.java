package com.selrato.common.view.color;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrato.common.util.Widget;
import com.selrato.tenmate.R;

/**
 * Picks an opaque color with hue, saturation and brightness bars over a preview swatch; OK
 * reports the color to the listener.
 */
public class ColorSelectorDialog extends AlertDialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private final OnColorChangedListener mListener;
    private final View mPreview;
    private final SeekBar mHue;
    private final SeekBar mSaturation;
    private final SeekBar mValue;

    public ColorSelectorDialog(Context context, OnColorChangedListener l, int initialColor) {
        super(context);
        mListener = l;
        final float[] hsv = new float[3];
        Color.colorToHSV(initialColor, hsv);

        final int padding = (int) Widget.getPixelsFromDip(context, 16);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        mPreview = new View(context);
        layout.addView(mPreview, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) Widget.getPixelsFromDip(context, 48)));

        final SeekBar.OnSeekBarChangeListener update = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mPreview.setBackgroundColor(getColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        mHue = addBar(layout, R.string.color_selector_dialog_hue, 360, Math.round(hsv[0]), update);
        mSaturation = addBar(layout, R.string.color_selector_dialog_saturation, 100,
                Math.round(hsv[1] * 100), update);
        mValue = addBar(layout, R.string.color_selector_dialog_brightness, 100,
                Math.round(hsv[2] * 100), update);
        mPreview.setBackgroundColor(getColor());

        setTitle(R.string.color_selector_dialog_title);
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.colorChanged(getColor());
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    private static SeekBar addBar(LinearLayout layout, int labelRes, int max, int progress,
            SeekBar.OnSeekBarChangeListener l) {
        final TextView label = new TextView(layout.getContext());
        label.setText(labelRes);
        layout.addView(label);
        final SeekBar bar = new SeekBar(layout.getContext());
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setOnSeekBarChangeListener(l);
        layout.addView(bar);
        return bar;
    }

    /** The selected color, always opaque. */
    private int getColor() {
        return Color.HSVToColor(new float[] {
                mHue.getProgress() % 360, mSaturation.getProgress() / 100f, mValue.getProgress() / 100f
        });
    }
}
