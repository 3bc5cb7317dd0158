package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;

/**
 * Exposure in stops: the parameter -100..100 scales the light by 2^(parameter / 50), so 50 doubles
 * it and -50 halves it.
 */
public class ImageFilterExposure extends ImageFilter {

    public ImageFilterExposure() {
        mName = "Exposure";
        mPreviewParameter = 50;
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        float gain = (float) Math.pow(2, mParameter / 50.0);
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            table[i] = clamp(i * gain);
        }
        applyTable(bitmap, table);
        return bitmap;
    }
}
