/*
 * Renders the current editing state of an image on a GL canvas and links a SeekBar to the selected
 * filter's parameter. setImagePreset makes a preset current and derives two variants from it, one
 * with filters off (geometry only) and one with geometry off (filters only). On each render,
 * requestFilteredImages asks the ImageLoader for a bitmap for each of the three presets, and
 * drawImage scales the result and centres it in the view. select attaches this component to a
 * weakly held MaterialView and installs the seek bar listener, and unselect detaches it again.
 * SeekbarListener converts between seek bar progress and filter values, then triggers a re-render.
 */
package com.selrato.tenmate.fusionpictures.editor.process;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;

import com.selrato.common.util.LogUtil;
import com.selrato.glview.gl.GLCanvas;
import com.selrato.glview.gl.GLPaint;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.texture.BitmapTexture;
import com.selrato.tenmate.fusionpictures.editor.FilterShowInterface;
import com.selrato.tenmate.fusionpictures.editor.History;
import com.selrato.tenmate.fusionpictures.editor.ImageShowInterface;
import com.selrato.tenmate.fusionpictures.editor.ImageShowMasterInterface;
import com.selrato.tenmate.fusionpictures.editor.ImageStateAdapter;
import com.selrato.tenmate.fusionpictures.editor.PanelController;
import com.selrato.tenmate.fusionpictures.editor.UIController;
import com.selrato.tenmate.fusionpictures.editor.cache.ImageLoader;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilter;
import com.selrato.tenmate.fusionpictures.editor.imageshow.GeometryMath;
import com.selrato.tenmate.fusionpictures.editor.imageshow.GeometryMetadata;
import com.selrato.tenmate.fusionpictures.editor.presets.ImagePreset;
import com.selrato.tenmate.fusionpictures.editor.ui.SliderController;
import com.selrato.tenmate.fusionpictures.editor.ui.SliderListener;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;
import com.selrato.tenmate.fusionpictures.ui.Materials;
import com.selrato.tenmate.fusionpictures.ui.UtilityMenu;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * common logic for ImageShow* classes
 */
public class ImageShowProcess extends GLView implements ImageShowMasterInterface {
    /**
     * Static, so setTextSize and setTextPadding change the title bar of every instance at once;
     * render uses both for the bar height and the text position.
     */
    static protected int mTextSize = 24;
    static protected int mTextPadding = 20;
    private static int defaultBackgroundColor = Color.RED;
    // parameters for the "original" text that shows (or not) in various places
    private static int originalTextGravity = Gravity.CENTER_HORIZONTAL;
    private static int originalTextStyle = Typeface.ITALIC;
    private static int originalTextMargin = 8;
    private static int originalTextSize = 26;
    private static String originalText = "Original";
    protected Paint mPaint = new Paint();
    // image related information that's passed in by the "upstream" user
    private final boolean hiResEnabled = false;
    /**
     * Main preset that is displayed, added to history and edited by the seek bar; the two presets
     * below are rebuilt from it by updateImagePresets.
     */
    protected ImagePreset mImagePreset = null;
    /**
     * Variant of mImagePreset with filters disabled; geometryOnlyBitmap holds its rendered result.
     */
    protected ImagePreset mImageGeometryOnlyPreset = null;
    /**
     * Variant of mImagePreset with geometry disabled; filtersOnlyBitmap holds its rendered result.
     */
    protected ImagePreset mImageFiltersOnlyPreset = null;
    protected ImageLoader mImageLoader = null;
    private ImageFilter currentFilter = null;

    private boolean dirtyGeometryFlag = false;
    private String imageName = "";

    /**
     * Last non-null bitmaps the loader returned for each preset; a null result from the loader
     * never overwrites them, so the previous image stays visible.
     */
    private Bitmap geometryOnlyBitmap = null;
    private Bitmap filtersOnlyBitmap = null;
    private Bitmap filteredBitmap = null;


