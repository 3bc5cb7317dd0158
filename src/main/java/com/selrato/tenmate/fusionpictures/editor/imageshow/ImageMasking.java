/*
 * Lets the user trace a mask over the cropped photo and turns it into a photo-sized mask bitmap. A
 * touch down starts a view-space path and a bounds rectangle in original-image coordinates, moves
 * extend both, and lifting closes the path and pads the bounds. Lifting also pushes the stroke
 * width through this class's seekbar listener, which renders the mask, runs region extraction in
 * stroke mode, and stores the result as the local mask. Move and up depend on the path created by
 * the preceding down.
 */
package com.selrato.tenmate.fusionpictures.editor.imageshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.selrato.tenmate.R;
import com.selrato.tenmate.fusionpictures.image.RegionExtractor;

public class ImageMasking extends ImageGeometry {

    /**
     * Chooses stroke or fill for both the preview and the mask bitmap, and controls whether region
     * extraction runs.
     */
    private boolean strokeEnabled = true;
    /**
     * Set only by the seekbar listener, clamped to zero or more; used as the paint width and to
     * pad the bounds.
     */
    private int strokeWidth = 10;
    /**
     * Path in view coordinates; stays null until the first touch down, which also hides the
     * preview until then.
     */
    private Path maskPath;
    private RectF maskBounds;

    /**
     * On-screen rectangle the cropped image is fitted into; touchPoint reads it, so initImageRect
     * must run first.
     */
    private RectF imageRect;

    public ImageMasking(Context context) {
        super(context);
    }

