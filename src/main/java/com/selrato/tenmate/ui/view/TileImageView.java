package com.selrato.tenmate.ui.view;

import android.graphics.Matrix;

import com.selrato.glview.gl.GLCanvas;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.texture.BitmapScreenNail;
import com.selrato.glview.texture.ScreenNail;
import com.selrato.tenmate.fusionpictures.ui.GLScaleView;

/**
 * Draws one image, given by a Model, fitted into the view and centred, turned by its rotation.
 */
public class TileImageView extends GLView {
    /** Source of the image: its full size and a screen nail to draw. */
    public interface Model {
        int getImageWidth();

        int getImageHeight();

        ScreenNail getScreenNail();

        /** A copy that owns its own screen nail. */
        Model clone();
    }

    private Model mModel;
    private int mRotation;
    private final Matrix mMatrix = new Matrix();

    public void setModel(Model model, int rotation) {
        mModel = model;
        mRotation = rotation;
        invalidate();
    }

    public Model getModel() {
        return mModel;
    }

    public int getRotation() {
        return mRotation;
    }

    /** Width of the image as shown, that is after the rotation; -1 without a model. */
    public int getRotatedImageWidth() {
        if (mModel == null) return -1;
        return ((mRotation / 90) & 1) != 0 ? mModel.getImageHeight() : mModel.getImageWidth();
    }

    public int getRotatedImageHeight() {
        if (mModel == null) return -1;
        return ((mRotation / 90) & 1) != 0 ? mModel.getImageWidth() : mModel.getImageHeight();
    }

    /**
     * Scale that fits the rotated image into the view. Example: a 2000x1500 image in a 1080x1920
     * view gives min(0.54, 1.28) = 0.54.
     */
    public float getFitScale() {
        int w = getRotatedImageWidth(), h = getRotatedImageHeight();
        if (w <= 0 || h <= 0 || getWidth() <= 0 || getHeight() <= 0) return 1f;
        return Math.min(getWidth() / (float) w, getHeight() / (float) h);
    }

    @Override
    public void render(GLCanvas canvas) {
        ScreenNail nail = mModel == null ? null : mModel.getScreenNail();
        if (nail instanceof BitmapScreenNail && !((BitmapScreenNail) nail).isEmpty()) {
            int w = mModel.getImageWidth(), h = mModel.getImageHeight();
            float scale = getFitScale();
            // image centre to the origin, rotate, scale, then to the view centre
            mMatrix.reset();
            mMatrix.postTranslate(-w / 2f, -h / 2f);
            mMatrix.postRotate(mRotation);
            mMatrix.postScale(scale, scale);
            mMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
            canvas.save();
            try {
                canvas.multiplyMatrix(GLScaleView.matrixToArray(mMatrix), 0);
                ((BitmapScreenNail) nail).draw(canvas, 0, 0, w, h);
            } finally {
                canvas.restore();
            }
        }
        super.render(canvas);
    }
}
