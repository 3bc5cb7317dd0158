package com.selrato.tenmate.fusionpictures.editor.imageshow;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * Geometry of a preset: the photo bounds (the full image), the crop inside them, the straighten
 * rotation and scale of the view that shows it, and the flips.
 */
public class GeometryMetadata {
    public static final int FLIP_NONE = 0;
    public static final int FLIP_HORIZONTAL = 1;
    public static final int FLIP_VERTICAL = 2;

    private float mScaleFactor = 1.0f;
    private float mStraightenRotation = 0;
    private final RectF mPhotoBounds = new RectF();
    private final RectF mCropBounds = new RectF();
    private int mFlip = FLIP_NONE;

    public GeometryMetadata() {
    }

    public GeometryMetadata(GeometryMetadata src) {
        set(src);
    }

    public void set(GeometryMetadata src) {
        if (src == null) {
            return;
        }
        mScaleFactor = src.mScaleFactor;
        mStraightenRotation = src.mStraightenRotation;
        mPhotoBounds.set(src.mPhotoBounds);
        mCropBounds.set(src.mCropBounds);
        mFlip = src.mFlip;
    }

    public boolean same(GeometryMetadata other) {
        return other != null && other.mScaleFactor == mScaleFactor
                && other.mStraightenRotation == mStraightenRotation
                && other.mPhotoBounds.equals(mPhotoBounds) && other.mCropBounds.equals(mCropBounds)
                && other.mFlip == mFlip;
    }

    /** True when the crop cuts something off or the image is flipped. */
    public boolean hasModifications() {
        if (mFlip != FLIP_NONE) {
            return true;
        }
        return !mCropBounds.isEmpty() && !mPhotoBounds.isEmpty() && !mCropBounds.equals(mPhotoBounds);
    }

    public RectF getPhotoBounds() {
        return new RectF(mPhotoBounds);
    }

    /** Setting the photo bounds also resets an empty crop to the full photo. */
    public void setPhotoBounds(RectF r) {
        mPhotoBounds.set(r);
        if (mCropBounds.isEmpty()) {
            mCropBounds.set(r);
        }
    }

    public RectF getCropBounds() {
        return new RectF(mCropBounds);
    }

    public void setCropBounds(RectF r) {
        mCropBounds.set(r);
    }

    /** The crop in the pixels of a bitmap of the photo (of any size). */
    public RectF getCropBounds(Bitmap bitmap) {
        RectF crop = new RectF(mCropBounds.isEmpty() ? mPhotoBounds : mCropBounds);
        if (bitmap == null || mPhotoBounds.isEmpty()) {
            return crop;
        }
        float sx = bitmap.getWidth() / mPhotoBounds.width();
        float sy = bitmap.getHeight() / mPhotoBounds.height();
        return new RectF((crop.left - mPhotoBounds.left) * sx, (crop.top - mPhotoBounds.top) * sy,
                (crop.right - mPhotoBounds.left) * sx, (crop.bottom - mPhotoBounds.top) * sy);
    }

    /** The crop as shown, at the scale factor of the view. */
    public RectF getPreviewCropBounds() {
        return new RectF(mCropBounds.left * mScaleFactor, mCropBounds.top * mScaleFactor,
                mCropBounds.right * mScaleFactor, mCropBounds.bottom * mScaleFactor);
    }

    public float getRotation() {
        return mStraightenRotation;
    }

    public void setStraightenRotation(float r) {
        mStraightenRotation = r;
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }

    public void setScaleFactor(float f) {
        mScaleFactor = f;
    }

    public int getFlip() {
        return mFlip;
    }

    public void setFlip(int flip) {
        mFlip = flip;
    }

    public boolean isFlippedHorizontally() {
        return (mFlip & FLIP_HORIZONTAL) != 0;
    }

    public boolean isFlippedVertically() {
        return (mFlip & FLIP_VERTICAL) != 0;
    }

    @Override
    public String toString() {
        return "GeometryMetadata[photo=" + mPhotoBounds + ", crop=" + mCropBounds + ", rotation="
                + mStraightenRotation + ", scale=" + mScaleFactor + ", flip=" + mFlip + "]";
    }
}
