package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;

/**
 * Automatic white balance by the grey-world rule: each channel is scaled so the three means
 * become equal. The parameter 0..100 is how much of that correction is applied.
 */
public class ImageFilterWBalance extends ImageFilter {

    public ImageFilterWBalance() {
        mName = "WBalance";
        mMinParameter = 0;
        mDefaultParameter = 100;
        mPreviewParameter = 100;
        mParameter = mDefaultParameter;
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        int[] pixels = getPixels(bitmap);
        long sr = 0, sg = 0, sb = 0;
        int n = 0;
        for (int c : pixels) {
            if ((c >>> 24) == 0) {
                continue; // transparent parts of a material do not count
            }
            sr += (c >> 16) & 0xff;
            sg += (c >> 8) & 0xff;
            sb += c & 0xff;
            n++;
        }
        if (n == 0 || sr == 0 || sg == 0 || sb == 0) {
            return bitmap;
        }
        float grey = (sr + sg + sb) / 3f;
        float k = mParameter / 100f;
        float gr = 1 + (grey / sr - 1) * k;
        float gg = 1 + (grey / sg - 1) * k;
        float gb = 1 + (grey / sb - 1) * k;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = argb(c >>> 24, (int) (((c >> 16) & 0xff) * gr),
                    (int) (((c >> 8) & 0xff) * gg), (int) ((c & 0xff) * gb));
        }
        setPixels(bitmap, pixels);
        return bitmap;
    }
}
