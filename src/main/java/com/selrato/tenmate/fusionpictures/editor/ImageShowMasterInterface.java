/*
 * Extends the image view contract with the editing state: the current filter, the preset with its
 * history, the bitmaps that hold only filters or only geometry, and the displayed and parent
 * bounds.
 */
package com.selrato.tenmate.fusionpictures.editor;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilter;
import com.selrato.tenmate.fusionpictures.editor.presets.ImagePreset;

/**
 * The image show that owns the current preset and the history; the others follow it.
 */
public interface ImageShowMasterInterface extends ImageShowInterface {
    public ImageFilter getCurrentFilter();

    public void setCurrentFilter(ImageFilter filter);

    public Rect getDisplayedImageBounds();

    public Bitmap getFiltersOnlyImage();

    public Bitmap getGeometryOnlyImage();

    public History.HistoryAdapter getHistory();

    public ImagePreset getImagePreset();

    public void setImagePreset(ImagePreset preset);

    public void setImagePreset(ImagePreset preset, boolean addToHistory);

    public Rect getParentRect();

    public void resetImageCaches(ImageShowInterface caller);

    /**
     * The return type is the master interface itself, so this call can be chained with others.
     */
    public ImageShowMasterInterface setShowControls(boolean show);

    public void updateImagePresets(boolean force);
}
