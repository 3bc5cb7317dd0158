/*
 * Shows the crop of the master's filtered image, scaled to fit and centred in the view. It also
 * converts view points and paths into photo coordinates for the tools built on it. Geometry is
 * read from the master's preset on each call. Without a master or a preset, an empty
 * GeometryMetadata is used and the bounds fall back to the image size. Touches go through
 * setActionDown, setActionMove and setActionUp, which subclasses override, and each handled event
 * redraws. onDraw draws through drawShape, which subclasses can replace.
 */
package com.selrato.tenmate.fusionpictures.editor.imageshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selrato.tenmate.fusionpictures.editor.ImageShowMasterInterface;
import com.selrato.tenmate.fusionpictures.editor.ImageSlaveInterface;
import com.selrato.tenmate.fusionpictures.editor.presets.ImagePreset;

/**
 * A view that shows the crop of the master's image fitted and centred in it, and maps touches
 * between the view and the original image.
 */
public class ImageGeometry extends ImageShow implements ImageSlaveInterface {
    /**
     * Set by setMaster. Until then, geometry lookups use empty metadata and onDraw draws no image.
     */
    private ImageShowMasterInterface mMaster = null;
    /**
     * Down point and latest point of the current gesture, in view coordinates, kept for
     * subclasses.
     */
    protected float mTouchDownX, mTouchDownY;
    protected float mCurrentX, mCurrentY;
    /**
     * Only stored and returned here; setting it triggers a redraw.
     */
    private Bitmap mLocalMask = null;
    /**
     * FILTER_BITMAP_FLAG smooths the scaled crop drawn by drawShape.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ImageGeometry(Context context) {
        super(context);
    }

    public ImageGeometry(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ImageShowMasterInterface getMaster() {
        return mMaster;
    }

    @Override
    public void setMaster(ImageShowMasterInterface master) {
        mMaster = master;
    }

    public String getName() {
        return "Geometry";
    }

    private GeometryMetadata getGeometry() {
        ImagePreset preset = (mMaster != null) ? mMaster.getImagePreset() : null;
        // Returns the preset's own object, not a copy, so changing it changes the preset.
        return (preset != null) ? preset.mGeoData : new GeometryMetadata();
    }

    /** The photo bounds of the master's preset, or the size of its image when they are unset. */
    protected RectF getLocalPhotoBounds() {
        RectF bounds = getGeometry().getPhotoBounds();
        // Empty bounds, as on a new GeometryMetadata, are replaced by the full size of the
        // filtered image.
        if (bounds.isEmpty() && mMaster != null && mMaster.getFilteredImage() != null) {
            Bitmap image = mMaster.getFilteredImage();
            bounds.set(0, 0, image.getWidth(), image.getHeight());
        }
        return bounds;
    }

    protected RectF getLocalCropBounds() {
        RectF crop = getGeometry().getCropBounds();
        // An empty crop stands for the whole photo.
        return crop.isEmpty() ? getLocalPhotoBounds() : crop;
    }

    protected int getLocalValue() {
        return getValue();
    }

    public void setLocalMask(Bitmap mask) {
        mLocalMask = mask;
        invalidate();
    }

    public Bitmap getLocalMask() {
        return mLocalMask;
    }

    /** Where the crop is shown in the view: fitted and centred. */
    protected RectF getDisplayRect() {
        RectF crop = getLocalCropBounds();
        if (crop.isEmpty()) {
            // With no crop or photo size at all, the whole view is used.
            return new RectF(0, 0, getWidth(), getHeight());
        }
        // Example: a 400 by 200 crop in a 1000 by 1000 view gives s = min(2.5, 5) = 2.5. That
        // makes it 1000 by 500, drawn at left 0 and top 250.
        float s = GeometryMath.scale(crop.width(), crop.height(), getWidth(), getHeight());
        float w = crop.width() * s, h = crop.height() * s;
        float left = (getWidth() - w) / 2f, top = (getHeight() - h) / 2f;
        return new RectF(left, top, left + w, top + h);
    }

