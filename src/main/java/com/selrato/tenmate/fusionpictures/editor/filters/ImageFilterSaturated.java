/*
 * Scales how far each colour channel sits from the pixel's luminance, using one factor taken from
 * the parameter. The pixels are written back into the same bitmap, which is returned.
 */
package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;

/**
 * Saturation: each channel is moved away from (100) or toward (-100, grey) the pixel's luminance.
 */
public class ImageFilterSaturated extends ImageFilter {

    public ImageFilterSaturated() {
        mName = "Saturated";
        mPreviewParameter = 50;
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        // A parameter of -100 gives s 0, so every channel becomes l (grey), 0 gives 1 (no change)
        // and 100 gives 2. Example: red 200 with l 100 and s 1.5 gives 100 + 100 * 1.5 = 250.
        float s = 1f + mParameter / 100f;
        int[] pixels = getPixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int l = luminance(c);
            // c >>> 24 keeps alpha as it was; only the three colour channels are scaled.
            pixels[i] = argb(c >>> 24,
                    (int) (l + (((c >> 16) & 0xff) - l) * s),
                    (int) (l + (((c >> 8) & 0xff) - l) * s),
                    (int) (l + ((c & 0xff) - l) * s));
        }
        setPixels(bitmap, pixels);
        return bitmap;
    }
}