    private final boolean fastPreview = false;
    protected SliderController mSliderController = new SliderController();
    private History history = null;
    private History.HistoryAdapter historyAdapter = null;
    private ImageStateAdapter imageStateAdapter = null;
    /**
     * Screen rectangle of the last drawImage call; it is replaced with a new Rect each time, so a
     * caller holding an older one keeps the old bounds.
     */
    private Rect displayedBounds = new Rect();
    private boolean historyThrottled = false;
    private long lastHistoryTime = 0;
    private int pendingCount = 0;
    private final long quickHistoryDelayMs = 200;
    private final long historyDelayMs = 300;
    private int dragStartX = 0;
    private int dragStartY = 0;
    protected float mTouchX = 0;
    protected float mTouchY = 0;
    protected GestureDetector mGestureDetector = null;
    private boolean controlsVisible = false;
    private boolean showGeometryOnly = false;
    protected UIController.GestureListener mGestureListener;
    protected SeekbarListener mSeekbarListener;
    /**
     * A weak reference does not keep the material alive, so every use must handle get() returning
     * null.
     */
    protected WeakReference<MaterialView> mRefMaterial;
    /**
     * Target of invalidate(); it holds either a GLView or an Android View, weakly.
     */
    WeakReference<Object> imageViewRef;
    private SeekBar seekBar = null;
    private PanelController panelController = null;
    private Context context = null;
    private UtilityMenu utilityMenu = null;

    public ImageShowProcess() {
    }

    /**
     * Needs a non-null context, because the image state adapter is built from it here and
     * setGestureListener later builds its GestureDetector from the same field.
     */
    public ImageShowProcess(Context context) {
        this.context = context;
        this.imageStateAdapter = new ImageStateAdapter(context);
    }

    @Override
    public UtilityMenu getUtilityMenu(View parent) {
        // Built lazily on first request; because initUtilityMenu returns null in this class, the
        // field stays null here and initUtilityMenu runs again on every call.
        if (utilityMenu == null) {
            utilityMenu = initUtilityMenu(parent);
        }
        return utilityMenu;
    }

    protected UtilityMenu initUtilityMenu(View parent) {
        return null;
    }

    @Override
    public GeometryMetadata getGeometry() {
        // Requires a current preset; with mImagePreset null this throws NullPointerException
        // instead of returning an empty geometry.
        return new GeometryMetadata(mImagePreset.mGeoData);
    }

    public void setGeometry(GeometryMetadata geo) {
        // Silently does nothing until a preset with geometry data has been set.
        if (mImagePreset != null && mImagePreset.mGeoData != null) {
            mImagePreset.mGeoData.set(geo);
        }
    }

    /**
     * Static setters like this one change the value for all instances, not just the caller.
     */
    static public void setDefaultBackgroundColor(int color) {
        defaultBackgroundColor = color;
    }

    public int getDefaultBackgroundColor() {
        return defaultBackgroundColor;
    }

    static public void setTextSize(int textSize) {
        mTextSize = textSize;
    }

    static public void setTextPadding(int padding) {
        mTextPadding = padding;
    }

    static public void setOriginalTextMargin(int margin) {
        originalTextMargin = margin;
    }

    static public void setOriginalTextSize(int size) {
        originalTextSize = size;
    }

    static public void setOriginalText(String text) {
        originalText = text;
    }

    @Override
    public void setPanelController(PanelController controller) {
        this.panelController = controller;
    }

    @Override
    public PanelController getPanelController() {
        return this.panelController;
    }

    @Override
    public void setSeekBar(SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    @Override
    public void setCurrentFilter(ImageFilter currentFilter) {
        this.currentFilter = currentFilter;
    }

    @Override
    public ImageFilter getCurrentFilter() {
        return currentFilter;
    }

    @Override
    public Rect getDisplayedImageBounds() {
        return displayedBounds;
    }

    @Override
    public ImagePreset getImagePreset() {
        return mImagePreset;
    }

    @Override
    public Rect getParentRect() {
        Rect rect;
        // mRefMaterial is dereferenced without a null check, so setMaterial must have been called
        // first; a cleared reference or a material without parent materials yields an empty Rect.
        if (mRefMaterial.get() == null) {
            rect = new Rect();
        } else {
            Materials materials = mRefMaterial.get().getParentMaterials();
            if (materials != null) {
                rect = new Rect(0, 0, materials.getWidth(), materials.getHeight());
            } else {
                rect = new Rect();
            }
        }
        return rect;
    }

    @Override
    public void setMaterial(MaterialView material) {
        mRefMaterial = new WeakReference<MaterialView>(material);
    }

    @Override
    public  void setSize(int w, int h) {
    }

    @Override
    public  void select() {
        // Syncs the seek bar to the filter's current value before installing the listener, then
        // attaches to the material and redraws.
        if (getCurrentFilter() != null) {
            int currentValue = getCurrentFilter().getParameter();
            int currentMax = getCurrentFilter().getMaxParameter();
            int currentMin = getCurrentFilter().getMinParameter();
            updateSeekBar(currentValue, currentMin, currentMax);
        }

        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(getSeekbarListener());
        }

        if (mRefMaterial != null) {
            attachToMaterial();
            invalidate();
        }
    }

