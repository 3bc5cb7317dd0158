/*
 * Crops a bitmap to the geometry's crop bounds and mirrors it horizontally, vertically or both.
 * The metadata is held in one instance owned by the filter, and setGeometry and clone copy into it
 * instead of sharing it. The crop is first clamped to the bitmap, then copied out as one pixel
 * array and flipped into a second array.
 */
package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.selrato.tenmate.fusionpictures.editor.imageshow.GeometryMetadata;

/**
 * Applies the geometry of a preset: the crop (in photo-bounds coordinates, scaled to the bitmap)
 * and the horizontal and vertical flips. The straighten rotation is left to the view that shows
 * the material.
 */
public class ImageFilterGeometry extends ImageFilter {
    private final GeometryMetadata mGeometry = new GeometryMetadata();

    public ImageFilterGeometry() {
        mName = "Geometry";
    }

    public ImageFilterGeometry(GeometryMetadata geometry) {
        this();
        setGeometry(geometry);
    }

    public void setGeometry(GeometryMetadata geometry) {
        if (geometry != null) {
            mGeometry.set(geometry);
        }
    }

    public GeometryMetadata getGeometry() {
        return mGeometry;
    }

    @Override
    public ImageFilter clone() throws CloneNotSupportedException {
        // Builds a fresh filter whose metadata is copied through setGeometry, so the clone and
        // this filter do not share one GeometryMetadata.
        return new ImageFilterGeometry(mGeometry);
    }

    @Override
    public boolean isNil() {
        return !mGeometry.hasModifications();
    }

    @Override
    public boolean same(ImageFilter filter) {
        // The cast is safe because super.same has already required the same class.
        return super.same(filter) && mGeometry.same(((ImageFilterGeometry) filter).mGeometry);
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        if (isNil()) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        RectF crop = mGeometry.getCropBounds(bitmap);
        // Rounded bounds are clamped to the bitmap. With w = 100, a crop running from 10.4 to
        // 110.6 becomes 10 to 100.
        int left = Math.max(0, Math.round(crop.left));
        int top = Math.max(0, Math.round(crop.top));
        int right = Math.min(w, Math.round(crop.right));
        int bottom = Math.min(h, Math.round(crop.bottom));
        // An empty or inverted crop falls back to the whole bitmap rather than creating a
        // zero-sized one.
        if (right <= left || bottom <= top) {
            left = 0;
            top = 0;
            right = w;
            bottom = h;
        }
        int cw = right - left;
        int ch = bottom - top;
        int[] src = new int[cw * ch];
        bitmap.getPixels(src, 0, cw, left, top, cw, ch);
        boolean flipH = mGeometry.isFlippedHorizontally();
        boolean flipV = mGeometry.isFlippedVertically();
        int[] dst = new int[cw * ch];
        for (int y = 0; y < ch; y++) {
            int sy = flipV ? ch - 1 - y : y;
            for (int x = 0; x < cw; x++) {
                // A flip reads the mirrored column or row. With cw = 4, x = 0 reads source column
                // 3.
                dst[y * cw + x] = src[sy * cw + (flipH ? cw - 1 - x : x)];
            }
        }
        // When the size is unchanged, the input bitmap is overwritten in place. This is safe
        // because its pixels were already copied into src.
        Bitmap out = (cw == w && ch == h) ? bitmap : Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
        out.setPixels(dst, 0, cw, 0, 0, cw, ch);
        return out;
    }
}
