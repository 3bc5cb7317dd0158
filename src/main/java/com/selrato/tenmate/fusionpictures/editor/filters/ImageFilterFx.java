package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;

/**
 * A look given by a colour lookup bitmap. A bitmap of n*n by n pixels is a 3D table (n slices of
 * red by green side by side, one per blue level); any other bitmap is read along its middle row
 * as one tone curve per channel. Without a bitmap the filter is nil ("none").
 */
public class ImageFilterFx extends ImageFilter {
    private Bitmap mFxBitmap;

    public ImageFilterFx(Bitmap fxBitmap, String name) {
        setFilterType(TYPE_FX);
        mFxBitmap = fxBitmap;
        mName = name;
    }

    @Override
    public boolean isNil() {
        return mFxBitmap == null;
    }

    @Override
    public boolean same(ImageFilter filter) {
        return super.same(filter) && ((ImageFilterFx) filter).mFxBitmap == mFxBitmap;
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        if (mFxBitmap == null || mFxBitmap.isRecycled()) {
            return bitmap;
        }
        int fw = mFxBitmap.getWidth();
        int fh = mFxBitmap.getHeight();
        int[] lut = getPixels(mFxBitmap);
        int[] pixels = getPixels(bitmap);
        if (fh > 1 && fw == fh * fh) {
            int n = fh;
            for (int i = 0; i < pixels.length; i++) {
                int c = pixels[i];
                int r = ((c >> 16) & 0xff) * (n - 1) / 255;
                int g = ((c >> 8) & 0xff) * (n - 1) / 255;
                int b = (c & 0xff) * (n - 1) / 255;
                pixels[i] = (c & 0xff000000) | (lut[g * fw + b * n + r] & 0xffffff);
            }
        } else {
            int row = (fh / 2) * fw;
            for (int i = 0; i < pixels.length; i++) {
                int c = pixels[i];
                int r = (lut[row + ((c >> 16) & 0xff) * (fw - 1) / 255] >> 16) & 0xff;
                int g = (lut[row + ((c >> 8) & 0xff) * (fw - 1) / 255] >> 8) & 0xff;
                int b = lut[row + (c & 0xff) * (fw - 1) / 255] & 0xff;
                pixels[i] = (c & 0xff000000) | (r << 16) | (g << 8) | b;
            }
        }
        setPixels(bitmap, pixels);
        return bitmap;
    }
}
