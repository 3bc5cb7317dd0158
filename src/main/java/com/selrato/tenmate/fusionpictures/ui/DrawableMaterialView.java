/*
 * Lets the user draw freehand strokes or type styled text over the fusion canvas, then turns the
 * result into new materials. Strokes go through DrawCurveTouchListener into an off-screen ARGB
 * bitmap wrapped by a BitmapTexture. Typed text is rendered into a StringTexture. Both sit in the
 * textures map, and render draws them while needsRedraw is set. setupViews builds the bottom
 * controls (mode menu, color picker, width seek bar, text box, undo, clear), which set currentMode
 * and the color and size for each mode. addDrawAsMaterial hands the text bitmap and the cropped
 * stroke bitmap to Materials, and destroy recycles both textures and the bitmap.
 */
package com.selrato.tenmate.fusionpictures.ui;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.common.base.Optional;
import com.selrato.common.data.MyArrayList;
import com.selrato.common.util.BitmapUtils;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.gl.GLCanvas;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.texture.BasicTexture;
import com.selrato.glview.texture.BitmapScreenNail;
import com.selrato.glview.texture.BitmapTexture;
import com.selrato.glview.texture.StringTexture;
import com.selrato.glview.texture.UploadedTexture;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.data.LocalImage;
import com.selrato.tenmate.fusionpictures.data.FusionInfo;
import com.selrato.tenmate.fusionpictures.image.RegionExtractor;
import com.selrato.tenmate.fusionpictures.widget.ColorPickerButton;
import com.selrato.tenmate.state.PhotoPageBottomControls;
import com.selrato.tenmate.ui.TileImageViewAdapter;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.Range;

/**
 * A GLView overlay sized to the materials area, in which touches either paint strokes or cycle
 * text typefaces depending on currentMode.
 */
public class DrawableMaterialView extends GLView {

    private static final String TAG = "DrawableMaterialView";
    /**
     * Initial color of the picker, and the fallback stroke color when switching back to freehand
     * with no remembered color.
     */
    public static final int DEFAULT_COLOR = Color.RED;
    private final AbstractGalleryActivity activity;
    private final Materials materials;

    /**
     * Textures keyed by draw-menu item id: the freehand id holds a BitmapTexture over
     * canvasBitmap, and the text id holds a StringTexture that drawText replaces on every text
     * change; render draws them in map iteration order.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, BasicTexture> textures = new HashMap<>();
    /**
     * Shared pixel store: curveTouchListener paints strokes into it and the freehand texture
     * uploads from it, so both must wrap this same instance.
     */
    private Bitmap canvasBitmap;

    private DrawCurveTouchListener curveTouchListener;
    /**
     * Static, so its color, typeface and size are shared by every instance and persist from one
     * draw session to the next.
     */
    private static TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

    /**
     * Middle of the view: text is drawn horizontally centered with its top edge here, and
     * free-draw material offsets are measured from it.
     */
    private PointF center;

