package com.selrato.tenmate.fusionpictures.editor.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The small first button of the border list, which stands for "no border".
 */
public class ImageSmallBorder extends FilteredImageButton {

    public ImageSmallBorder(Context context) {
        super(context);
    }

    public ImageSmallBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
