package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;

/**
 * Contrast around mid grey: -100 flattens the image to grey, 100 triples the distance from it.
 */
public class ImageFilterContrast extends ImageFilter {

    public ImageFilterContrast() {
        mName = "Contrast";
        mPreviewParameter = 50;
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        float factor = (mParameter >= 0) ? 1f + mParameter / 50f : 1f + mParameter / 100f;
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            table[i] = clamp((i - 128) * factor + 128);
        }
        applyTable(bitmap, table);
        return bitmap;
    }
}
