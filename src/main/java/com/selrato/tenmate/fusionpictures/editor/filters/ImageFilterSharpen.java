package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;

/**
 * Sharpens with an unsharp mask: the difference to the 3x3 mean is added back, scaled by
 * parameter / 50 (0..100).
 */
public class ImageFilterSharpen extends ImageFilter {

    public ImageFilterSharpen() {
        mName = "Sharpen";
        mMinParameter = 0;
        mPreviewParameter = 50;
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        if (mParameter <= 0) {
            return bitmap;
        }
        mixWithMean3(bitmap, -mParameter / 50f);
        return bitmap;
    }
}
