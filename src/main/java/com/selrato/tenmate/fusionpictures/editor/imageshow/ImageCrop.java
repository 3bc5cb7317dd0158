package com.selrato.tenmate.fusionpictures.editor.imageshow;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.selrato.tenmate.fusionpictures.editor.presets.ImagePreset;

/**
 * The crop tool drawn as a view; applyOriginal() starts it from the whole photo.
 */
public class ImageCrop extends ImageGeometry {

    public ImageCrop(Context context) {
        super(context);
    }

    public ImageCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String getName() {
        return "Crop";
    }

    /** Sets the crop of the master's preset back to the full photo, as a history entry. */
    public void applyOriginal() {
        if (getMaster() == null || getMaster().getImagePreset() == null) {
            return;
        }
        RectF photo = getLocalPhotoBounds();
        ImagePreset preset = new ImagePreset(getMaster().getImagePreset());
        preset.mGeoData.setCropBounds(photo);
        preset.setHistoryName(getName());
        preset.setIsFx(false);
        getMaster().setImagePreset(preset, true);
        invalidate();
    }
}