    public void attachToMaterial() {
        if (mRefMaterial != null) {
            MaterialView material = mRefMaterial.get();
            if (material != null) {
                try {
                    // Adds itself only if the material does not already hold it and has no parent
                    // component; any exception is logged, not rethrown, so select still completes.
                    if (!material.hasComponent(this) && material.getParentComponent() == null) {
                        material.addComponent(this);
                    }
                    // Touch events are taken from the parent materials when present, otherwise
                    // from the material itself; detachMaterial clears the listener on the same
                    // object.
                    if (material.getParentMaterials() != null) {
                        material.getParentMaterials().setOnTouchMaterialListener(this);
                    } else {
                        material.setOnTouchMaterialListener(this);
                    }
                } catch (Exception e) {
                    LogUtil.e("ImageShowProcess", "attachToMaterial", e);
                }
            }
        }
    }

    @Override
    public void unselect() {
        if (mRefMaterial != null) {
            detachMaterial();
            invalidate();
        }
    }

    public void detachMaterial() {
        if (mRefMaterial != null && mRefMaterial.get() != null) {
            MaterialView material = mRefMaterial.get();
            if (material != null) {
                // The finally block releases the rendering lock even when removal throws, so
                // rendering is never left locked.
                lockRendering();
                try {
                    material.removeComponent(this);
                    if (material.getParentMaterials() != null) {
                        material.getParentMaterials().setOnTouchMaterialListener(null);
                    } else {
                        material.setOnTouchMaterialListener(null);
                    }
                } catch (Exception e) {
                    LogUtil.e("ImageShowProcess", "detachMaterial", e);
                } finally {
                    unlockRendering();
                }
            }
        }
    }

    /**
     * Update SeekBar
     */
    private void updateSeekBar(int newValue, int min, int max) {
        if (seekBar != null) {
            // Maps the filter value onto 0..seekBar.getMax(); for example max 100, value 25, range
            // -100..100 gives 100*125/200 = 62 after integer division. max must differ from min,
            // otherwise the division throws ArithmeticException.
            int seekbarValue = seekBar.getMax() * (newValue - min) / (max - min);
            // SeekBar.setProgress notifies the change listener, which calls onNewValue and then
            // this method again; skipping an unchanged progress ends that round trip instead of
            // looping.
            if (seekbarValue != seekBar.getProgress()) {
                seekBar.setProgress(seekbarValue);
            }
            if (getPanelController() != null) {
                getPanelController().onNewValue(newValue);
            }
        }
    }

    @Override
    public void release() {
        unselect();
    }

    public boolean updateGeometryFlags() {
        return true;
    }

    public boolean hasModifications() {
        return (mImagePreset == null) ? false : mImagePreset.hasModifications();
    }