    public ImageMasking(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.masking);
    }

    /**
     * Fits the crop into the view, keeping its aspect ratio and centring it. Example: a 100x200
     * crop in a 400x400 view is taller than the view, so width = 100*400/200 = 200 and offset =
     * 100, giving left 100, right 300, top 0, bottom 400.
     */
    protected void initImageRect() {

        RectF localCrop = getLocalCropBounds();
        imageRect = new RectF();
        boolean bCropMatch = (localCrop.height() / localCrop.width() > getHeight()
                / (float) getWidth());
        if(bCropMatch) {

            float width = localCrop.width() * getHeight() / localCrop.height();
            float offset = (getWidth() - width) / 2f;

            imageRect.top = 0;
            imageRect.bottom = getHeight();
            imageRect.left = offset;
            imageRect.right = imageRect.left + width;
        } else {
            float height = localCrop.height() * getWidth() / localCrop.width();
            float offset = (getHeight() - height) / 2f;

            imageRect.left = 0;
            imageRect.right = getWidth();
            imageRect.top = offset;
            imageRect.bottom = imageRect.top + height;
        }
    }

    @Override
    protected PointF touchPoint(float x, float y) {
        // Coordinates are made relative to the image's top-left corner; points left of or above it
        // clamp to 0.
        float left = (x > imageRect.left) ? (x - imageRect.left) : 0;
        float top = (y > imageRect.top) ? (y - imageRect.top) : 0;
        return new PointF(left, top);
    }

    @Override
    protected void setActionDown(float x, float y) {

        super.setActionDown(x, y);

        // Each new touch discards the previous path and bounds.
        maskPath = new Path();
        maskPath.moveTo(x, y);

        PointF pt = transPointToOriginal(x, y, true);
        maskBounds = new RectF(pt.x, pt.y, pt.x, pt.y);
    }

    @Override
    protected void setActionMove(float x, float y) {
        super.setActionMove(x, y);

        maskPath.lineTo(x, y);

        PointF pt = transPointToOriginal(x, y, true);
        maskBounds.union(pt.x, pt.y);
    }

    @Override
    protected void setActionUp() {
        super.setActionUp();

        RectF photoBounds = getLocalPhotoBounds();

        // Ends the path at the last tracked point before closing it.
        maskPath.lineTo(mCurrentX, mCurrentY);
        maskPath.close();

        PointF pt = transPointToOriginal(mCurrentX, mCurrentY, true);
        maskBounds.union(pt.x, pt.y);

        // widen the bounds by half the stroke width, staying inside the photo bounds
        float markerOffset = strokeWidth / 2f;
        // A side is widened only if the result stays within 0 and the photo's right or bottom
        // edge; otherwise it keeps its unpadded value. Example: with width 10, a left of 3 would
        // become -2, so it stays 3.
        maskBounds = new RectF(
                (maskBounds.left - markerOffset >= 0) ? maskBounds.left - markerOffset : maskBounds.left,
                (maskBounds.top - markerOffset >= 0) ? maskBounds.top - markerOffset : maskBounds.top,
                (maskBounds.right + markerOffset <= photoBounds.right) ? maskBounds.right + markerOffset : maskBounds.right,
                (maskBounds.bottom + markerOffset <= photoBounds.bottom) ? maskBounds.bottom + markerOffset : maskBounds.bottom);

        // Feeds the current width back through the listener, which renders and applies the
        // finished mask.
        getSeekbarListener().onNewValue(strokeWidth);
    }

    @Override
    protected int getLocalValue() {
        return strokeWidth;
    }

    @Override
    protected void drawShape(Canvas canvas, Bitmap image) {

        maskPaint.setAntiAlias(true);
        maskPaint.setFilterBitmap(true);
        maskPaint.setDither(true);
        maskPaint.setARGB(255, 255, 255, 255);

        drawTransformedCropped(canvas, image, maskPaint);
        if(maskPath != null) {
            drawMask(canvas, true);
        }
    }

    /**
     * One static Paint is shared by every instance and reconfigured on each draw.
     */
    private static final Paint maskPaint = new Paint();

    /**
     * With display true, draws the view-space path as a half-transparent dark overlay. Otherwise
     * it refreshes imageRect, maps the path into original coordinates, and draws it opaque.
     */
    private void drawMask(Canvas canvas, boolean display) {

        Path p = maskPath;
        if(!display) {
            // Converts the view-space path into original coordinates, written into originalPath.
            Path originalPath = new Path();

            initImageRect();
            transPathToOriginal(maskPath, originalPath, true);
            p = originalPath;
        }

        if(p != null) {
            Paint paint = new Paint();

            // aliasingのon/offわからないな
            if(display) {
                paint.setAntiAlias(true);
            }
            // Mask output is near-black in stroke mode and white in fill mode.
            int color = display ?
                    Color.argb(128, 1, 1, 1) : (strokeEnabled) ? Color.rgb(1, 1, 1) : Color.WHITE;
            paint.setColor(color);
            if(strokeEnabled) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(1);
            }
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);

            canvas.drawPath(p, paint);
        }
    }

    private RegionExtractor regionExtractor;

    final Bitmap createMaskBitmap() {
        // drawMask turns the path into original-image coordinates, so the mask has the photo's size
        RectF photoBounds = getLocalPhotoBounds();
        // The photo bounds are truncated to whole pixels.
        Bitmap bitmap = Bitmap.createBitmap((int) photoBounds.width(), (int) photoBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        drawMask(canvas, false);
        return bitmap;
    }

    @Override
    protected ImageShow.SeekbarListener getSeekbarListener() {

        // Any listener that is not this class's own is replaced, so lifting a finger always
        // reaches the masking logic.
        if(mSeekbarListener == null
                || !(mSeekbarListener instanceof ImageMasking.SeekbarListener)) {
            mSeekbarListener = new ImageMasking.SeekbarListener();
        }
        return mSeekbarListener;
    }

    public class SeekbarListener extends ImageShow.SeekbarListener {

        protected SeekbarListener() {
            super();
        }

        @Override
        public void onNewValue(int value) {

            // Negative values become a width of 0.
            strokeWidth = (value >= 0) ? value : 0;

            Bitmap filtersOnly = getMaster().getFiltersOnlyImage();
            Bitmap mask = createMaskBitmap();

            if(strokeEnabled) {

                // Created on first use and reused after that.
                if(regionExtractor == null) {
                    regionExtractor = new RegionExtractor();
                }
                regionExtractor.extractByMask(filtersOnly, mask, null);
            }

            //result設定
            setLocalMask(mask);

            super.onNewValue(value);
        }
    }

}
