package com.selrato.glview.texture;

import android.graphics.Bitmap;

/**
 * Texture of a bitmap owned by the caller: the texture never recycles it.
 */
public class BitmapTexture extends UploadedTexture {
    protected Bitmap mContentBitmap;

    public BitmapTexture(Bitmap bitmap) {
        mContentBitmap = bitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            setSize(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    @Override
    public BitmapTexture setOpaque(boolean opaque) {
        super.setOpaque(opaque);
        return this;
    }

    @Override
    protected Bitmap onGetBitmap() {
        return mContentBitmap;
    }

    @Override
    protected void onFreeBitmap(Bitmap bitmap) {
        // the bitmap belongs to the caller
    }

    public Bitmap getBitmap() {
        return mContentBitmap;
    }
}
