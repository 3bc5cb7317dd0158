/*
 * Sets its text size in pixels from the shared static value when built, then draws a one-pixel
 * frame in the current text colour on top of the normal button.
 */
package com.selrato.tenmate.fusionpictures.editor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * A text button drawn with a thin frame; the text size is shared by all of them.
 */
public class FramedTextButton extends Button {
    private static int sTextSize = 24;
    private final Paint mFramePaint = new Paint();

    public FramedTextButton(Context context) {
        this(context, null);
    }

    public FramedTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The static size is read only here, so setTextSize affects only buttons created
        // afterwards.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, sTextSize);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(1);
    }

    public static void setTextSize(int size) {
        sTextSize = size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mFramePaint.setColor(getCurrentTextColor());
        // The half-pixel inset keeps the one-pixel stroke inside the bounds. Using the current
        // text colour makes the frame follow the button's state colours.
        canvas.drawRect(0.5f, 0.5f, getWidth() - 0.5f, getHeight() - 0.5f, mFramePaint);
    }
}
