package com.selrato.glview.texture;

import android.graphics.Bitmap;

import com.selrato.glview.gl.GLCanvas;

/**
 * ScreenNail of a bitmap. The texture is made again after recycle() as long as the bitmap lives;
 * recycle(true) also recycles the bitmap, after which the nail is empty.
 */
public class BitmapScreenNail implements ScreenNail {
    private Bitmap mBitmap;
    private BitmapTexture mTexture;
    private boolean mOpaque = true;

    public BitmapScreenNail(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /** A copy with its own copy of the bitmap. */
    public BitmapScreenNail(BitmapScreenNail src) {
        Bitmap bitmap = src.mBitmap;
        mBitmap = (bitmap != null && !bitmap.isRecycled())
                ? bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true)
                : null;
        mOpaque = src.mOpaque;
    }

    public BitmapScreenNail setOpaque(boolean opaque) {
        mOpaque = opaque;
        if (mTexture != null) mTexture.setOpaque(opaque);
        return this;
    }

    public boolean isEmpty() {
        return mBitmap == null || mBitmap.isRecycled();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** The texture of the bitmap, null when the nail is empty. */
    public BitmapTexture getBitmapTexture() {
        if (mTexture == null && !isEmpty()) {
            mTexture = new BitmapTexture(mBitmap).setOpaque(mOpaque);
        }
        return mTexture;
    }

    @Override
    public int getWidth() {
        return isEmpty() ? 0 : mBitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return isEmpty() ? 0 : mBitmap.getHeight();
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int width, int height) {
        BitmapTexture texture = getBitmapTexture();
        if (texture != null) {
            canvas.drawTexture(texture, x, y, width, height);
        }
    }

    @Override
    public void recycle() {
        recycle(false);
    }

    public void recycle(boolean recycleBitmap) {
        if (mTexture != null) {
            mTexture.recycle();
            mTexture = null;
        }
        if (recycleBitmap && mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
