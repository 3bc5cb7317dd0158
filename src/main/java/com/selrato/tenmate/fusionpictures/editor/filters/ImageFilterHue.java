package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;

/**
 * Rotates the hue by the parameter in degrees (-180..180), keeping the luminance, with a rotation
 * of the colour cube around its grey axis.
 */
public class ImageFilterHue extends ImageFilter {

    public ImageFilterHue() {
        mName = "Hue";
        mMinParameter = -180;
        mMaxParameter = 180;
        mPreviewParameter = 90;
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        if (mParameter == 0) {
            return bitmap;
        }
        double a = Math.toRadians(mParameter);
        float cos = (float) Math.cos(a);
        float sin = (float) Math.sin(a);
        float third = 1f / 3f;
        float sq = (float) Math.sqrt(third);
        // Rotation matrix around the (1,1,1) axis.
        float m0 = cos + (1 - cos) * third;
        float m1 = third * (1 - cos) - sq * sin;
        float m2 = third * (1 - cos) + sq * sin;
        int[] pixels = getPixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            pixels[i] = argb(c >>> 24, (int) (r * m0 + g * m1 + b * m2),
                    (int) (r * m2 + g * m0 + b * m1), (int) (r * m1 + g * m2 + b * m0));
        }
        setPixels(bitmap, pixels);
        return bitmap;
    }
}
