package com.selrato.tenmate.fusionpictures.editor.presets;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.fusionpictures.editor.ImageShowInterface;
import com.selrato.tenmate.fusionpictures.editor.ImageStateAdapter;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilter;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilterGeometry;
import com.selrato.tenmate.fusionpictures.editor.imageshow.GeometryMetadata;

import java.util.ArrayList;
import java.util.Vector;

/**
 * One state of the edit: the list of filters in the order they are applied and the geometry.
 * A copy gets clones of the filters, so changing a parameter of the copy leaves the original (and
 * the history entry it came from) as it was.
 */
public class ImagePreset {
    public GeometryMetadata mGeoData = new GeometryMetadata();
    private final Vector<ImageFilter> mFilters = new Vector<ImageFilter>();
    private String mName = "Original";
    private String mHistoryName = "Original";
    private boolean mIsFx = false;
    private boolean mDoApplyFilters = true;
    private boolean mDoApplyGeometry = true;
    private ImageShowInterface mEndpoint = null;

    public ImagePreset(String historyName) {
        setHistoryName(historyName);
    }

    public ImagePreset(ImagePreset src) {
        if (src == null) {
            return;
        }
        try {
            for (ImageFilter filter : src.mFilters) {
                mFilters.add(filter.clone());
            }
        } catch (CloneNotSupportedException e) {
            LogUtil.e("ImagePreset", "copy", e);
        }
        mGeoData.set(src.mGeoData);
        mName = src.mName;
        mHistoryName = src.mHistoryName;
        mIsFx = src.mIsFx;
        mDoApplyFilters = src.mDoApplyFilters;
        mDoApplyGeometry = src.mDoApplyGeometry;
        mEndpoint = src.mEndpoint;
    }

    /**
     * Adds the filter itself (not a copy), so the caller can go on changing its parameter. A
     * filter of the same name is replaced; a border or fx replaces the one of its type, and a nil
     * one only removes it.
     */
    public void add(ImageFilter filter) {
        if (filter == null) {
            return;
        }
        for (int i = mFilters.size() - 1; i >= 0; i--) {
            ImageFilter f = mFilters.get(i);
            boolean sameType = filter.getFilterType() != ImageFilter.TYPE_BASE
                    && f.getFilterType() == filter.getFilterType();
            if (sameType || (f.getName() != null && f.getName().equals(filter.getName()))) {
                mFilters.remove(i);
            }
        }
        if (filter.isNil() && filter.getFilterType() != ImageFilter.TYPE_BASE) {
            return;
        }
        mFilters.add(filter);
        if (filter.getFilterType() == ImageFilter.TYPE_FX) {
            mName = filter.getName();
        }
    }

    public int getCount() {
        return mFilters.size();
    }

    public ImageFilter getFilter(int index) {
        return mFilters.get(index);
    }

    /** The filter with this name (case ignored), or null. */
    public ImageFilter getFilter(String label) {
        for (ImageFilter filter : mFilters) {
            if (filter.getName() != null && filter.getName().equalsIgnoreCase(label)) {
                return filter;
            }
        }
        return null;
    }

    public boolean hasModifications() {
        for (ImageFilter filter : mFilters) {
            if (!filter.isNil()) {
                return true;
            }
        }
        return mGeoData.hasModifications();
    }

    public String historyName() {
        return mHistoryName;
    }

    public void setHistoryName(String name) {
        mHistoryName = name;
    }

    public String name() {
        return mName;
    }

    public boolean isFx() {
        return mIsFx;
    }

    public void setIsFx(boolean fx) {
        mIsFx = fx;
    }

    public void setDoApplyFilters(boolean b) {
        mDoApplyFilters = b;
    }

    public void setDoApplyGeometry(boolean b) {
        mDoApplyGeometry = b;
    }

    public void setEndpoint(ImageShowInterface endpoint) {
        mEndpoint = endpoint;
    }

    public ImageShowInterface getEndpoint() {
        return mEndpoint;
    }

    public void setGeometry(GeometryMetadata geo) {
        mGeoData.set(geo);
    }

    /** Same filters with the same parameters, same geometry and same apply switches. */
    public boolean same(ImagePreset other) {
        if (other == null || other.mFilters.size() != mFilters.size()
                || other.mDoApplyFilters != mDoApplyFilters
                || other.mDoApplyGeometry != mDoApplyGeometry) {
            return false;
        }
        if (mDoApplyGeometry && !mGeoData.same(other.mGeoData)) {
            return false;
        }
        for (int i = 0; i < mFilters.size(); i++) {
            if (!mFilters.get(i).same(other.mFilters.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Lists the filters in the image-state panel; a null adapter is ignored. */
    public void fillImageStateAdapter(final ImageStateAdapter adapter) {
        if (adapter == null) {
            return;
        }
        // The list view reads the adapter on the UI thread; a worker (the finish job) posts there.
        final ArrayList<ImageFilter> filters = new ArrayList<ImageFilter>(mFilters);
        Runnable fill = new Runnable() {
            @Override
            public void run() {
                adapter.clear();
                adapter.addAll(filters);
                adapter.notifyDataSetChanged();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            fill.run();
        } else {
            new Handler(Looper.getMainLooper()).post(fill);
        }
    }

    /**
     * Applies the geometry, then the filters, to a mutable bitmap the caller owns, and returns
     * the result (which may be a new bitmap).
     */
    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        if (bitmap == null) {
            return null;
        }
        if (mDoApplyGeometry) {
            bitmap = new ImageFilterGeometry(mGeoData).apply(bitmap, scaleFactor, highQuality);
        }
        if (mDoApplyFilters) {
            for (ImageFilter filter : mFilters) {
                try {
                    bitmap = filter.apply(bitmap, scaleFactor, highQuality);
                } catch (Throwable t) {
                    // A filter whose native code is missing is skipped, not fatal.
                    LogUtil.e("ImagePreset", "apply " + filter.getName(), t);
                }
            }
        }
        return bitmap;
    }

    @Override
    public String toString() {
        return mHistoryName;
    }
}
