/*
 * Builds a 256-entry lookup table from a spline and applies the same table to the red, green and
 * blue channels. An identity spline counts as nil and leaves the bitmap untouched.
 */
package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;

import com.selrato.tenmate.fusionpictures.editor.ui.Spline;

/**
 * Tone curve over the red, green and blue channels, given by a spline through control points on
 * the unit square (identity until edited).
 */
public class ImageFilterCurves extends ImageFilter {
    private Spline mSpline = new Spline();

    public ImageFilterCurves() {
        mName = "Curves";
    }

    @Override
    public ImageFilter clone() throws CloneNotSupportedException {
        ImageFilterCurves filter = (ImageFilterCurves) super.clone();
        // super.clone() is shallow, so the spline is copied to stop edits to the clone from
        // changing this filter's curve.
        filter.mSpline = new Spline(mSpline);
        return filter;
    }

    public Spline getSpline() {
        return mSpline;
    }

    public void setSpline(Spline spline) {
        mSpline = new Spline(spline);
    }

    @Override
    public boolean isNil() {
        return mSpline.isIdentity();
    }

    @Override
    public boolean same(ImageFilter filter) {
        // The cast cannot fail, because super.same returns false for a different class and && then
        // stops.
        return super.same(filter) && mSpline.sameAs(((ImageFilterCurves) filter).mSpline);
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        if (mSpline.isIdentity()) {
            return bitmap;
        }
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            // The index is scaled to 0..1 and the curve value back to 0..255, so i = 255 reads
            // getValue(1.0); values outside the range are clamped.
            table[i] = clamp(255f * mSpline.getValue(i / 255f));
        }
        applyTable(bitmap, table);
        return bitmap;
    }
}
