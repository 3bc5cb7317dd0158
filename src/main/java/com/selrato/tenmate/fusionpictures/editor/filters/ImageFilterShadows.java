package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;

/**
 * Shadow recovery: brightens (positive) or deepens (negative) the dark tones, fading out toward the
 * mid tones. The parameter runs -100..100.
 */
public class ImageFilterShadows extends ImageFilter {

    public ImageFilterShadows() {
        mName = "Shadows";
        mPreviewParameter = 60;
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        float amount = mParameter / 100f;
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            float x = i / 255f;
            // Weight 1 at black, 0 from mid grey up.
            float weight = (x < 0.5f) ? (1 - x / 0.5f) * (1 - x / 0.5f) : 0;
            table[i] = clamp(255f * (x + amount * weight * 0.5f));
        }
        applyTable(bitmap, table);
        return bitmap;
    }
}
