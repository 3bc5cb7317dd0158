/*
 * Shows a magnifier over the touched image. onTouch records whether a finger is down and maps its
 * position through the view's inverse matrix into image coordinates, then asks for a redraw.
 * render draws only while touching and once a filtered bitmap exists. It turns that bitmap into a
 * texture, copies a region around the touch point into a square twice as large, and outlines the
 * square in white.
 */
package com.selrato.tenmate.fusionpictures.editor.process;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.selrato.glview.gl.GLCanvas;
import com.selrato.glview.gl.GLPaint;
import com.selrato.glview.texture.BitmapTexture;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;

/**
 * While the material is touched, shows a square of the filtered image around the finger at twice
 * its size, to judge fine detail. The side of the square is shared by all of them.
 */
public class ImageProcessZoom extends ImageProcessSlave {
    private static float sZoomedSize = 256;
    private static final GLPaint sFramePaint = new GLPaint();
    private boolean mTouching = false;
    // Touch point in image coordinates.
    private final float[] mTouch = new float[2];
    private BitmapTexture mTexture = null;
    private Bitmap mTextureBitmap = null;

    public ImageProcessZoom(Context context) {
        super(context);
    }

    public static void setZoomedSize(float size) {
        sZoomedSize = size;
    }

    @Override
    public boolean onTouch(MaterialView view, MotionEvent event) {
        int action = event.getActionMasked();
        // UP, CANCEL and any other action clear the flag, so the next render draws nothing.
        mTouching = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
        if (view != null) {
            mTouch[0] = event.getX();
            mTouch[1] = event.getY();
            // With a null view the previous point is kept.
            view.getInvertMatrix(false).mapPoints(mTouch);
        }
        invalidate();
        return true;
    }

    @Override
    public void render(GLCanvas canvas) {
        // The filtered image is requested on each render. Until one exists, getFilteredImage gives
        // null and nothing is drawn.
        requestFilteredImages();
        MaterialView material = (mRefMaterial != null) ? mRefMaterial.get() : null;
        Bitmap bitmap = getFilteredImage();
        if (!mTouching || material == null || bitmap == null || material.getImageWidth() <= 0) {
            return;
        }
        // The texture is rebuilt only when the bitmap object changes, and the old texture is
        // recycled first.
        if (mTexture == null || mTextureBitmap != bitmap) {
            if (mTexture != null) {
                mTexture.recycle();
            }
            mTexture = new BitmapTexture(bitmap);
            mTextureBitmap = bitmap;
        }
        // Bitmap pixels per image unit.
        float s = bitmap.getWidth() / (float) material.getImageWidth();
        // The source spans half image units and the target spans 2 × half, giving the 2× zoom.
        // With a 2000 px bitmap and image width 1000, s is 2. With sZoomedSize 256, the source
        // covers 128 units, or 256 bitmap pixels, and the target covers 256 units.
        float half = sZoomedSize / 2;
        float cx = mTouch[0], cy = mTouch[1];
        RectF source = new RectF((cx - half / 2) * s, (cy - half / 2) * s, (cx + half / 2) * s, (cy + half / 2) * s);
        RectF target = new RectF(cx - half, cy - half, cx + half, cy + half);
        canvas.drawTexture(mTexture, source, target);
        sFramePaint.setColor(Color.WHITE);
        sFramePaint.setLineWidth(2);
        canvas.drawLine(target.left, target.top, target.right, target.top, sFramePaint);
        canvas.drawLine(target.right, target.top, target.right, target.bottom, sFramePaint);
        canvas.drawLine(target.right, target.bottom, target.left, target.bottom, sFramePaint);
        canvas.drawLine(target.left, target.bottom, target.left, target.top, sFramePaint);
    }
}
