package com.selrato.tenmate.fusionpictures.editor.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.fusionpictures.editor.FilterShowInterface;
import com.selrato.tenmate.fusionpictures.editor.ImageShowInterface;
import com.selrato.tenmate.fusionpictures.editor.presets.ImagePreset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Holds the picture being edited (full size, and a preview copy no larger than the screen) and
 * the filtered bitmaps of the latest presets. Every filter runs on a copy, never on the picture.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static final int CACHE_SIZE = 6;

    private final FilterShowInterface mFilterShow;
    private final Context mContext;
    private final Vector<ImageShowInterface> mListeners = new Vector<ImageShowInterface>();
    private Bitmap mOriginalBitmapLarge = null;
    private Bitmap mOriginalBitmapSmall = null;
    private Uri mUri = null;
    // Filtered bitmaps by preset (identity), least recently used first.
    private final LinkedHashMap<ImagePreset, Bitmap> mCache =
            new LinkedHashMap<ImagePreset, Bitmap>(CACHE_SIZE, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<ImagePreset, Bitmap> eldest) {
                    return size() > CACHE_SIZE;
                }
            };

    public ImageLoader(FilterShowInterface filterShow, Context context) {
        mFilterShow = filterShow;
        mContext = context;
    }

    /**
     * Sets the picture to edit. The preview copy has a longer side of at most screenSizeDp dips
     * in pixels. Runs on any thread; the listeners hear imageLoaded() on the UI thread.
     */
    public void setBitmap(Bitmap bitmap, int screenSizeDp, Uri uri) {
        if (bitmap == null || bitmap.isRecycled()) {
            LogUtil.w(TAG, "setBitmap: no bitmap");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFilterShow.cannotLoadImage();
                }
            });
            return;
        }
        float density = mContext.getResources().getDisplayMetrics().density;
        int maxSide = Math.max(1, (int) (screenSizeDp * density));
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap small = bitmap;
        if (Math.max(w, h) > maxSide) {
            float s = maxSide / (float) Math.max(w, h);
            small = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (w * s)), Math.max(1, (int) (h * s)), true);
        }
        synchronized (this) {
            mOriginalBitmapLarge = bitmap;
            mOriginalBitmapSmall = small;
            mUri = uri;
            mCache.clear();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (ImageShowInterface listener : new Vector<ImageShowInterface>(mListeners)) {
                    listener.imageLoaded();
                }
            }
        });
    }

    private void runOnUiThread(Runnable r) {
        if (mFilterShow != null) {
            mFilterShow.runOnUiThread(r);
        } else {
            r.run();
        }
    }

    public void addListener(ImageShowInterface listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized Bitmap getOriginalBitmap() {
        return mOriginalBitmapSmall;
    }

    public synchronized Bitmap getOriginalBitmapLarge() {
        return mOriginalBitmapLarge;
    }

    public synchronized Uri getUri() {
        return mUri;
    }

    /** The preset applied to a copy of the full-size picture, not cached. */
    public Bitmap getFilteredOriginalBitmap(ImagePreset preset) {
        Bitmap original = getOriginalBitmapLarge();
        if (original == null) {
            return null;
        }
        return applyPreset(preset, original, true);
    }

    /** The filtered bitmap of a preset, computed once and kept until the preset is reset. */
    public synchronized Bitmap getImageForPreset(ImageShowInterface caller, ImagePreset preset, boolean hires) {
        if (preset == null) {
            return null;
        }
        Bitmap cached = mCache.get(preset);
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }
        Bitmap original = hires ? mOriginalBitmapLarge : mOriginalBitmapSmall;
        if (original == null) {
            return null;
        }
        Bitmap filtered = applyPreset(preset, original, hires);
        if (filtered != null) {
            mCache.put(preset, filtered);
        }
        return filtered;
    }

    private Bitmap applyPreset(ImagePreset preset, Bitmap original, boolean hires) {
        Bitmap copy = original.copy(Bitmap.Config.ARGB_8888, true);
        if (copy == null || preset == null) {
            return copy;
        }
        float scaleFactor = (mOriginalBitmapLarge == null || original == mOriginalBitmapLarge) ? 1f
                : original.getWidth() / (float) mOriginalBitmapLarge.getWidth();
        return preset.apply(copy, scaleFactor, hires);
    }

    /** Drops the cached bitmap of a preset whose filters were changed in place. */
    public synchronized void resetImageForPreset(ImagePreset preset) {
        mCache.remove(preset);
    }

    /**
     * Writes the preset applied to the full-size picture into destination (PNG for a .png name,
     * JPEG otherwise) on a worker thread, then calls completeSaveImage on the UI thread.
     */
    public void saveImage(final ImagePreset preset, final FilterShowInterface filterShow, final File destination) {
        new Thread("ImageLoader-save") {
            @Override
            public void run() {
                Uri saved = null;
                Bitmap bitmap = getFilteredOriginalBitmap(preset);
                if (bitmap != null && destination != null) {
                    boolean png = destination.getName().toLowerCase().endsWith(".png");
                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(destination);
                        bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
                        saved = Uri.fromFile(destination);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "saveImage", e);
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (Exception e) {
                            LogUtil.e(TAG, "saveImage: close", e);
                        }
                    }
                }
                final Uri result = saved;
                filterShow.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        filterShow.completeSaveImage(result);
                    }
                });
            }
        }.start();
    }
}