    @Override
    public void resetParameter() {
        ImageFilter filter = getCurrentFilter();
        if (filter != null) {
            // Routed through the listener, so the filter, the cached image, the panel and the seek
            // bar all pick up the default, just as if the user had dragged to it.
            getSeekbarListener().onNewValue(filter.getDefaultParameter());
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    public void setHistory(History history) {
        this.history = history;
        // history must be non-null; its adapter is cached here for getHistory and onItemClick.
        this.historyAdapter = history.getAdapter();
    }

    public void setGestureListener(UIController.GestureListener listener) {
        mGestureListener = listener;
        // A null listener leaves any earlier detector in place; the detector uses the context
        // field, so setContext should come first.
        if (mGestureListener != null) {
            mGestureDetector = new GestureDetector(context, mGestureListener);
        }
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
    }

    @Override
    public boolean onTouch(MaterialView v, MotionEvent event) {
        return false;
    }

    @Override
    public void render(GLCanvas canvas) {
        // Refreshes the bitmaps before drawing anything, so drawing calls in the same frame see
        // the latest loader results.
        requestFilteredImages();

        if (showTitle()) {
            if (mImagePreset != null) {
                GLPaint textPaint = new GLPaint();
                textPaint.setColor(Color.argb(200, 0, 0, 0));
                // With the defaults, size 24 and padding 20, the bar spans y 0..44 and the name is
                // drawn at x 20, y 30; showTitle returns false in this class, so this block does
                // not run here.
                canvas.drawRect(new RectF(0, 0, getWidth(), mTextSize + mTextPadding), textPaint);
                mPaint.setColor(Color.argb(255, 200, 200, 200));
                mPaint.setTextSize(mTextSize);
                canvas.drawText(mImagePreset.name(), mTextPadding, 1.5F * mTextPadding, mPaint);
            }
        }

        showControls();
    }

    public void defaultDrawImage(GLCanvas canvas) {
        drawImage(canvas, getFilteredImage());
    }

    @Override
    public void resetImageCaches(ImageShowInterface caller) {
        if (mImageLoader != null) {
            updateImagePresets(true);
        }
    }

    @Override
    public void updateImagePresets(boolean force) {
        ImagePreset preset = mImagePreset;
        if (preset == null) {
            LogUtil.w("ImageShowProcess", "updateImagePresets: preset is null");
            return;
        }
        // A forced update first drops the loader's image for the main preset, so the next request
        // renders it again.
        if (force && mImageLoader != null) {
            mImageLoader.resetImageForPreset(mImagePreset);
        }
        ImagePreset p;
        // Without force, a derived preset is built only when it is missing; later edits to
        // mImagePreset reach it only through a forced call.
        if (force || mImageGeometryOnlyPreset == null) {
            p = new ImagePreset(preset);
            p.setDoApplyFilters(false);
            // A cached bitmap is dropped only when the rebuilt preset differs according to same(),
            // so a forced call with an unchanged preset keeps the bitmap.
            if (mImageGeometryOnlyPreset == null || !p.same(mImageGeometryOnlyPreset)) {
                mImageGeometryOnlyPreset = p;
                geometryOnlyBitmap = null; // force recomputation
            }
        }
        // Same handling as the geometry-only branch, but with geometry turned off instead of
        // filters.
        if (force || mImageFiltersOnlyPreset == null) {
            p = new ImagePreset(preset);
            p.setDoApplyGeometry(false);
            if (mImageFiltersOnlyPreset == null || !p.same(mImageFiltersOnlyPreset)) {
                mImageFiltersOnlyPreset = p;
                filtersOnlyBitmap = null; // force recomputation
            }
        }
    }

    @Override
    public void requestFilteredImages() {
        // Without a loader nothing is fetched and the existing bitmaps stay as they are.
        if (mImageLoader != null) {
            Bitmap bmp = mImageLoader.getImageForPreset(this, mImagePreset, showHires());
            // invalidate runs only when the first filtered bitmap arrives; after that, new bitmaps
            // replace the old one without a redraw request from here.
            if (bmp != null) {
                if (filteredBitmap == null) {
                    invalidate();
                }
                filteredBitmap = bmp;
            }
            // Makes sure both derived presets exist before they are requested below.
            updateImagePresets(false);
            if (mImageGeometryOnlyPreset != null) {
                Bitmap geoBmp = mImageLoader.getImageForPreset(this, mImageGeometryOnlyPreset, showHires());
                if (geoBmp != null) {
                    geometryOnlyBitmap = geoBmp;
                }
            }
            if (mImageFiltersOnlyPreset != null) {
                Bitmap fBmp = mImageLoader.getImageForPreset(this, mImageFiltersOnlyPreset, showHires());
                if (fBmp != null) {
                    filtersOnlyBitmap = fBmp;
                }
            }
        }
        // When showGeometryOnly is set, the geometry-only bitmap replaces the filtered one, even
        // if it is null.
        if (showGeometryOnly) {
            filteredBitmap = geometryOnlyBitmap;
        }
    }

    @Override
    public Bitmap getFiltersOnlyImage() {
        return filtersOnlyBitmap;
    }

    @Override
    public Bitmap getGeometryOnlyImage() {
        return geometryOnlyBitmap;
    }

    @Override
    public Bitmap getFilteredImage() {
        return filteredBitmap;
    }

    @Override
    public Bitmap getFilteredOriginalImage() {
        // Requires an ImageLoader; with none set this throws NullPointerException.
        return mImageLoader.getFilteredOriginalBitmap(mImagePreset);
    }

    public void drawImage(GLCanvas canvas, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        RectF source = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // The destination rectangle is the bitmap scaled by this factor and centred; for example a
        // 400x300 bitmap in an 800x800 view with scale 2 gives 800x600 at dx 0, dy 100.
        float scale = GeometryMath.scale(bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
        float destW = bitmap.getWidth() * scale;
        float destH = bitmap.getHeight() * scale;
        float dx = (getWidth() - destW) / 2;
        float dy = (getHeight() - destH) / 2;
        // Edges are truncated to int, and displayedBounds below uses the same truncation, so the
        // reported bounds match the drawn area.
        RectF dest = new RectF((int) dx, (int) dy, (int) (destW + dx), (int) (destH + dy));
        canvas.drawTexture(new BitmapTexture(bitmap), source, dest);

        // Updated only after a successful draw; a null bitmap returns early and leaves the
        // previous bounds.
        displayedBounds = new Rect((int) dx, (int) dy, (int) (destW + dx), (int) (destH + dy));
    }

    @Override
    public ImageShowMasterInterface setShowControls(boolean value) {
        this.controlsVisible = value;
        // Visibility is applied to the seek bar only when one is set; INVISIBLE keeps its layout
        // space. Returns this so calls can be chained.
        if (controlsVisible) {
            if (seekBar != null) {
                seekBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (seekBar != null) {
                seekBar.setVisibility(View.INVISIBLE);
            }
        }
        return this;
    }

    public boolean showControls() {
        return controlsVisible;
    }

    public boolean showHires() {
        return true;
    }

    public boolean showTitle() {
        return false;
    }

    @Override
    public void setImagePreset(ImagePreset preset) {
        setImagePreset(preset, true);
    }

    @Override
    public void setImagePreset(ImagePreset preset, boolean addToHistory) {
        if (preset == null) {
            LogUtil.w("ImageShowProcess", "setImagePresets: preset is null");
            return;
        }
        // Order matters: the derived presets are rebuilt before history, the endpoint and the
        // geometry sync use the new preset.
        mImagePreset = preset;
        updateImagePresets(true);
        // history must have been set through setHistory when addToHistory is true; the
        // single-argument overload always passes true.
        if (addToHistory) {
            history.addItem(mImagePreset);
        }
        mImagePreset.setEndpoint(this);
        // Syncs the preset's photo and crop bounds with the full-size original before the state
        // list and the redraw.
        updateImage();
        mImagePreset.fillImageStateAdapter(imageStateAdapter);
        invalidate();
    }

    @Override
    public void setImageLoader(ImageLoader loader) {
        mImageLoader = loader;
        if (mImageLoader != null) {
            // Registers this view with the loader, then sizes it from the original bitmap if one
            // is already available; setSize does nothing in this class.
            mImageLoader.addListener(this);
            Bitmap bmp = loader.getOriginalBitmap();
            if (bmp != null) {
                setSize(bmp.getWidth(), bmp.getHeight());
            }
        }
    }

    @Override
    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    protected void clearDirtyGeometryFlag() {
        dirtyGeometryFlag = false;
    }

    protected boolean getDirtyGeometryFlag() {
        return dirtyGeometryFlag;
    }

    protected void imageSizeChanged(Bitmap bmp) {
        if (bmp == null || mImagePreset == null) {
            return;
        }

        float w = bmp.getWidth();
        float h = bmp.getHeight();
        RectF bounds = mImagePreset.mGeoData.getPhotoBounds();
        // A size mismatch resets both photo and crop bounds to the full bitmap; for example bounds
        // 1024x768 against a 4000x3000 bitmap both become 0,0,4000,3000, which discards any
        // earlier crop, and the dirty flag is set.
        if (w != bounds.width() || h != bounds.height()) {
            bounds = new RectF(0, 0, w, h);
            mImagePreset.mGeoData.setPhotoBounds(bounds);
            mImagePreset.mGeoData.setCropBounds(bounds);
            dirtyGeometryFlag = true;
        }
    }

    @Override
    public void updateImage() {
        // updateGeometryFlags returns true in this class, so the check always passes here; without
        // a loader or a large original, nothing changes.
        if (updateGeometryFlags()) {
            Bitmap fullres = null;
            if (mImageLoader != null) {
                fullres = mImageLoader.getOriginalBitmapLarge();
            }
            if (fullres != null) {
                imageSizeChanged(fullres);
                invalidate();
            }
        }
    }

    public void setImageView(Object imageView) {
        imageViewRef = new WeakReference<Object>(imageView);
    }

    @Override
    public void invalidate() {
        // Forwards the redraw to the held image view rather than to this GLView; nothing happens
        // when the reference was never set or has been cleared.
        if (imageViewRef != null && imageViewRef.get() != null) {
            Object imageView = imageViewRef.get();
            if (imageView instanceof GLView) {
                ((GLView) imageView).invalidate();
            } else if (imageView instanceof View) {
                ((View) imageView).invalidate();
            }
        }
    }

    @Override
    public void imageLoaded() {
        // updateImage only redraws when a large original exists, so this extra invalidate makes
        // sure a redraw happens either way.
        updateImage();
        invalidate();
    }

    @Override
    public void updateFilteredImage(Bitmap bitmap) {
        filteredBitmap = bitmap;
    }

    public void saveImage(FilterShowInterface activity, File file) {
        mImageLoader.saveImage(mImagePreset, activity, file);
    }

    public boolean allowShowHistory() {
        // True when throttling is off, or when fewer than historyDelayMs (300 ms) have passed
        // since lastHistoryTime.
        return !historyThrottled || (System.currentTimeMillis() - lastHistoryTime) < historyDelayMs;
    }

    @Override
    public History.HistoryAdapter getHistory() {
        return historyAdapter;
    }

    public ArrayAdapter getImageStateAdapter() {
        return imageStateAdapter;
    }

    public void onItemClick(int position) {
        // Wraps the history entry in a new ImagePreset before making it current, and passes false
        // so the entry is not added to history again.
        ImagePreset preset = new ImagePreset(historyAdapter.getItem(position));
        setImagePreset(preset, false);  // false: don't add to history again
        historyAdapter.setCurrentPreset(position);
    }

    protected SeekbarListener getSeekbarListener() {
        // Created lazily and reused, so select and resetParameter share one listener.
        if (mSeekbarListener == null) {
            mSeekbarListener = new SeekbarListener();
        }
        return mSeekbarListener;
    }

    @Override
    public String getName() {
        return imageName;
    }

    public class SeekbarListener implements SeekBar.OnSeekBarChangeListener, SliderListener {

        protected SeekbarListener() {
        }

        @Override  //SeekBar.OnSeekBarChangeListener
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (currentFilter != null) {
                int currentMax = currentFilter.getMaxParameter();
                int currentMin = currentFilter.getMinParameter();

                // Converts seek bar progress back to the filter range; for example progress 62
                // with max 100 and range -100..100 gives 62*200/100 - 100 = 24, not 25, because
                // integer division loses precision on the round trip.
                progress = progress * (currentMax - currentMin) / seekBar.getMax() + currentMin;
            } else {
                // With no current filter, onto the -100..100 that onNewValue maps back.
                progress = progress * 200 / seekBar.getMax() - 100;
            }
            onNewValue(progress);
        }

        @Override  //SeekBar.OnSeekBarChangeListener
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override  //SeekBar.OnSeekBarChangeListener
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onNewValue(int progress) {
            // Without a current filter, the seek bar is synced against -100..100, matching the
            // mapping in onProgressChanged.
            int currentMax = 100;
            int currentMin = -100;
            if (currentFilter != null) {
                currentFilter.setParameter(progress);
                currentMax = currentFilter.getMaxParameter();
                currentMin = currentFilter.getMinParameter();
            }

            if (mImagePreset != null) {
                // mImageLoader must be set whenever a preset is; resetting the preset's image
                // forces the next render to apply the new parameter.
                mImageLoader.resetImageForPreset(mImagePreset);
                mImagePreset.fillImageStateAdapter(imageStateAdapter);
            }

            if (getPanelController() != null) {
                getPanelController().onNewValue(progress);
            }

            // Keeps the seek bar in sync when the value comes from resetParameter or a slider
            // rather than from the bar itself.
            updateSeekBar(progress, currentMin, currentMax);
            invalidate();
        }

        @Override
        public void onTouchDown(float x, float y) {
            // Stores the touch point in the protected fields so later drawing code can use it,
            // then requests a redraw.
            mTouchX = x;
            mTouchY = y;
            invalidate();
        }

        @Override
        public void onTouchUp() {
        }
    }
}
