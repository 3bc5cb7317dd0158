package com.selrato.tenmate.ui;

import android.graphics.Bitmap;

import com.selrato.glview.texture.BitmapScreenNail;
import com.selrato.glview.texture.ScreenNail;
import com.selrato.tenmate.ui.view.TileImageView;

/**
 * A TileImageView.Model over one bitmap held in memory, drawn through a screen nail of that
 * bitmap.
 */
public class BitmapTileProvider implements TileImageView.Model {
    private Bitmap mBitmap;
    private BitmapScreenNail mScreenNail;
    private final int mMaxBackupSize;

    /**
     * @param maxBackupSize kept for copies; the nail always holds the whole bitmap.
     */
    public BitmapTileProvider(Bitmap bitmap, int maxBackupSize) {
        mBitmap = bitmap;
        mMaxBackupSize = maxBackupSize;
        mScreenNail = new BitmapScreenNail(bitmap);
    }

    @Override
    public ScreenNail getScreenNail() {
        return mScreenNail;
    }

    @Override
    public int getImageWidth() {
        return mBitmap == null ? 0 : mBitmap.getWidth();
    }

    @Override
    public int getImageHeight() {
        return mBitmap == null ? 0 : mBitmap.getHeight();
    }

    /**
     * Frees the nail's texture, and the bitmap too when recycleBitmap is true; the provider is
     * empty afterwards.
     */
    public synchronized void recycle(boolean recycleBitmap) {
        if (mScreenNail != null) {
            mScreenNail.recycle(recycleBitmap);
            mScreenNail = null;
        }
        if (recycleBitmap && mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = null;
    }

    @Override
    public BitmapTileProvider clone() {
        Bitmap copy = mBitmap == null ? null : mBitmap.copy(mBitmap.getConfig(), true);
        return new BitmapTileProvider(copy, mMaxBackupSize);
    }
}
