/*
 * Draws the normal image button, then its content description centred near the bottom. The text
 * size and padding come from static values read at each draw, so changing them affects every
 * button from its next redraw on.
 */
package com.selrato.tenmate.fusionpictures.editor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button with its content description written under the image; the text size and padding
 * are shared by all of them.
 */
public class ImageButtonWithText extends ImageButton {
    private static int sTextSize = 24;
    private static int sTextPadding = 20;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageButtonWithText(Context context) {
        this(context, null);
    }

    public ImageButtonWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setTextSize(int size) {
        sTextSize = size;
    }

    public static void setTextPadding(int padding) {
        sTextPadding = padding;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence text = getContentDescription();
        // With no content description, only the image is drawn.
        if (text == null) {
            return;
        }
        // Selected buttons draw white text, the others light grey.
        mPaint.setColor(isSelected() ? Color.WHITE : Color.LTGRAY);
        mPaint.setTextSize(sTextSize);
        float w = mPaint.measureText(text.toString());
        // The baseline sits half the padding above the bottom. With height 100 and padding 20, it
        // is at y 90.
        canvas.drawText(text.toString(), (getWidth() - w) / 2, getHeight() - sTextPadding / 2f, mPaint);
    }
}
