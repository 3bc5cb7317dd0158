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
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = getPixels(bitmap);
        int[] blur = boxBlur3(pixels, w, h);
        float k = mParameter / 50f;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int m = blur[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            pixels[i] = argb(c >>> 24,
                    (int) (r + (r - ((m >> 16) & 0xff)) * k),
                    (int) (g + (g - ((m >> 8) & 0xff)) * k),
                    (int) (b + (b - (m & 0xff)) * k));
        }
        setPixels(bitmap, pixels);
        return bitmap;
    }
}
