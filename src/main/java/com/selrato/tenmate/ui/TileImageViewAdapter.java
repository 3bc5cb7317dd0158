package com.selrato.tenmate.ui;

import android.graphics.BitmapRegionDecoder;

import com.selrato.glview.texture.BitmapScreenNail;
import com.selrato.glview.texture.ScreenNail;
import com.selrato.tenmate.ui.view.TileImageView;

/**
 * A TileImageView.Model over a screen nail with a given image size, plus the region decoder of
 * the full image when one was loaded.
 */
public class TileImageViewAdapter implements TileImageView.Model {
    private ScreenNail mScreenNail;
    private int mImageWidth;
    private int mImageHeight;
    private BitmapRegionDecoder mRegionDecoder;
    private int mVersion;

    public TileImageViewAdapter() {
    }

    public synchronized void setScreenNail(ScreenNail nail, int width, int height) {
        mScreenNail = nail;
        mImageWidth = width;
        mImageHeight = height;
    }

    public synchronized void setRegionDecoder(BitmapRegionDecoder decoder) {
        mRegionDecoder = decoder;
    }

    public BitmapRegionDecoder getRegionDecoder() {
        return mRegionDecoder;
    }

    /** Format version of the fusion information the material came with. */
    public void setVersion(int version) {
        mVersion = version;
    }

    public int getVersion() {
        return mVersion;
    }

    /** Drops the nail and decoder without recycling them. */
    public synchronized void clear() {
        mScreenNail = null;
        mRegionDecoder = null;
        mImageWidth = 0;
        mImageHeight = 0;
    }

    @Override
    public ScreenNail getScreenNail() {
        return mScreenNail;
    }

    @Override
    public int getImageWidth() {
        return mImageWidth;
    }

    @Override
    public int getImageHeight() {
        return mImageHeight;
    }

    /** The copy gets its own copy of a bitmap nail; the region decoder is shared. */
    @Override
    public TileImageViewAdapter clone() {
        TileImageViewAdapter copy = new TileImageViewAdapter();
        ScreenNail nail = mScreenNail instanceof BitmapScreenNail
                ? new BitmapScreenNail((BitmapScreenNail) mScreenNail) : mScreenNail;
        copy.setScreenNail(nail, mImageWidth, mImageHeight);
        copy.mRegionDecoder = mRegionDecoder;
        copy.mVersion = mVersion;
        return copy;
    }
}
