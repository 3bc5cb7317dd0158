/*
 * Shows an adjustable crop rectangle over a GL view: the rectangle is kept as fractions of the
 * view size, and touches move single edges or the whole box, while rendering draws its border,
 * edge handles, a translucent shape mask and a button under its lower-right corner. onTouch sets
 * drag bits on ACTION_DOWN, applies them to rect on ACTION_MOVE, and on ACTION_UP fires the button
 * listener and rebuilds the mask; renderBackground reads the same rect and dragMode. getRealRect
 * scales rect to pixels for hit tests, button layout, drawing and masks. The mask is rebuilt only
 * by resetMask, so during a drag it still shows the shape where the previous gesture ended.
 */
package com.selrato.glview.drawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.selrato.common.Utils;
import com.selrato.common.graphics.RegularShape;
import com.selrato.common.util.DeviceUtil;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.R;
import com.selrato.glview.gl.GLCanvas;
import com.selrato.glview.gl.GLPaint;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.texture.BitmapScreenNail;
import com.selrato.glview.texture.ResourceTexture;

import javax.microedition.khronos.opengles.GL11;

/**
 * The width and height given to the constructor are the pixel size that every fraction in rect is
 * scaled by; nothing here updates them later.
 */
public class HighlightRectangle extends GLView {
    public static final float UNSPECIFIED = -1.0f;
    // resources
    private static ResourceTexture handleTexture;
    /**
     * Both textures are static, so every instance shares the ones loaded with the first instance's
     * context.
     */
    private static ResourceTexture fixButtonTexture;
    RegularShape.ShapeType shapeType = RegularShape.ShapeType.None;
    /**
     * Pixel width divided by pixel height that drags must keep; UNSPECIFIED lets each edge move on
     * its own.
     */
    private float aspectRatio = UNSPECIFIED;
    // in percentage
    private RectF rect = new RectF(0.25f, 0.25f, 0.75f, 0.75f);
    private int width;
    private int height;
    /**
     * Reused by every getRealRect call, so a returned rectangle is overwritten by the next call.
     */
    private RectF cachedRealRect = new RectF();
    private PointF touchPoint = new PointF();
    private float lastTouchX;
    private float lastTouchY;
    private RectF fixButtonRect = new RectF();
    private Context context;
    private OnClickListener fixButtonClickListener;
    private static boolean useStencil = false;
    private Paint fillPaint = new Paint();
    private Paint maskPaint = new Paint();
    private BitmapScreenNail maskScreenNail;
    /**
     * Drag bits: 1 << 0 left edge, 1 << 1 top, 1 << 2 right, 1 << 3 bottom, 1 << 4 move the whole
     * rectangle; 0 while no drag is active.
     */
    private int dragMode = 0;
    private GLPaint borderPaint = new GLPaint();

    public HighlightRectangle(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
        // Loaded only when still null, so later instances reuse the first textures.
        if (handleTexture == null) {
            handleTexture = new ResourceTexture(context, R.drawable.camera_crop_holo);
        }
        if (fixButtonTexture == null) {
            fixButtonTexture = new ResourceTexture(context, R.drawable.filtershow_addpoint);
        }

        borderPaint.setColor(0xFF008AFF);
        borderPaint.setLineWidth(3.0f);
        maskPaint.setColor(0xFF008AFF);
        maskPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFF008AFF);
        fillPaint.setAlpha(100);
        fillPaint.setStyle(Paint.Style.FILL);

