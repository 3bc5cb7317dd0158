/*
 * Pushes each channel away from or toward the pixel's luminance, as saturation does. The factor
 * shrinks as the pixel's own saturation, (max - min) / max, grows. The result is written back into
 * the same bitmap.
 */
package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;

/**
 * Vibrance: like saturation, but weighted by how dull a pixel is, so already vivid colours change
 * little. The parameter runs -100..100.
 */
public class ImageFilterVibrance extends ImageFilter {

    public ImageFilterVibrance() {
        mName = "Vibrance";
        mPreviewParameter = 50;
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        float amount = mParameter / 100f;
        int[] pixels = getPixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            int max = Math.max(r, Math.max(g, b));
            int min = Math.min(r, Math.min(g, b));
            // Black (max 0) counts as saturation 0, which avoids dividing by zero. Greys give 0
            // and pure colours give 1.
            float sat = (max == 0) ? 0 : (max - min) / (float) max;
            // Example: amount 0.5 and sat 0.2 give s 1.4. A fully saturated pixel (sat 1) gets s
            // 1, so l + (r - l) * 1 leaves it unchanged.
            float s = 1f + amount * (1f - sat);
            int l = luminance(c);
            pixels[i] = argb(c >>> 24, (int) (l + (r - l) * s), (int) (l + (g - l) * s),
                    (int) (l + (b - l) * s));
        }
        setPixels(bitmap, pixels);
        return bitmap;
    }
}
