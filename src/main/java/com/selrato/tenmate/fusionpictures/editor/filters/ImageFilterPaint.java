/*
 * Gives each pixel the mean colour of the most common brightness level within a square window
 * around it. Luminance levels are computed once for the whole bitmap, then reused for every
 * window, and the per-level count and colour sums are reset for each pixel.
 */
package com.selrato.tenmate.fusionpictures.editor.filters;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * Hand-painted look: every pixel takes the mean colour of the most frequent brightness level in
 * its neighbourhood (an oil-paint filter). The parameter 0..100 sets the brush radius, 1 to 4.
 */
public class ImageFilterPaint extends ImageFilter {
    /**
     * Brightness is split into 16 bins, so the level of a pixel lies in 0..15.
     */
    private static final int LEVELS = 16;

    public ImageFilterPaint(Context context) {
        super(context);
        mName = "Paint";
        mMinParameter = 0;
        mPreviewParameter = 50;
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        if (mParameter <= 0) {
            return bitmap;
        }
        // Integer division sets the radius: parameter 1 gives 1, 50 gives 1 + 150 / 100 = 2, and
        // 100 gives 4.
        int radius = 1 + mParameter * 3 / 100;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] src = getPixels(bitmap);
        int[] level = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            // Example: a luminance of 255 gives 255 * 16 / 256 = 15, and a luminance of 0 gives
            // level 0.
            level[i] = luminance(src[i]) * LEVELS / 256;
        }
        int[] out = new int[src.length];
        int[] count = new int[LEVELS];
        int[] sr = new int[LEVELS], sg = new int[LEVELS], sb = new int[LEVELS];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                Arrays.fill(count, 0);
                Arrays.fill(sr, 0);
                Arrays.fill(sg, 0);
                Arrays.fill(sb, 0);
                // The window is clipped at the edges, so border pixels use fewer neighbours.
                for (int yy = Math.max(0, y - radius); yy <= Math.min(h - 1, y + radius); yy++) {
                    for (int xx = Math.max(0, x - radius); xx <= Math.min(w - 1, x + radius); xx++) {
                        int i = yy * w + xx;
                        int l = level[i];
                        int c = src[i];
                        count[l]++;
                        sr[l] += (c >> 16) & 0xff;
                        sg[l] += (c >> 8) & 0xff;
                        sb[l] += c & 0xff;
                    }
                }
                int best = 0;
                // The comparison is strict, so a tie goes to the lower, darker level.
                for (int l = 1; l < LEVELS; l++) {
                    if (count[l] > count[best]) {
                        best = l;
                    }
                }
                // n is at least 1, because the window always holds the centre pixel, whose level
                // has a count; the division below therefore never divides by zero.
                int n = count[best];
                // Alpha comes from the centre pixel, and only the colour is averaged.
                out[y * w + x] = (src[y * w + x] & 0xff000000)
                        | ((sr[best] / n) << 16) | ((sg[best] / n) << 8) | (sb[best] / n);
            }
        }
        setPixels(bitmap, out);
        return bitmap;
    }
}