        initRectangle();
    }

    public void destroy() {
        if (maskScreenNail != null) {
            maskScreenNail.recycle(true);
            maskScreenNail = null;
        }
    }

    /**
     * Only stores the value; the rectangle is not reshaped here, and the ratio applies from the
     * next touch onward.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    private void initRectangle() {
        // r is the requested ratio in fraction space, and the longer side gets half-extent 0.3
        // (60% of the view). Example: aspectRatio 2 in a 1000x500 view gives r = 1.0, so
        // halfHeight = halfWidth = 0.3 and rect becomes 0.2..0.8 on both axes, which is 600x300
        // px.
        float r = (aspectRatio == UNSPECIFIED) ? 1.0f
                : (aspectRatio * height / width);
        float halfWidth;
        float halfHeight;
        if (r > 1) {
            halfWidth = 0.3f;
            halfHeight = halfWidth / r;
        } else {
            halfHeight = 0.3f;
            halfWidth = halfHeight * r;
        }
        rect.set(0.5f - halfWidth, 0.5f - halfHeight, 0.5f + halfWidth,
                0.5f + halfHeight);
    }

    public void setShapeType(RegularShape.ShapeType shapeType) {
        if (!shapeType.equals(this.shapeType)) {
            this.shapeType = shapeType;
            resetMask();
        }
    }

    public RegularShape.ShapeType getShapeType() {
        return shapeType;
    }

    public void setRectangle(RectF rect) {
        this.rect.set(rect);
        invalidate();
    }

    /**
     * Scales the fractional rect by the view size, e.g. rect.left 0.2 in a 1000 px wide view gives
     * 200.
     */
    public RectF getRealRect() {
        cachedRealRect.set(width * rect.left, height * rect.top, width
                * rect.right, height * rect.bottom);
        return cachedRealRect;
    }

    // hit check
    boolean touchHit = false;
    boolean fixButtonPressed = false;
    /**
     * Pixels kept between the fix button and the screen edges by layoutFixButton.
     */
    int fixButtonMargin = 20;

    private boolean hitsFixButton(MotionEvent event) {
        return fixButtonRect != null
                && (fixButtonRect.contains(event.getX(), event.getY()));
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        boolean processed = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                RectF rt = getRealRect();
                float x = event.getX();
                float y = event.getY();
                // Laid out before hitsFixButton below, so the press test uses the button's
                // position for the current rectangle.
                layoutFixButton(rt);

                // The move zone is the area more than 30 px inside every edge; a rectangle 60 px
                // wide or less has none, so it can only be grabbed by its edges.
                boolean horizontalCenter = (x > rt.left + 30 && x < rt.right - 30);
                boolean verticalCenter = (y > rt.top + 30 && y < rt.bottom - 30);
                if (horizontalCenter && verticalCenter) {
                    touchHit = true;
                    dragMode = (1 << 4);
                } else {
                    // Edge tests accept touches within 30 px outside the rectangle on the other
                    // axis, so handles drawn half outside the border still hit.
                    boolean horizontalHit = (y >= rt.top - 30 && y <= rt.bottom + 30);
                    boolean verticalHit = (x >= rt.left - 30 && x <= rt.right + 30);

                    if (horizontalHit) {
                        boolean left = Math.abs(x - rt.left) <= 30;
                        boolean right = Math.abs(x - rt.right) <= 30;
                        // When the rectangle is under 60 px wide both edges can match; the nearer
                        // one wins so a single touch never drags both.
                        if (left && right) {
                            if (Math.abs(x - rt.left) < Math.abs(x - rt.right)) {
                                left = true;
                                right = false;
                            } else {
                                right = true;
                                left = false;
                            }
                        }

                        if (left) {
                            dragMode |= (1 << 0);
                        }
                        if (right) {
                            dragMode |= (1 << 2);
                        }

                        // for sigle handle
                        if (aspectRatio != UNSPECIFIED && verticalHit) {
                            // With a fixed ratio one side handle also takes the nearer vertical
                            // edge, making it act as a corner, e.g. touching the left handle below
                            // the middle sets left and bottom.
                            dragMode |= (y > (rt.top + rt.bottom) / 2) ? (1 << 3) : (1 << 1);
                        }
                    }
                    if (verticalHit) {
                        boolean top = Math.abs(y - rt.top) <= 30;
                        boolean bottom = Math.abs(y - rt.bottom) <= 30;
                        if (top && bottom) {
                            if (Math.abs(y - rt.top) < Math.abs(y - rt.bottom)) {
                                top = true;
                                bottom = false;
                            } else {
                                bottom = true;
                                top = false;
                            }
                        }

                        if (top) {
                            dragMode |= (1 << 1);
                        }
                        if (bottom) {
                            dragMode |= (1 << 3);
                        }

                        // for sigle handle
                        if (aspectRatio != UNSPECIFIED && horizontalHit) {
                            dragMode |= (x > (rt.left + rt.right) / 2) ? (1 << 2) : (1 << 0);
                        }
                    }

                    // Only a touch near an edge drags it; one that sets no drag bit misses.
                    touchHit = dragMode != 0;
                }

                // Tested apart from touchHit, so one touch can both drag the rectangle and press
                // the button.
                fixButtonPressed = hitsFixButton(event);
                if (!touchHit) {
                    dragMode = 0;
                } else {
                    processed = true;
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                }

                // Returning false here leaves the touch unhandled by this view.
                if (!touchHit && !fixButtonPressed) {
                    processed = false;
                } else {
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!touchHit && !fixButtonPressed) {
                    processed = false;
                } else {
                    if (touchHit) {
                        // Movement is converted to fractions of the view, e.g. 50 px in a 1000 px
                        // wide view gives dx = 0.05.
                        float dx = (event.getX() - lastTouchX) / width;
                        float dy = (event.getY() - lastTouchY) / height;
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        RectF r = rect;
                        // Only a step of more than 1% rightward or downward counts here; such a
                        // step drops a pending button press further down.
                        boolean translate = dx > 0.01f || dy > 0.01f;

                        // move whole crop window
                        if ((dragMode & (1 << 4)) != 0) {
                            // The step is limited so the rectangle stays inside 0..1, e.g. left
                            // 0.1 with dx -0.2 becomes dx -0.1 and left ends at 0.
                            dx = Utils.clamp(dx, -r.left, 1f - r.right);
                            dy = Utils.clamp(dy, -r.top, 1f - r.bottom);
                            r.top += dy;
                            r.bottom += dy;
                            r.left += dx;
                            r.right += dx;
                        } else {
                            PointF pt = touchPoint;
                            // Edges jump to the finger's absolute position as a fraction, not to
                            // the previous edge plus the step.
                            pt.set(lastTouchX / width, lastTouchY / height);
                            // The limits below keep each side at least 16 px from the opposite
                            // one, using the edges as they were before this move.
                            float MIN_SIZE = 16.0f;
                            float minLeft = r.left + MIN_SIZE / width;
                            float maxRight = r.right - MIN_SIZE / width;
                            float minTop = r.top + MIN_SIZE / height;
                            float maxBottom = r.bottom - MIN_SIZE / height;

                            // dragging right line
                            if ((dragMode & (1 << 2)) != 0) {
                                r.right = Utils.clamp(pt.x, minLeft, 1f);
                            }
                            // dragging left line
                            if ((dragMode & (1 << 0)) != 0) {
                                r.left = Utils.clamp(pt.x, 0f, maxRight);
                            }
                            // dragging top line
                            if ((dragMode & (1 << 1)) != 0) {
                                r.top = Utils.clamp(pt.y, 0f, maxBottom);
                            }
                            // dragging bottom line
                            if ((dragMode & (1 << 3)) != 0) {
                                r.bottom = Utils.clamp(pt.y, minTop, 1f);
                            }

                            if (aspectRatio != UNSPECIFIED) {
                                // Converts the pixel ratio to fraction space, e.g. aspectRatio 1
                                // in a 1000x500 view gives 0.5.
                                float ratio = aspectRatio * height / width;
                                // First pass: grow the shorter side to match the ratio, moving the
                                // dragged edge where there is one.
                                if (r.width() / r.height() > ratio) {
                                    float newHeight = r.width() / ratio;
                                    if ((dragMode & (1 << 3)) != 0) {
                                        r.bottom = Utils.clamp(r.top + newHeight, minTop, 1f);
                                    } else {
                                        r.top = Utils.clamp(r.bottom - newHeight, 0f, maxBottom);
                                    }
                                } else {
                                    float newWidth = r.height() * ratio;
                                    if ((dragMode & (1 << 0)) != 0) {
                                        r.left = Utils.clamp(r.right - newWidth, 0f, maxRight);
                                    } else {
                                        r.right = Utils.clamp(r.left + newWidth, minLeft, 1f);
                                    }
                                }
                                // Second pass: when a clamp stopped the growth, the longer side
                                // shrinks instead. Example with ratio 1, right edge dragged, width
                                // 0.4, top 0.1, bottom 0.3: the first pass wants top -0.1 but it
                                // clamps to 0, giving height 0.3, so here right becomes left +
                                // 0.3.
                                if (r.width() / r.height() > ratio) {
                                    float newWidth = r.height() * ratio;
                                    if ((dragMode & (1 << 0)) != 0) {
                                        r.left = Utils.clamp(r.right - newWidth, 0f, maxRight);
                                    } else {
                                        r.right = Utils.clamp(r.left + newWidth, minLeft, 1f);
                                    }
                                } else {
                                    float newHeight = r.width() / ratio;
                                    if ((dragMode & (1 << 3)) != 0) {
                                        r.bottom = Utils.clamp(r.top + newHeight, minTop, 1f);
                                    } else {
                                        r.top = Utils.clamp(r.bottom - newHeight, 0f, maxBottom);
                                    }
                                }
                            }
                        }

                        // The button follows the rectangle so its hit area matches what is drawn.
                        layoutFixButton(getRealRect());
                        invalidate();
                        if (translate) {
                            fixButtonPressed = false;
                        }
                    }
                    // A press is dropped as soon as the finger leaves the button, so only a
                    // release on the button clicks.
                    if (fixButtonPressed) {
                        fixButtonPressed = hitsFixButton(event);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // A cancelled gesture neither clicks nor rebuilds the mask; it only clears the
                // drag state.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (fixButtonPressed && fixButtonClickListener != null) {
                        fixButtonClickListener.onClick(this);
                    }
                    resetMask();
                }
                dragMode = 0;
                invalidate();
                fixButtonPressed = false;
                touchHit = false;
                break;
            }
        }
        return processed;
    }

    public void setOnFixButtonClickListener(OnClickListener listener) {
        fixButtonClickListener = listener;
    }

    @Override
    protected void renderBackground(GLCanvas canvas) {
        RectF rt = getRealRect();
        // Stencil path: marks the rectangle with stencil value 1, then darkens only the pixels
        // outside it.
        if (useStencil) {
            GL11 gl11 = canvas.getGLInstance();
            gl11.glLineWidth(5.f);
            gl11.glEnable(GL11.GL_LINE_SMOOTH);
            gl11.glEnable(GL11.GL_STENCIL_TEST);
            gl11.glClear(GL11.GL_STENCIL_BUFFER_BIT);
            gl11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE);
            gl11.glStencilFunc(GL11.GL_ALWAYS, 1, 1);
            canvas.fillRect(rt.left, rt.top, rt.width(), rt.height(), 0);
            canvas.drawRect(rt.left, rt.top, rt.width(), rt.height(),
                    borderPaint);

            // Draws only where the stencil is not 1, so the dark overlay leaves the rectangle
            // clear.
            gl11.glStencilFunc(GL11.GL_NOTEQUAL, 1, 1);
            gl11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
            canvas.fillRect(0, 0, getWidth(), getHeight(), 0xA0000000);
            gl11.glDisable(GL11.GL_STENCIL_TEST);
        } else {

            canvas.drawRect(rt.left, rt.top, rt.width(), rt.height(), borderPaint);
        }

        float tvCenter = (rt.top + rt.bottom) / 2;
        float thCenter = (rt.left + rt.right) / 2;

        // All four handles show while idle; during an edge drag only the dragged ones show, and a
        // whole-rectangle move shows none.
        boolean drawAll = dragMode == 0;
        if ((dragMode & (1 << 2)) != 0 || drawAll) {
            handleTexture.draw(canvas, Math.round(rt.right
                            - handleTexture.getWidth() / 2),
                    Math.round(tvCenter - handleTexture.getHeight() / 2));
        }
        if ((dragMode & (1 << 0)) != 0 || drawAll) {
            handleTexture.draw(canvas, Math.round(rt.left
                            - handleTexture.getWidth() / 2),
                    Math.round(tvCenter - handleTexture.getHeight() / 2));
        }
        if ((dragMode & (1 << 1)) != 0 || drawAll) {
            handleTexture.draw(canvas, Math.round(thCenter
                            - handleTexture.getWidth() / 2),
                    Math.round(rt.top - handleTexture.getHeight() / 2));
        }
        if ((dragMode & (1 << 3)) != 0 || drawAll) {
            handleTexture.draw(canvas, Math.round(thCenter
                            - handleTexture.getWidth() / 2),
                    Math.round(rt.bottom - handleTexture.getHeight() / 2));
        }

        // draw mask
        if (maskScreenNail != null) {
            // The mask bitmap is view-sized and drawn from the origin, so its shape lines up with
            // getRealRect as it was when resetMask last ran.
            maskScreenNail.draw(canvas, 0, 0, maskScreenNail.getWidth(), maskScreenNail.getHeight());
        }
        if (fixButtonTexture != null && isVisible()) {
            drawFixButton(canvas);
        }
    }

    public float[] getKeyPoints() {
        return RegularShape.getKeyPoints(shapeType, rect);
    }

    /**
     * Draws the current shape into the caller's bitmap at the rectangle's pixel position, mapped
     * through transformMatrix.
     */
    public void drawMask(Bitmap mask, Matrix transformMatrix, boolean invert) {
        // Inverted drawing uses CLEAR to turn the shape's pixels transparent in the existing
        // bitmap; otherwise the shape is painted opaque, and the xfermode is reset because
        // maskPaint is reused between calls.
        if (invert) {
            maskPaint.setAlpha(255);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            maskPaint.setXfermode(null);
            maskPaint.setColor(0xff008aff);
        }
        Canvas c = new Canvas(mask);
        // Shape types other than the five listed, such as the default None, leave the bitmap
        // untouched.
        switch (shapeType) {
            case Rectangle:
            case Oval:
            case Triangle:
            case Star:
            case Heart: {
                c.save();
                c.concat(transformMatrix);
                RegularShape.draw(c, shapeType, getRealRect(), maskPaint);
                c.restore();
                break;
            }
        }
    }

    private void layoutFixButton(RectF rt) {
        // The button is right-aligned with the rectangle and sits just below its bottom edge.
        fixButtonRect.set(rt.right - fixButtonTexture.getWidth(), rt.bottom,
                rt.right, rt.bottom + fixButtonTexture.getHeight());
        // Bounds come from the display size, not the view size. Example: a 64 px button under a
        // rectangle ending at y 1900 on a 1920 px screen would end at 1964, past 1900, so it moves
        // up 64 px and overlaps the rectangle.
        Point size = DeviceUtil.getDisplaySize(context);
        int screenWidth = size.x;
        int screenHeight = size.y;
        if (fixButtonRect.left < fixButtonMargin) {
            fixButtonRect.offset(fixButtonMargin - fixButtonRect.left, 0);
        } else if (fixButtonRect.right > screenWidth - fixButtonMargin) {
            fixButtonRect.offset(screenWidth - fixButtonMargin
                    - fixButtonRect.right, 0);
        }

        if (fixButtonRect.top < fixButtonMargin) {
            fixButtonRect.offset(0, fixButtonMargin - fixButtonRect.top);
        } else if (fixButtonRect.bottom > screenHeight - fixButtonMargin) {
            fixButtonRect.offset(0, screenHeight - fixButtonMargin
                    - fixButtonRect.bottom);
        }
    }

    protected void drawFixButton(GLCanvas canvas) {
        if (fixButtonTexture != null) {
            // A translucent dark backing goes under the icon so it stays visible over any image.
            canvas.fillRect(fixButtonRect, 0xA00F0F0F);
            fixButtonTexture.draw(canvas, Math.round(fixButtonRect.left),
                    Math.round(fixButtonRect.top));
        } else {
            LogUtil.e("HighlightRectangle", "drawFixButton: button res is invalid");
        }
    }

    /**
     * Replaces the mask with a fresh transparent bitmap the size of the view and draws the shape
     * at the current rectangle in the translucent fill paint.
     */
    private void resetMask() {
        if (maskScreenNail != null) {
            maskScreenNail.recycle(true);
            maskScreenNail = null;
        }
        maskScreenNail = new BitmapScreenNail(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        maskScreenNail.setOpaque(false);
        drawShapeOnMask();
    }

    private void drawShapeOnMask() {
        if (maskScreenNail == null) {
            resetMask();
        }
        Canvas c = new Canvas(maskScreenNail.getBitmapTexture().getBitmap());
        switch (shapeType) {
            case Rectangle:
            case Oval:
            case Triangle:
            case Star:
            case Heart: {
                RegularShape.draw(c, shapeType, getRealRect(), fillPaint);
                break;
            }
        }
    }

    /**
     * A rectangle whose right is not past its left, or whose bottom is not past its top, counts as
     * invalid.
     */
    public boolean valid() {
        return !rect.isEmpty();
    }
}
