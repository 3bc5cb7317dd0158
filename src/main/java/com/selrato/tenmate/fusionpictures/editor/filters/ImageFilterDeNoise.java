package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;

/**
 * Removes noise by mixing each pixel with the mean of its 3x3 neighbourhood; the parameter 0..100
 * is the share of the mean.
 */
public class ImageFilterDeNoise extends ImageFilter {

    public ImageFilterDeNoise() {
        mName = "Denoise";
        mMinParameter = 0;
        mPreviewParameter = 80;
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        if (mParameter <= 0) {
            return bitmap;
        }
        mixWithMean3(bitmap, mParameter / 100f);
        return bitmap;
    }
}
