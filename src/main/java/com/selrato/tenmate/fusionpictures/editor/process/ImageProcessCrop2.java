/*
 * Implements an interactive crop tool. The user drags crop edges or corners over the image, can
 * lock an aspect ratio, and picks a crop shape from a popup menu. Touch events go from onTouch to
 * setActionDown, which picks the edges to drag from the touch point, and then to setActionMove.
 * setActionMove clamps each step to a minimum size, maps it back through the inverse view
 * transform and passes it to setCropBounds, which writes the result into geometry. Releasing the
 * finger commits geometry to the image preset. render draws rule-of-thirds guides, the shape
 * outline and edge handles, and filters the handles by dragFlags rotated to match the image
 * rotation.
 */
package com.selrato.tenmate.fusionpictures.editor.process;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.selrato.common.graphics.RegularShape;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.glview.gl.GLCanvas;
import com.selrato.glview.gl.GLPaint;
import com.selrato.glview.graphics.GLRegularShape;
import com.selrato.tenmate.R;
import com.selrato.tenmate.fusionpictures.editor.imageshow.GeometryMath;
import com.selrato.tenmate.fusionpictures.editor.imageshow.GeometryMetadata;
import com.selrato.tenmate.fusionpictures.editor.presets.ImagePreset;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;
import com.selrato.tenmate.fusionpictures.ui.UtilityMenu;

public class ImageProcessCrop2 extends ImageProcessSlave {
    // ============================================================================================
    // Variables
    // ============================================================================================
    private static int touchTolerance = 45;
    // The aspect ratio to keep while dragging:
    private float aspectX = 1, aspectY = 1;
    // Whether we are to maintain aspect ratio constraints
    // (true = keep current aspectX:aspectY, false = allow arbitrary changes).
    private boolean keepAspect = false;
    /**
     * Mask sized to the crop bounds, rebuilt by setCropBounds. The previous mask is recycled
     * before each replacement, and the field is set to null while the shape is Rectangle.
     */
    private Bitmap maskBitmap;
    private final Drawable cropHandle;
    private final int handleSize;
    private boolean isEnabled = true;
    /**
     * Static and shared by all instances, and recolored several times within each drawShape call.
     */
    private static final GLPaint paint = new GLPaint();

    GeometryMetadata geometry = new GeometryMetadata();
    /**
     * Current crop rectangle in the coordinates stored in geometry. transRect maps it to view
     * coordinates for hit testing and dragging.
     */
    RectF cropBounds;

    // Touch state
    float downX, downY;
    /**
     * Position of the previous touch event, so each move applies only the delta since that event.
     */
    float lastX, lastY;
    ImageProcessGeometry.MODES mode;
    /**
     * Bit set of DragFlag values chosen at touch down, used while dragging. It is cleared on touch
     * up, which makes drawShape show every handle again.
     */
    private int dragFlags;

    private RegularShape.ShapeType shapeType = RegularShape.ShapeType.Rectangle;

    private float strokeOffset = 0.0f;
    private final Paint strokePaint;
    private final int overlayColor = Color.argb(128, 255, 255, 255);

    // Bit flags for the edges being dragged
    private static final class DragFlag {
        /**
         * Edge bits run left, top, right, bottom in clockwise order, so rotateFlags can rotate
         * them as a 4-bit ring.
         */
        static final int LEFT_EDGE = 1;
        static final int TOP_EDGE = 2;
        static final int RIGHT_EDGE = 4;
        static final int BOTTOM_EDGE = 8;
        /**
         * Sits above the 0xf edge mask, so rotateFlags leaves it untouched.
         */
        static final int DRAG_CROP = 16;
    }

    // ============================================================================================
    // Construction
    // ============================================================================================
    public ImageProcessCrop2(Context context) {
        super(context);
        Resources res = context.getResources();
        // drawHandle casts this drawable to BitmapDrawable, so the resource must be a bitmap.
        cropHandle = res.getDrawable(R.drawable.camera_crop);
        handleSize = (int) res.getDimension(R.dimen.crop_indicator_size);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(overlayColor);
        strokePaint.setStrokeWidth(2.0f);
    }

    // ============================================================================================
    // Implementation
    // ============================================================================================
    @Override
    public void setMaterial(MaterialView material) {
        super.setMaterial(material);
        geometry = material.getGeometry();
        // The crop starts as a copy of the material's rect, so later edits do not change the
        // material's own rect.
        cropBounds = new RectF(material.getRect());
    }