    public DrawableMaterialView(final Materials materials) {
        this.activity = materials.getActivity();
        this.materials = materials;
        // Created before the touch listener and texture because both hold this bitmap.
        this.canvasBitmap = Bitmap.createBitmap(materials.getWidth(), materials.getHeight(), Bitmap.Config.ARGB_8888);
        this.curveTouchListener = new DrawCurveTouchListener(this, canvasBitmap);
        // When a stroke ends, the bottom controls are refreshed so undo and clear reflect the new
        // stroke.
        this.curveTouchListener.setOnTouchUpListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final GLView view, final MotionEvent event) {
                bottomControls.refresh();
                return true;
            }
        });
        // Bounds equal the bitmap size, so view coordinates line up one to one with canvasBitmap
        // pixels.
        layout(0, 0, materials.getWidth(), materials.getHeight());
        // Integer division, e.g. a 1081 x 720 area gives a center of (540, 360).
        this.center = new PointF(materials.getWidth() / 2, materials.getHeight() / 2);

        // Control setup failures are only logged, so the view and its freehand texture are still
        // created.
        try {
            setupViews();
        } catch (final Exception e) {
            LogUtil.e(TAG, "setupViews", e);
        }

        // freehand
        final BitmapTexture texture = new BitmapTexture(canvasBitmap);
        // Non-opaque so undrawn transparent pixels let the materials underneath show through.
        texture.setOpaque(false);
        textures.put(R.id.draw_menu_freehand, texture);

        activity.showCrouton(Style.INFO, R.string.enter_draw_mode_tips);
    }

    public boolean canUndo() {
        // True when a stroke can be undone or when the text box holds any characters.
        return curveTouchListener.canUndo() || (textBox.length() > 0);
    }

    public void destroy() {
        // Stops render from uploading or drawing while the textures are being recycled.
        needsRedraw = false;
        curveTouchListener.clear();

        for (final BasicTexture texture : textures.values()) {
            if (texture != null) {
                texture.recycle();
            }
        }
        textures.clear();

        // Skips a bitmap that is already recycled; nulling the field afterwards makes render
        // return early.
        if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
            canvasBitmap.recycle();
        }
        canvasBitmap = null;

        bottomControls.cleanup();
    }

    private void clearCanvas() {
        final Canvas canvas = new Canvas(canvasBitmap);
        // CLEAR mode writes fully transparent pixels; a normal blend of a transparent color would
        // leave the strokes untouched.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        needsRedraw = true;
    }

    /**
     * setText("") fires the text watcher, which rebuilds an empty string texture, and then the
     * strokes and bitmap pixels are wiped.
     */
    public void clearAll() {
        // erase text
        textBox.setText("");
        // freehand
        curveTouchListener.clear();
        clearCanvas();
    }

    @Override
    public void invalidate() {
        // Every invalidate refreshes the bottom controls, so undo and clear visibility track each
        // redraw request.
        bottomControls.refresh();
        super.invalidate();
    }

    /**
     * Volatile because drawing calls set it and render reads it. Only destroy sets it back to
     * false, so once set, every render re-uploads and draws.
     */
    private volatile boolean needsRedraw = true;

    @Override
    public void render(final GLCanvas canvas) {
        try {
            if (canvasBitmap == null || !needsRedraw) {
                return;
            }
            for (final BasicTexture texture : textures.values()) {
                if (texture instanceof BitmapTexture) {
                    // yield followed by updateContent under the render-thread lock makes the
                    // texture take the bitmap's current pixels, including strokes painted since
                    // the last frame.
                    activity.getGLRoot().lockRenderThread();
                    try {
                        texture.yield();
                        ((UploadedTexture) texture).updateContent(canvas);
                    } finally {
                        activity.getGLRoot().unlockRenderThread();
                    }
                    canvas.drawTexture(texture, 0, 0, texture.getWidth(), texture.getHeight());
                } else if (texture instanceof StringTexture) {
                    // Centers the text horizontally, e.g. center.x 540 and a 200-pixel-wide
                    // texture give x = 440, with the top at center.y.
                    canvas.drawTexture(texture,
                            (int) (center.x - texture.getWidth() / 2f),
                            (int) (center.y),
                            texture.getWidth(), texture.getHeight());
                }
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Text and freehand are added in two separately locked and separately caught phases, so a
     * failure in one does not stop the other.
     */
    public void addDrawAsMaterial() {
        // add text
        activity.getGLRoot().lockRenderThread();
        try {
            final StringTexture stringTexture = (StringTexture) textures.get(R.id.draw_menu_text);
            if (stringTexture != null) {
                final Bitmap bmp = stringTexture.getBitmap();
                if (bmp != null) {
                    addBitmapMaterial(bmp, null);
                }
                // The reported value is the text paint's stroke width, rounded.
                activity.sendEvent("edit", "add_material", "text_input", Math.round(textPaint.getStrokeWidth()));
            }
        } catch (final Exception e) {
            LogUtil.e(TAG, "addTextAsMaterial", e);
        } finally {
            activity.getGLRoot().unlockRenderThread();
        }

        // add free draw
        activity.getGLRoot().lockRenderThread();
        try {
            // Read as {x, y, width, height} of the drawn pixels, as the Rect built below shows.
            final int[] rect = RegionExtractor.getMaskBoundarySize(canvasBitmap);
            // Width and height must both exceed 4 pixels, so an empty canvas or a tiny dot adds
            // nothing; e.g. {10, 20, 3, 50} is rejected and logged.
            if (rect != null && rect.length == 4 && rect[0] >= 0 && rect[1] >= 0 && rect[2] > 4 && rect[3] > 4) {
                final Rect boundary = new Rect(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);
                final Bitmap cropped = BitmapUtils.cropBitmap(canvasBitmap, boundary, false);
                // Offset of the drawn area's center from the view center, e.g. a boundary spanning
                // x 100 to 300 with center.x 540 gives -340. It is then divided by the canvas
                // width and height and passed after the values 1 and 0.
                final float centerX = boundary.exactCenterX() - center.x;
                final float centerY = boundary.exactCenterY() - center.y;
                addBitmapMaterial(cropped, new MyArrayList<Float>(1f, 0f, centerX / materials.getCanvasWidth(), centerY / materials.getCanvasHeight()));
                // The reported value is the bounding-box area in pixels.
                activity.sendEvent("edit", "add_material", "draw_input", Math.round(rect[2] * rect[3]));
            } else {
                if (rect == null) {
                    LogUtil.e(TAG, "rect is null");
                } else {
                    LogUtil.e(TAG, String.format("wrong size: %d, %d (%d x %d)", rect[0], rect[1], rect[2], rect[3]));
                }
            }
        } catch (final Exception e) {
            LogUtil.e(TAG, "addFreeDrawAsMaterial", e);
        } finally {
            activity.getGLRoot().unlockRenderThread();
        }
    }

    /**
     * Wraps the bitmap in a tile adapter with a non-opaque screen nail and a visible MaterialInfo,
     * then adds it under a temporary LocalImage. A null parameter, as used for text, leaves the
     * placement to Materials, and any failure returns null.
     */
    private MaterialView addBitmapMaterial(final Bitmap bitmap, @Nullable final ArrayList<Float> parameter) {
        MaterialView added = null;
        try {
            final TileImageViewAdapter adapter = new TileImageViewAdapter();
            adapter.setScreenNail(new BitmapScreenNail(bitmap), bitmap.getWidth(), bitmap.getHeight());
            final BitmapScreenNail screen = (BitmapScreenNail) adapter.getScreenNail();
            screen.setOpaque(false);
            final FusionInfo.MaterialInfo materialInfo = new FusionInfo.MaterialInfo();
            materialInfo.parameter = parameter;
            materialInfo.visibility = View.VISIBLE;
            materialInfo.bitmap = bitmap;
            added = materials.addItem(LocalImage.getTempInstanceFromFilePath((GalleryApp) activity.getApplication()), adapter, materialInfo, 0f);
        } catch (final Exception e) {
            LogUtil.e(TAG, "addBitmapAsMaterial", e);
        }
        return added;
    }

    /**
     * The picker always shows the color, but it is applied to only one target: the shared text
     * paint (redrawing the text) in text mode, or the stroke listener otherwise.
     */
    public void setColor(final int color) {
        try {
            colorPicker.setColor(color);
            if (currentMode == R.id.draw_menu_text) {
                textPaint.setColor(color);
                redrawText();
            } else {
                curveTouchListener.setColor(color);
                invalidate();
            }
        } catch (final Exception e) {
            LogUtil.e(TAG, "setColor", e);
        }
    }

    /**
     * Holds the menu item id of the active draw mode; the touch listener and bottom-control rules
     * switch on it.
     */
    private int currentMode = R.id.draw_menu_freehand;

    /**
     * Allowed stroke widths in pixels for the freehand pen.
     */
    private Range<Float> strokeWidthRange = Range.<Float>between(0.5f, 60f);

    public void setStrokeWidth(int strokeWidth) {
        try {
            // Maps seek bar progress 0 to 200 onto 0 to 60, e.g. 80 gives 24. Progress 1 gives
            // 0.3, which lies below the range, so isAfter is true and it becomes 0.5.
            float floated = (strokeWidthRange.getMaximum() * (float) strokeWidth) / 200;
            if (strokeWidthRange.isAfter(floated)) {
                floated = strokeWidthRange.getMinimum();
            }
            curveTouchListener.setStrokeWidth(floated);
        } catch (final Exception e) {
            LogUtil.e(TAG, "setStrokeWidth", e);
        }
    }

    /**
     * Only updates the shared paint; an existing text texture keeps its old size until drawText
     * runs again.
     */
    public void setTextSize(final float textSize) {
        textPaint.setTextSize(textSize);
    }

    /**
     * A new listener is built on each call. It marks the materials modified on every event in
     * every mode before dispatching.
     */
    public OnTouchListener getTouchListener() {
        // returns touch listener
        return new GLView.OnTouchListener() {
            @Override
            public boolean onTouch(final GLView view, final MotionEvent event) {
                boolean handled = true;
                try {
                    materials.setModified(true);
                    switch (currentMode) {
                        case R.id.draw_menu_freehand:
                            handled = curveTouchListener.onTouch(view, event);
                            break;
                        case R.id.draw_menu_text:
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // Each touch-down in text mode advances to the next typeface;
                                // other text-mode events are reported as handled without action.
                                nextTypeface();
                            }
                            break;
                    }
                } catch (final Exception e) {
                    LogUtil.e(TAG, "onTouch", e);
                }
                return handled;
            }
        };
    }

    /**
     * Decides which bottom controls are visible for the current mode and state, and handles their
     * clicks.
     */
    private final PhotoPageBottomControls.Delegate bottomControlsDelegate = new PhotoPageBottomControls.Delegate() {
        @Override
        public boolean canDisplayBottomControls() {
            return true;
        }

        @Override
        public boolean canDisplayBottomControl(final int control) {
            switch (control) {
                case R.id.draw_cap_width_progress:
                    return currentMode == R.id.draw_menu_freehand || currentMode == R.id.draw_menu_text;
                case R.id.draw_textbox:
                    return currentMode == R.id.draw_menu_text;
                case R.id.bottom_control_input_mode:
                case R.id.bottom_control_select_color:
                    return true;
                case R.id.bottom_control_undo:
                    // Undo is offered only in freehand mode and only when a stroke exists to undo.
                    return currentMode == R.id.draw_menu_freehand && curveTouchListener.canUndo();
                case R.id.bottom_control_clear:
                    // Clear is offered in either mode whenever strokes or text exist.
                    return !curveTouchListener.isEmpty() || (textBox != null && textBox.length() > 0);
            }
            return false;
        }

        @Override
        public boolean onBottomControlClicked(final int control) {
            try {
                // Every case returns early except undo, whose break falls through to the undo call
                // after the switch.
                switch (control) {
                    case R.id.bottom_control_input_mode:
                        // pen mode
                        if (inputModeMenu != null && !inputModeMenu.isOpened()) {
                            inputModeMenu.openMenu();
                        }
                        return false;
                    case R.id.bottom_control_select_color:
                        // color picker
                        colorPicker.openMenu();
                        return false;
                    case R.id.bottom_control_undo:
                        break;
                    case R.id.bottom_control_clear:
                        // Clears only the content of the current mode: strokes and bitmap in
                        // freehand, text in text mode.
                        if (currentMode == R.id.draw_menu_freehand) {
                            if (curveTouchListener != null) {
                                curveTouchListener.clear();
                                clearCanvas();
                                invalidate();
                            }
                        } else if (currentMode == R.id.draw_menu_text) {
                            // Drops any pending IME composition before emptying the box; setText
                            // fires the watcher, and redrawText then redraws the empty text.
                            textBox.clearComposingText();
                            textBox.setText("");
                            redrawText();
                        }
                        return false;
                    case R.id.draw_cap_width_progress:
                    case R.id.draw_textbox:
                        return false;
                    default:
                        LogUtil.w(TAG, "unknown button:" + Integer.toHexString(control));
                        return false;
                }
                if (curveTouchListener != null) {
                    curveTouchListener.undo();
                }
            } catch (final Exception e) {
                LogUtil.e(TAG, "Error in bottom:", e);
            }
            return false;
        }

        @Override
        public void refreshBottomControlsWhenReady() {
            if (bottomControls != null) {
                // The refresh is posted to the UI thread because the controls are Android views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bottomControls.refresh();
                    }
                });
            }
        }
    };
    /**
     * Order in which nextTypeface cycles the styles; entry 0 is the default set in the static
     * block.
     */
    private static final Typeface[] typefaces = new Typeface[]{
            Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL),
            Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD),
            Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC),
            Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC),
            Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL),
            Typeface.create(Typeface.SERIF, Typeface.NORMAL),
            Typeface.create(Typeface.SERIF, Typeface.BOLD),
            Typeface.create(Typeface.SERIF, Typeface.ITALIC),
            Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC),
    };

    static {
        textPaint.setColor(Color.RED);
        textPaint.setTypeface(typefaces[0]);
        textPaint.setTextSize(30);
    }

    /**
     * Per instance, while the paint it updates is static, so a new view restarts the cycle from
     * the shared paint's current typeface.
     */
    private int typefaceIndex = 0;

    //region UI
    private EditText textBox;
    ColorPickerButton colorPicker;
    DrawModeMenu inputModeMenu;
    @SuppressLint("UseSparseArrays")
    private Map<Integer, Integer> colorsByMode = new HashMap<>();
    @SuppressLint("UseSparseArrays")
    private Map<Integer, Integer> progressByMode = new HashMap<>();
    private PhotoPageBottomControls bottomControls;

    private void setupViews() {
        final RelativeLayout galleryRoot = (RelativeLayout) activity.findViewById(R.id.gallery_root);
        // Without the gallery root no controls are built, and bottomControls, textBox and
        // colorPicker stay null.
        if (galleryRoot == null) {
            return;
        }
        bottomControls = new PhotoPageBottomControls(bottomControlsDelegate, activity, galleryRoot, R.layout.fusionpage_draw_bottom_controls);
        bottomControls.refresh();
        // Slide in from and out to 30 pixels below.
        bottomControls.setAnimations(
                new TranslateAnimation(0, 0, 30, 0),
                new TranslateAnimation(0, 0, 0, 30)
        );


        final SeekBar seekBar = (SeekBar) bottomControls.getControlLayout().findViewById(R.id.draw_cap_width_progress);
        // A max of 200 matches the divisor in setStrokeWidth. Progress 80 gives a 24-pixel stroke
        // and a text size of 80; later changes add 6 to the text size, so progress 80 then gives
        // 86.
        seekBar.setMax(200);
        seekBar.setProgress(80);
        setStrokeWidth(seekBar.getProgress());
        setTextSize(seekBar.getProgress());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            // Width and size change only when the thumb is released, not while it is dragged.
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                progressByMode.put(currentMode, seekBar.getProgress());
                switch (currentMode) {
                    case R.id.draw_menu_freehand:
                        setStrokeWidth(seekBar.getProgress());
                        break;
                    case R.id.draw_menu_text:
                        // The +6 offset keeps text at size 6 or more at progress 0.
                        setTextSize(seekBar.getProgress() + 6);
                        drawText(textBox.getText());
                        break;
                }
            }
        });

        inputModeMenu = new DrawModeMenu(bottomControls.getControlLayout());
        textBox = (EditText) bottomControls.getControlLayout().findViewById(R.id.draw_textbox);
        // Each edit rebuilds the string texture from the box's full current text.
        textBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                drawText(s);
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
        // The chosen color is remembered for the current mode before it is applied.
        final PopupMenu.OnMenuItemClickListener onMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                final Integer color = colorPicker.getColor();
                colorsByMode.put(currentMode, color);
                setColor(color);
                return true;
            }
        };
        colorPicker = new ColorPickerButton(bottomControls.getControlLayout(), R.id.bottom_control_select_color);
        colorPicker.setColor(DEFAULT_COLOR);
        colorPicker.setOnMenuItemClickListener(onMenuItemClickListener);

    }

    public void nextTypeface() {
        // Pre-increment, so the first tap selects index 1 (bold sans). The modulo wraps after nine
        // styles, e.g. typefaceIndex 9 selects 0.
        final Typeface tf = typefaces[++typefaceIndex % typefaces.length];
        textPaint.setTypeface(tf);
        redrawText();
    }

    private void redrawText() {
        drawText(textBox.getText());
    }

    /**
     * The old string texture is recycled and replaced while the render-thread lock is held; an
     * empty text still produces a new texture.
     */
    private synchronized void drawText(final CharSequence text) {
        activity.getGLRoot().lockRenderThread();
        try {
            if (textures.containsKey(R.id.draw_menu_text)) {
                final BasicTexture removed = textures.remove(R.id.draw_menu_text);
                if (removed != null) {
                    removed.recycle();
                }
            }
            textures.put(R.id.draw_menu_text, StringTexture.newInstance(text.toString(), textPaint));
            needsRedraw = true;
        } catch (final Exception e) {
            LogUtil.e(TAG, "drawText");
        } finally {
            activity.getGLRoot().unlockRenderThread();
        }
        // Called after unlocking, which also refreshes the bottom controls.
        invalidate();
    }

    //endregion UI

    final class DrawModeMenu extends UtilityMenu {
        /**
         * The label starts at freehand to match the initial currentMode.
         */
        public DrawModeMenu(final View root) {
            super(root, R.id.bottom_control_input_mode, R.menu.fusion_menu_draw);
            if (mButton != null) {
                mButton.setText(R.string.freehand);
            }
        }

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            try {
                final Resources resources = mButton.getContext().getResources();
                // The mode is switched first so that setColor applies the remembered color to the
                // new mode's target.
                currentMode = item.getItemId();
                if (colorsByMode.containsKey(currentMode)) {
                    setColor(colorsByMode.get(currentMode));
                }
                switch (item.getItemId()) {
                    case R.id.draw_menu_freehand:
                        mButton.setText(resources.getString(R.string.freehand));
                        if (progressByMode.containsKey(currentMode)) {
                            // Re-applies the remembered freehand color, or DEFAULT_COLOR if none,
                            // but only once a width has been stored for this mode.
                            curveTouchListener.setColor(Optional.fromNullable(colorsByMode.get(currentMode)).or(DEFAULT_COLOR));
                        }
                        break;
                    case R.id.draw_menu_text:
                        mButton.setText(resources.getString(R.string.text));
                        if (progressByMode.containsKey(currentMode)) {
                            // Restores the remembered text size with the same +6 offset the seek
                            // bar uses.
                            setTextSize(progressByMode.get(currentMode) + 6);
                        }
                        break;
                }
                invalidate();
            } catch (final Exception e) {
                LogUtil.e(TAG, "onMenuItemClick", e);
            }

            return true;
        }
    }
}
