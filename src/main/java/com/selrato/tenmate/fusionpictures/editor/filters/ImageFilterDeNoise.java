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
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = getPixels(bitmap);
        int[] blur = boxBlur3(pixels, w, h);
        float k = mParameter / 100f;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int m = blur[i];
            pixels[i] = argb(c >>> 24,
                    (int) (((c >> 16) & 0xff) * (1 - k) + ((m >> 16) & 0xff) * k),
                    (int) (((c >> 8) & 0xff) * (1 - k) + ((m >> 8) & 0xff) * k),
                    (int) ((c & 0xff) * (1 - k) + (m & 0xff) * k));
        }
        setPixels(bitmap, pixels);
        return bitmap;
    }
}