    @Override
    protected UtilityMenu initUtilityMenu(View button) {
        return new CropMenu(button);
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.crop);
    }

    public static void setTouchTolerance(int tolerance) {
        touchTolerance = tolerance;
    }

    /**
     * Turns on the aspect lock with ratio x:y. The current bounds are not resized here; the ratio
     * is enforced on the next drag and in setCropBounds.
     */
    public void apply(float x, float y) {
        keepAspect = true;
        aspectX = x;
        aspectY = y;
        saveAndSetPreset();
        invalidate();
    }

    /**
     * Triangle, star and heart shapes force a 1:1 ratio through apply. Rectangle and oval remove
     * the aspect lock.
     */
    public void applyShape() {
        keepAspect = false;
        if(shapeType != RegularShape.ShapeType.Rectangle && shapeType != RegularShape.ShapeType.Oval)
            apply(1.0f, 1.0f);
        else
            applyClear();
    }

    /**
     * Turns the lock back on with the most recent aspectX:aspectY, which is 1:1 if apply was never
     * called.
     */
    public void applyOriginal() {
        keepAspect = true;
        saveAndSetPreset();
        invalidate();
    }

    public void applyClear() {
        keepAspect = false;
        saveAndSetPreset();
        invalidate();
    }

    // The minimum height or width for a crop rectangle:
    // a tenth of the shorter side of the view.
    private float minCropSize() {
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        // For example, a 1080x1920 view gives a minimum of 108.
        return Math.min(bounds.width(), bounds.height()) * 0.1f;
    }

    protected RectF getLocalCropBounds() {
        return geometry.getPreviewCropBounds();
    }

    // Modify the crop bounds, enforcing aspect and minimum size
    public void setCropBounds(RectF cropBounds) {
        RectF bounds = new RectF(cropBounds);
        float minsize = minCropSize();
        float ax = aspectX, ay = aspectY;
        if (keepAspect) {
            // With the lock on, the minimum is divided by ax*ay so that ax*minsize and ay*minsize
            // hold the ratio. For example, a base of 80 with a 4:3 ratio gives 80/12 ≈ 6.67, so
            // the smallest allowed rectangle is about 26.7 by 20.
            minsize /= ax * ay;
        }
        float newWidth = bounds.width();
        float newHeight = bounds.height();
        if (keepAspect) {
            // If either side is below its minimum, both sides are reset together, which keeps the
            // locked ratio exact.
            if (newWidth < ax * minsize || newHeight < ay * minsize) {
                newWidth = ax * minsize;
                newHeight = ay * minsize;
            }
        }
        else {
            if (newWidth < minsize) {
                newWidth = minsize;
            }
            if (newHeight < minsize) {
                newHeight = minsize;
            }
        }
        // The top-left corner stays fixed, so enlarging to the minimum only moves the right and
        // bottom edges.
        bounds.set(bounds.left, bounds.top, bounds.left + newWidth, bounds.top + newHeight);
        this.cropBounds = bounds;
        geometry.setCropBounds(bounds);
        // Any shape other than Rectangle gets a mask of the new size, rounded to the nearest
        // pixel.
        if(shapeType != RegularShape.ShapeType.Rectangle) {
            if (maskBitmap != null)
                maskBitmap.recycle();
            maskBitmap = RegularShape.getMaskImage(RegularShape.ShapeType.Oval, (int) (bounds.width() + 0.5f), (int) (bounds.height() + 0.5f));
        } else {
            if (maskBitmap != null) {
                maskBitmap.recycle();
                maskBitmap = null;
            }
        }
        invalidate();
    }

    private void drawHandle(GLCanvas canvas, Drawable handle,
                            float targetCenterX, float targetCenterY)
    {
        // Centers a handleSize square on the target point, truncating the center to int first. For
        // example, size 40 at (100.7, 50) gives left 80 and top 30.
        int left   = (int) targetCenterX - handleSize/2;
        int top    = (int) targetCenterY - handleSize/2;
        handle.setBounds(left, top, left + handleSize, top + handleSize);

        BitmapDrawable drawable = (BitmapDrawable)handle;
        Bitmap bm = drawable.getBitmap();
        canvas.drawBitmap(bm, new RectF(handle.getBounds()), new GLPaint());
    }

    @Override
    public boolean onTouch(MaterialView view, MotionEvent event) {
        // Every event is consumed, since the method always returns true, and every event triggers
        // a redraw.
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setActionDown(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                setActionMove(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger ends the drag and commits the new geometry to the preset.
                setActionUp();
                saveAndSetPreset();
                break;
            // Cancel and pointer events only reset the mode; dragFlags keeps its value.
            default:
                setNoAction();
                break;
        }

        invalidate();

        return true;
    }

    // ============================================================================================
    // Events
    // ============================================================================================
    protected void setActionDown(float x, float y) {
        downX = x;
        downY = y;
        lastX = x;
        lastY = y;
        // The mode is set before the null check, so it records the down event even when no view is
        // attached.
        mode = ImageProcessGeometry.MODES.DOWN;

        MaterialView view = mRefMaterial.get();
        if(view == null) return;

        // The crop rectangle in view coordinates
        RectF cropBounds = view.transRect(this.cropBounds);

        // Here we compute which edges we are near:
        dragFlags = 0;
        // For each axis, only the nearer edge is chosen. Left wins only when it is strictly closer
        // than right. For example, with edges at 100 and 300 and a tolerance of 45, x=120 grabs
        // left, x=290 grabs right, and x=200 grabs neither.
        float adx = Math.abs(x - cropBounds.left);
        float bdx = Math.abs(x - cropBounds.right);
        if (adx <= touchTolerance && adx < bdx)
            dragFlags |= DragFlag.LEFT_EDGE;
        else if (bdx <= touchTolerance)
            dragFlags |= DragFlag.RIGHT_EDGE;

        float ady = Math.abs(y - cropBounds.top);
        float bdy = Math.abs(y - cropBounds.bottom);
        if (ady <= touchTolerance && ady < bdy)
            dragFlags |= DragFlag.TOP_EDGE;
        else if (bdy <= touchTolerance)
            dragFlags |= DragFlag.BOTTOM_EDGE;
        // A touch inside the rectangle that is not near any edge drags the whole crop.
        if (cropBounds.contains(x, y) && dragFlags == 0) {
            dragFlags = DragFlag.DRAG_CROP;
        }

        // With the lock on, a single grabbed edge becomes a corner, because an aspect-locked
        // resize needs one horizontal and one vertical edge. Each check compares against a single
        // bit, so a flag already promoted is not promoted again.
        if (keepAspect && dragFlags != DragFlag.DRAG_CROP) {
            if (dragFlags == DragFlag.LEFT_EDGE) dragFlags = dragFlags | DragFlag.TOP_EDGE;
            if (dragFlags == DragFlag.TOP_EDGE) dragFlags = dragFlags | DragFlag.LEFT_EDGE;
            if (dragFlags == DragFlag.RIGHT_EDGE) dragFlags = dragFlags | DragFlag.BOTTOM_EDGE;
            if (dragFlags == DragFlag.BOTTOM_EDGE) dragFlags = dragFlags | DragFlag.RIGHT_EDGE;
        }

        invalidate();
    }

    protected void setActionMove(float x, float y) {
        // Moves that start with no edge or inside flag set are ignored, except for updating the
        // last position.
        if ( dragFlags != 0 ) {
            float dx = x - lastX;
            float dy = y - lastY;
            MaterialView view = mRefMaterial.get();

            // The crop rectangle in view coordinates
            RectF cropBounds = view.transRect(this.cropBounds);

            float minSize = minCropSize();

            float scaleFactor = geometry.getScaleFactor();

            // Get the displacement in image coordinates:
            dx = dx / scaleFactor;
            dy = dy / scaleFactor;

            int activeEdges = dragFlags;

            // If we are corner dragging with the ratio held,
            // also hold the cross edge for the lateral dragging:

            if (keepAspect && activeEdges != DragFlag.DRAG_CROP) {
                if (activeEdges == DragFlag.LEFT_EDGE) activeEdges = activeEdges | DragFlag.TOP_EDGE;
                if (activeEdges == DragFlag.TOP_EDGE) activeEdges = activeEdges | DragFlag.LEFT_EDGE;
                if (activeEdges == DragFlag.RIGHT_EDGE)
                    activeEdges = activeEdges | DragFlag.BOTTOM_EDGE;
                if (activeEdges == DragFlag.BOTTOM_EDGE)
                    activeEdges = activeEdges | DragFlag.RIGHT_EDGE;
            }

            // Each dragged edge is clamped so it stays at least minSize from the opposite edge.
            // For example, with left=100, right=300, minSize=80 and dx=150, the result is min(250,
            // 220) - 100 = 120.
            if (activeEdges != DragFlag.DRAG_CROP) {
                // Constrain to extend at least one "standard size minimum":
                if ( (activeEdges & DragFlag.LEFT_EDGE) != 0 )
                    dx = Math.min(cropBounds.left + dx,cropBounds.right - minSize)
                            - cropBounds.left;
                if ( (activeEdges & DragFlag.TOP_EDGE) != 0 )
                    dy = Math.min(cropBounds.top + dy,cropBounds.bottom - minSize)
                            - cropBounds.top;
                if ( (activeEdges & DragFlag.RIGHT_EDGE) != 0 )
                    dx = Math.max(cropBounds.right + dx,cropBounds.left  + minSize)
                            - cropBounds.right;
                if ( (activeEdges & DragFlag.BOTTOM_EDGE) != 0 )
                    dy = Math.max(cropBounds.bottom + dy,cropBounds.top  + minSize)
                            - cropBounds.bottom;

                // Here activeEdges is always one of the four corners: at most one horizontal and
                // one vertical edge can be set, and single edges were promoted earlier.
                if (keepAspect) {
                    // the crop in view coordinates, as the offsets below and the inverse mapping
                    RectF bounds = cropBounds;
                    float[] o = new float[] { bounds.left, bounds.bottom };
                    float[] e = new float[] { bounds.right, bounds.top };

                    // Dragging the top-left or bottom-right corner uses the diagonal from top-left
                    // to bottom-right. The other two corners use the diagonal from bottom-left to
                    // top-right.
                    if (dragFlags == (DragFlag.LEFT_EDGE|DragFlag.TOP_EDGE)
                            || dragFlags == (DragFlag.RIGHT_EDGE|DragFlag.BOTTOM_EDGE)) {
                        // FLIP 'O' and 'E' along the y=x axis:
                        o[1] = bounds.top;
                        e[1] = bounds.bottom;
                    }

                    float distance;
                    float[] diff = new float[] { o[0] - e[0], o[1] - e[1] };
                    float[] usableDiff = GeometryMath.normalize(diff);
                    float[] diffForMag = new float[] { dx, dy };
                    // Only the part of the drag along the chosen diagonal is kept. Because the
                    // corner moves along that diagonal, the rectangle keeps its width-to-height
                    // ratio.
                    distance = GeometryMath.scalarProjection(diffForMag, usableDiff);

                    // Take out the portion of the diagonals
                    // (using linear projection):

                    float nx = usableDiff[0] * distance;
                    float ny = usableDiff[1] * distance;

                    // Undo the scale factor:
                    nx = nx * scaleFactor;
                    ny = ny * scaleFactor;

                    RectF rc = null;

                    // The corner opposite the dragged one stays fixed, and the dragged corner
                    // moves by (nx, ny).
                    if (activeEdges == (DragFlag.RIGHT_EDGE | DragFlag.BOTTOM_EDGE)) {
                        // Drag extends in down-right direction:
                        rc = new RectF(bounds.left, bounds.top, bounds.left
                                + bounds.width() + nx, bounds.top + bounds.height() + ny);

                    } else if (activeEdges == (DragFlag.LEFT_EDGE | DragFlag.BOTTOM_EDGE)) {
                        // Drag extends in down-left direction:
                        rc = new RectF(bounds.right - bounds.width() + nx, bounds.top, bounds.right,
                                bounds.top + bounds.height() + ny);

                    } else if (activeEdges == (DragFlag.LEFT_EDGE | DragFlag.TOP_EDGE)) {
                        // Drag extends in up-left direction:
                        rc = new RectF(bounds.right - bounds.width() + nx, bounds.bottom - bounds.height() + ny,
                                bounds.right, bounds.bottom);

                    } else if (activeEdges == (DragFlag.TOP_EDGE | DragFlag.RIGHT_EDGE)) {
                        // Drag extends in up-right direction:
                        rc = new RectF(bounds.left, bounds.bottom - bounds.height() + ny,
                                bounds.left + bounds.width() + nx, bounds.bottom);
                    }

                    // Map back through the inverse of the view transform:
                    Matrix m = view.getTransform();
                    Matrix invM = new Matrix();
                    // Matrix.mapRect returns false when the result is not axis-aligned. In that
                    // case, or when the transform cannot be inverted, the crop is left unchanged
                    // for this step.
                    if ( m.invert(invM) && invM.mapRect(rc) )
                        this.setCropBounds(rc);

                    this.lastX = x;
                    this.lastY = y;
                    mode = ImageProcessGeometry.MODES.MOVE;
                    // The early return skips the shared mapping below, which would otherwise map
                    // the bounds a second time.
                    return;
                }

                if ( (activeEdges & DragFlag.LEFT_EDGE) != 0 ) // edge dragging
                    cropBounds.left += dx;
                if ( (activeEdges & DragFlag.TOP_EDGE) != 0 )
                    cropBounds.top += dy;
                if ( (activeEdges & DragFlag.RIGHT_EDGE) != 0 )
                    cropBounds.right += dx;
                if ( (activeEdges & DragFlag.BOTTOM_EDGE) != 0 )
                    cropBounds.bottom += dy;
            }

            // Saves the promoted flags so drawShape highlights the matching handles.
            dragFlags = activeEdges;

            // Set the cropping to what we have accumulated,
            // mapped back through the inverse of the view transform:
            Matrix m = view.getTransform();
            Matrix invM = new Matrix();
            // The edge-adjusted view rectangle is mapped back to geometry coordinates. The results
            // of invert and mapRect are not checked on this path.
            m.invert(invM);
            invM.mapRect(cropBounds);

            this.setCropBounds(cropBounds);
        }

        this.lastX = x;
        this.lastY = y;
        mode = ImageProcessGeometry.MODES.MOVE;
    }

    protected void setActionUp() {
        mode = ImageProcessGeometry.MODES.UP;
        // Clearing the flags makes the next render show every handle.
        dragFlags = 0;
    }

    protected void setNoAction() {
        mode = ImageProcessGeometry.MODES.NONE;
    }

    // ============================================================================================
    // Rendering
    // ============================================================================================
    public void saveAndSetPreset() {
        ImagePreset oldPreset = getHistory().getLast();
        // When the last history entry already belongs to this tool (names compared ignoring case),
        // its preset is updated in place. A sequence of crop edits therefore makes one history
        // step.
        if (oldPreset != null && oldPreset.historyName().equalsIgnoreCase(getName())) {
            getImagePreset().setGeometry(geometry);
            resetImageCaches(this);
        } else if (geometry.hasModifications()) {
            ImagePreset preset = new ImagePreset(getImagePreset());
            preset.setGeometry(geometry);
            preset.setHistoryName(getName());
            preset.setIsFx(false);
            setImagePreset(preset, true);
        }
        invalidate();
    }

    @Override
    public void imageLoaded() {
        super.imageLoaded();
        applyOriginal();
    }

    @Override
    public void render(GLCanvas canvas) {
        if (getDirtyGeometryFlag()) {
            clearDirtyGeometryFlag();
        }
        requestFilteredImages();
        Bitmap bmp = getMaster().getFiltersOnlyImage();
        // The filtered image may not be ready yet. Requesting another frame retries until it
        // exists.
        if (bmp == null) {
            invalidate();
        } else
            drawShape(canvas, bmp);
    }

    protected void drawShape(GLCanvas canvas, Bitmap bmp) {
        MyDebugUtils.checkNotNull(mRefMaterial.get());
        canvas.save();
        paint.setColor(Color.argb(255, 255, 255, 255));
        float rot = geometry.getRotation();
        // The crop is placed in the bitmap's frame by geometry, and everything below is drawn
        // relative to it.
        RectF flatCrop = geometry.getCropBounds(bmp);

        paint.setColor(overlayColor);
        paint.setLineWidth(3);

        // rule of thirds guide lines
        float w = flatCrop.width() / 3;
        float h = flatCrop.height() / 3;
        float x = flatCrop.left  + w;
        float y = flatCrop.top + h;
        for (int i = 0; i < 2; i++) {
            canvas.drawLine(x, flatCrop.top, x, flatCrop.bottom, paint);
            x += w;
        }
        for (int i = 0; i < 2; i++) {
            canvas.drawLine(flatCrop.left, y, flatCrop.right, y, paint);
            y += h;
        }

        paint.setColor(overlayColor);
        paint.setLineWidth(3);
        int flags = decoder(dragFlags, rot);
        // draw shape
        paint.setColor(Color.argb(255, 255, 255, 255));
        // Rectangle has no case, so it draws only guides and handles. Star is drawn as a
        // Pentagram.
        switch (shapeType) {
            case Oval:
                GLRegularShape.draw(canvas, RegularShape.ShapeType.Oval, flatCrop, paint);
                break;
            case Triangle:
                GLRegularShape.draw(canvas, RegularShape.ShapeType.Triangle, flatCrop, paint);
                break;
            case Star:
                GLRegularShape.draw(canvas, RegularShape.ShapeType.Pentagram, flatCrop, paint);
                break;
            case Heart:
                GLRegularShape.draw(canvas, RegularShape.ShapeType.Heart, flatCrop, paint);
                break;
        }

        // With no drag in progress all four edge handles show. During a drag only the handles of
        // the dragged edges show, after correction for rotation.
        boolean showEverything = (flags == 0);
        if ((flags & DragFlag.TOP_EDGE) != 0 || showEverything) {
            drawHandle(canvas, cropHandle,
                    flatCrop.centerX(), flatCrop.top);
        }
        if ((flags & DragFlag.BOTTOM_EDGE) != 0 || showEverything) {
            drawHandle(canvas, cropHandle,
                    flatCrop.centerX(), flatCrop.bottom);
        }
        if ((flags & DragFlag.LEFT_EDGE) != 0 || showEverything) {
            drawHandle(canvas, cropHandle,
                    flatCrop.left, flatCrop.centerY());
        }
        if ((flags & DragFlag.RIGHT_EDGE) != 0 || showEverything) {
            drawHandle(canvas, cropHandle,
                    flatCrop.right, flatCrop.centerY());
        }
        canvas.restore();
    }


    private static int rotateFlags(int flags, int numRotations) {
        // The low four edge bits are rotated circularly by numRotations steps. Bits above them,
        // such as DRAG_CROP, are kept as they are.
        int edgeFlags = flags & 0xf;
        numRotations %= 4;
        // Each left shift moves left to top, top to right, right to bottom and bottom to left. For
        // example, RIGHT (4) with 3 steps gives (32 & 0xf) | (4 >> 1) = 2, which is TOP.
        int orientFlags = (flags & ~0xf) | ((edgeFlags << numRotations) & 0xf)
                | (edgeFlags >> (4 - numRotations));
        return orientFlags;
    }

    protected int constrainedRotation(float rotation) {
        // Truncates to a whole quarter turn, then maps negative values onto 0..270. For example,
        // -100 gives -100 / 90 = -1, then 3, which is 270, while 135 gives 90.
        int irotation = (int) (rotation % 360);
        irotation /= 90;
        if (irotation < 0) {
            irotation += 4;
        }
        irotation *= 90;
        return irotation;
    }

    protected int decoder(int flags, float rotation) {
        int rotationConstrained = constrainedRotation(rotation);
        switch (rotationConstrained) {
            case 90:
                // Rotating 3 steps undoes a 90-degree turn, so 90 and 270 use opposite step
                // counts.
                flags = rotateFlags(flags, 3);
                break;
            case 180:
                flags = rotateFlags(flags, 2);
                break;
            case 270:
                flags = rotateFlags(flags, 1);
                break;
        }
        return flags;
    }

    // ============================================================================================
    // Sub Classes
    // ============================================================================================
    public class CropMenu extends UtilityMenu {

        public CropMenu(View anchor) {
            super(anchor, R.id.aspect, R.menu.filtershow_menu_crop);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Each shape item sets the shape, relabels the anchor button and applies the shape's
            // aspect rule.
            Resources res = mButton.getContext().getResources();
            switch (item.getItemId()) {
                case R.id.crop_menu_rectangle:
                    shapeType = RegularShape.ShapeType.Rectangle;
                    mButton.setText(res.getString(R.string.shape_rectangle));
                    applyShape();
                    break;
                case R.id.crop_menu_triangle:
                    shapeType = RegularShape.ShapeType.Triangle;
                    mButton.setText(res.getString(R.string.shape_triangle));
                    applyShape();
                    break;
                case R.id.crop_menu_star:
                    shapeType = RegularShape.ShapeType.Star;
                    mButton.setText(res.getString(R.string.shape_star));
                    applyShape();
                    break;
                case R.id.crop_menu_oval:
                    shapeType = RegularShape.ShapeType.Oval;
                    mButton.setText(res.getString(R.string.shape_oval));
                    applyShape();
                    break;
                case R.id.crop_menu_heart:
                    shapeType = RegularShape.ShapeType.Heart;
                    mButton.setText(res.getString(R.string.shape_heart));
                    applyShape();
                    break;
            }
            // Unknown item ids change nothing, but they still redraw and report the click as
            // handled.
            invalidate();
            return true;
        }
    }
}
