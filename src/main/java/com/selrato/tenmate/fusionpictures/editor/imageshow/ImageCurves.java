/*
 * Reshapes the spline of a curves filter by touch. A touch is mapped from the screen into image
 * pixels, normalised to 0..1 with y flipped, and passed to the spline. After that the image caches
 * are reset and the view is redrawn. render() draws the same spline over the material as a
 * polyline. Both onTouch and render look the filter up again through getCurvesFilter(), so no
 * filter reference is held between calls.
 */
package com.selrato.tenmate.fusionpictures.editor.imageshow;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;

import com.selrato.glview.gl.GLCanvas;
import com.selrato.glview.gl.GLPaint;
import com.selrato.tenmate.R;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilter;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterCurves;
import com.selrato.tenmate.fusionpictures.editor.presets.ImagePreset;
import com.selrato.tenmate.fusionpictures.editor.process.ImageProcessSlave;
import com.selrato.tenmate.fusionpictures.editor.ui.Spline;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;

/**
 * Edits the tone curve of the current curves filter by touching the material: the material is the
 * unit square of the curve (input left to right, output bottom to top) and the touch moves the
 * nearest control point.
 */
public class ImageCurves extends ImageProcessSlave {
    /**
     * Number of line segments in the drawn curve, sampled at x = 0, 1/32, ..., 1.
     */
    private static final int STEPS = 32;
    /**
     * Reused on every frame: the colour is set once in the constructor, and the line width is set
     * in each render.
     */
    private final GLPaint mCurvePaint = new GLPaint();
    // Touch point in image coordinates.
    private final float[] mTouch = new float[2];

    public ImageCurves(Context context) {
        super(context);
        mCurvePaint.setColor(Color.WHITE);
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.curvesRGB);
    }

    /** The curves filter being edited: the master's current one, else the preset's. */
    private ImageFilterCurves getCurvesFilter() {
        // Without a master there is nothing to edit; every caller treats null as "do nothing".
        if (getMaster() == null) {
            return null;
        }
        // A curves filter that is open in the master wins. Otherwise the first curves filter in
        // the preset's order is used.
        ImageFilter current = getMaster().getCurrentFilter();
        if (current instanceof ImageFilterCurves) {
            return (ImageFilterCurves) current;
        }
        ImagePreset preset = getImagePreset();
        for (int i = 0; preset != null && i < preset.getCount(); i++) {
            if (preset.getFilter(i) instanceof ImageFilterCurves) {
                return (ImageFilterCurves) preset.getFilter(i);
            }
        }
        return null;
    }

    /** Puts the curve back to the identity. */
    public void resetCurve() {
        ImageFilterCurves filter = getCurvesFilter();
        if (filter != null) {
            filter.getSpline().reset();
            // Follows every spline change, just as in onTouch.
            resetImageCaches(this);
        }
        invalidate();
    }

    @Override
    public boolean onTouch(MaterialView view, MotionEvent event) {
        ImageFilterCurves filter = getCurvesFilter();
        // Returns false, leaving the event unhandled, when there is no view, filter or image size.
        // A zero size would otherwise divide by zero below.
        if (view == null || filter == null || view.getImageWidth() <= 0 || view.getImageHeight() <= 0) {
            return false;
        }
        mTouch[0] = event.getX();
        mTouch[1] = event.getY();
        // The inverse view matrix turns the screen point into image pixels before it is
        // normalised.
        view.getInvertMatrix(false).mapPoints(mTouch);
        // y is flipped because curve output grows upward while image y grows downward. Example: in
        // a 400 by 200 image, a touch at (100, 50) gives (0.25, 0.75).
        filter.getSpline().movePoint(mTouch[0] / view.getImageWidth(), 1f - mTouch[1] / view.getImageHeight());
        resetImageCaches(this);
        invalidate();
        return true;
    }

    @Override
    public void render(GLCanvas canvas) {
        // Requested on every frame, even when the early return below draws nothing.
        requestFilteredImages();
        // mRefMaterial may be unset, or its material may be gone; in either case nothing is drawn.
        MaterialView material = (mRefMaterial != null) ? mRefMaterial.get() : null;
        ImageFilterCurves filter = getCurvesFilter();
        if (material == null || filter == null) {
            return;
        }
        float w = material.getImageWidth();
        float h = material.getImageHeight();
        Spline spline = filter.getSpline();
        mCurvePaint.setLineWidth(Spline.getCurveWidth());
        // The polyline starts at x 0. Each step draws from the previous sample to the next, so
        // every sample is computed once.
        float px = 0, py = h * (1 - spline.getValue(0));
        for (int i = 1; i <= STEPS; i++) {
            float x = i / (float) STEPS;
            // Uses the same flip as onTouch: output 1 is drawn at y 0 (top) and output 0 at y h.
            float nx = w * x, ny = h * (1 - spline.getValue(x));
            canvas.drawLine(px, py, nx, ny, mCurvePaint);
            px = nx;
            py = ny;
        }
    }
}