    /** View to original-image coordinates. */
    private Matrix getViewToOriginal() {
        Matrix m = new Matrix();
        RectF crop = getLocalCropBounds();
        RectF display = getDisplayRect();
        // Without sizes, the identity matrix is returned, so points pass through unchanged.
        if (!crop.isEmpty() && !display.isEmpty()) {
            // FILL maps the display rectangle exactly onto the crop. Because the display keeps the
            // crop's aspect ratio, x and y scale alike.
            m.setRectToRect(display, crop, Matrix.ScaleToFit.FILL);
        }
        return m;
    }

    /** A view point in original-image coordinates; clamp keeps it inside the photo. */
    protected PointF transPointToOriginal(float x, float y, boolean clamp) {
        float[] p = new float[] { x, y };
        getViewToOriginal().mapPoints(p);
        if (clamp) {
            RectF photo = getLocalPhotoBounds();
            // Each axis is clamped on its own, so a point beyond a corner lands on that corner.
            if (!photo.isEmpty()) {
                p[0] = Math.max(photo.left, Math.min(photo.right, p[0]));
                p[1] = Math.max(photo.top, Math.min(photo.bottom, p[1]));
            }
        }
        return new PointF(p[0], p[1]);
    }

    /** A view path in original-image coordinates, written into dst; clamp is ignored for paths. */
    protected void transPathToOriginal(Path src, Path dst, boolean clamp) {
        // The mapped path goes into dst; src is left as it is.
        src.transform(getViewToOriginal(), dst);
    }

    /** The point a touch at (x, y) stands for; subclasses may move it. */
    protected PointF touchPoint(float x, float y) {
        // The base version returns the touch point unchanged.
        return new PointF(x, y);
    }

    protected void setActionDown(float x, float y) {
        mTouchDownX = x;
        mTouchDownY = y;
        // The current point starts at the down point, so the offset from the down point is zero
        // until the finger moves.
        mCurrentX = x;
        mCurrentY = y;
    }

    protected void setActionMove(float x, float y) {
        mCurrentX = x;
        mCurrentY = y;
    }

    /**
     * A hook for subclasses; the base version does nothing.
     */
    protected void setActionUp() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setActionDown(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                setActionMove(event.getX(), event.getY());
                break;
            // The up position is recorded as a move first, so setActionUp sees the final point.
            case MotionEvent.ACTION_UP:
                setActionMove(event.getX(), event.getY());
                setActionUp();
                break;
            // Other actions, such as cancel or extra pointers, are left unhandled and cause no
            // redraw.
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /** Draws the crop of bitmap (any size of the photo) into the display rectangle. */
    protected void drawTransformedCropped(Canvas canvas, Bitmap bitmap, Paint paint) {
        if (bitmap == null) {
            return;
        }
        // The crop is scaled into this bitmap's pixels, so a smaller copy of the photo is cut at
        // the same region.
        RectF crop = getGeometry().getCropBounds(bitmap);
        if (crop.isEmpty()) {
            // An empty crop with no photo bounds draws the whole bitmap.
            crop = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        // The source edges are rounded to whole pixels; the destination is the fitted display
        // rectangle.
        canvas.drawBitmap(bitmap, new Rect(Math.round(crop.left), Math.round(crop.top),
                Math.round(crop.right), Math.round(crop.bottom)), getDisplayRect(), paint);
    }

    protected void drawShape(Canvas canvas, Bitmap image) {
        // By default the shape is just the cropped image, drawn with the filtering paint.
        drawTransformedCropped(canvas, image, mPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn over the base while there is no master or no filtered image.
        Bitmap image = (mMaster != null) ? mMaster.getFilteredImage() : null;
        if (image != null) {
            drawShape(canvas, image);
        }
    }
}
