package com.selrato.tenmate.fusionpictures.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.selrato.glview.gl.GLView;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.fusionpictures.data.FusionInfo;
import com.selrato.tenmate.ui.view.TileImageView;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One material placed on the fusion: a GLScaleView that knows the media item it came from.
 * <p>
 * MaterialInfo.parameter holds (scale, angle in radians, x offset / canvas width, y offset /
 * canvas height), the offsets measured from the canvas centre. A material given such a parameter
 * is placed by it; otherwise it is fitted into mustScale of the canvas.
 * <p>
 * Serializable only so it can ride in a Bundle between pages of one process; its fields are not
 * written out.
 */
public class MaterialView extends GLScaleView implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient MediaItem mMediaItem;
    private transient FusionInfo.MaterialInfo mMaterialInfo;
    private transient Materials.OnTouchMaterialListener mTouchListener;

    /** Placement waiting for a known canvas size (the canvas was not laid out yet). */
    private transient boolean mPendingInit = false;
    private transient float mInitRotation;
    private transient float mInitScale;

    public MaterialView(AbstractGalleryActivity activity, int canvasWidth, int canvasHeight,
            MediaItem item, TileImageView.Model model, FusionInfo.MaterialInfo info,
            float rotation, float mustScale) {
        super(activity);
        mMediaItem = item;
        mMaterialInfo = info;
        mInitRotation = rotation;
        mInitScale = mustScale;
        setModel(model);
        if (info != null) {
            setVisibility(info.visibility == 0 ? GLView.VISIBLE : GLView.INVISIBLE);
        }
        if (canvasWidth > 0 && canvasHeight > 0) {
            place(canvasWidth, canvasHeight);
        } else {
            mPendingInit = true;
        }
    }

    /** A copy sharing the image, with its own transform, for drawing with other parameters. */
    public MaterialView(MaterialView src) {
        this(src, false);
    }

    /**
     * @param deep true copies the image too, so the copy can be edited apart from src.
     */
    public MaterialView(MaterialView src, boolean deep) {
        super(src, deep);
        if (!deep) {
            // a shallow GLScaleView copy shares these; they are rewritten on every transform
            mTransform = new Matrix();
            mScaledTransform = new Matrix();
            invertMatrix = new Matrix();
            scaledInvertMatrix = new Matrix();
            rect = new RectF();
            scaledRect = new RectF();
            buttonRect = new RectF();
        }
        mMediaItem = src.mMediaItem;
        mMaterialInfo = src.mMaterialInfo;
        mPendingInit = src.mPendingInit;
        mInitRotation = src.mInitRotation;
        mInitScale = src.mInitScale;
        setVisibility(src.getVisibility());
    }

    private void place(int w, int h) {
        mPendingInit = false;
        ArrayList<Float> p = mMaterialInfo == null ? null : mMaterialInfo.parameter;
        if (p != null && p.size() >= 4) {
            ArrayList<Float> params = new ArrayList<Float>(p);
            params.set(2, p.get(2) * w);
            params.set(3, p.get(3) * h);
            initialize(w, h, mInitRotation, params, false);
        } else {
            initialize(w, h, mInitRotation, mInitScale);
        }
    }

    @Override
    public void setCanvasSize(int w, int h) {
        if (mPendingInit && w > 0 && h > 0) {
            place(w, h);
        } else {
            super.setCanvasSize(w, h);
        }
    }

    /** Releases the GL texture on pause; the bitmap stays, to be uploaded again when drawn. */
    public void releaseTexture() {
        if (mScreenNail != null) {
            mScreenNail.recycle(false);
        }
    }

    /** The model (adapter) holding the material's image. */
    public TileImageView.Model getModel() {
        return mModel;
    }

    public MediaItem getMediaItem() {
        return mMediaItem;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    /** A copy of the shown bitmap; the caller owns it and may recycle it. */
    public Bitmap getBitmapToDraw() {
        Bitmap bitmap = getBitmap();
        return bitmap == null || bitmap.isRecycled() ? null
                : bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The material's state for saving; the bitmap is the shown one, not a copy. */
    public FusionInfo.MaterialInfo getMaterialInfo() {
        FusionInfo.MaterialInfo info = new FusionInfo.MaterialInfo();
        info.filename = mMediaItem != null ? mMediaItem.getFilePath()
                : (mMaterialInfo != null ? mMaterialInfo.filename : null);
        ArrayList<Float> p = getParameters();
        if (mCanvasWidth > 0 && mCanvasHeight > 0) {
            p.set(2, p.get(2) / mCanvasWidth);
            p.set(3, p.get(3) / mCanvasHeight);
        }
        info.parameter = p;
        info.visibility = getVisibility() == GLView.VISIBLE ? 0 : 1;
        info.bitmap = getBitmap();
        info.outputPath = mMaterialInfo != null ? mMaterialInfo.outputPath : null;
        return info;
    }

    public Materials getParentMaterials() {
        GLView parent = getParentComponent();
        return parent instanceof Materials ? (Materials) parent : null;
    }

    /** Listener for touches when this material is shown without a Materials parent. */
    public void setOnTouchMaterialListener(Materials.OnTouchMaterialListener l) {
        mTouchListener = l;
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        boolean handled = false;
        if (mTouchListener != null && getParentMaterials() == null) {
            handled = mTouchListener.onTouch(this, event);
        }
        return super.onTouch(event) || handled;
    }

    /**
     * While an overlay (cut or filter view) is attached, one finger works on the overlay, so it
     * does not move the material; two fingers still zoom and rotate it.
     */
    @Override
    public boolean onTouchManagerUpdated(MotionEvent event) {
        if (getComponentCount() > 0 && mTouchManager.getPressCount() == 1) {
            return true;
        }
        return super.onTouchManagerUpdated(event);
    }
}
