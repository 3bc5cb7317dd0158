/*
 * Multiplies each colour channel by a factor that falls from 1 at the centre to 1 - parameter /
 * 100 at the corners. The change is made in place and alpha is kept.
 */
package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;

/**
 * Darkens the edges: the light falls with the square of the distance from the centre, by up to
 * parameter percent in the corners (0..100).
 */
public class ImageFilterVignette extends ImageFilter {

    public ImageFilterVignette() {
        mName = "Vignette";
        mMinParameter = 0;
        mPreviewParameter = 70;
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        // Zero or below returns the bitmap untouched and skips reading and writing the pixels.
        if (mParameter <= 0) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float cx = w / 2f, cy = h / 2f;
        // maxD2 is the squared distance from the centre to a corner, so d2 below is 0 at the
        // centre and 1 at a corner.
        float maxD2 = cx * cx + cy * cy;
        float amount = mParameter / 100f;
        int[] pixels = getPixels(bitmap);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int c = pixels[i];
                float d2 = ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / maxD2;
                // Example: with parameter 70, a pixel halfway to a corner has d2 0.25, so f = 1 -
                // 0.7 * 0.25 = 0.825.
                float f = 1f - amount * d2;
                pixels[i] = argb(c >>> 24, (int) (((c >> 16) & 0xff) * f),
                        (int) (((c >> 8) & 0xff) * f), (int) ((c & 0xff) * f));
            }
        }
        setPixels(bitmap, pixels);
        return bitmap;
    }
}
