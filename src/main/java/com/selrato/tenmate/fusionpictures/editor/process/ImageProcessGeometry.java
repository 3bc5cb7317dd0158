package com.selrato.tenmate.fusionpictures.editor.process;

import android.content.Context;

import com.selrato.tenmate.fusionpictures.editor.imageshow.GeometryMetadata;
import com.selrato.tenmate.fusionpictures.editor.presets.ImagePreset;

/**
 * Base of the geometry tools: they edit a local copy of the master's geometry and commit it as a
 * new preset in the history.
 */
public class ImageProcessGeometry extends ImageProcessSlave {

    /** Touch state of a geometry tool. */
    public enum MODES {
        NONE, DOWN, UP, MOVE
    }

    protected GeometryMetadata mLocalGeometry = new GeometryMetadata();
    protected MODES mMode = MODES.NONE;

    public ImageProcessGeometry(Context context) {
        super(context);
    }

    /** The tool covers a w by h area (the image or the parent it works on). */
    @Override
    public void setSize(int w, int h) {
        layout(0, 0, w, h);
    }

    public GeometryMetadata getLocalGeometry() {
        return mLocalGeometry;
    }

    /** Starts the local geometry over from the master's current preset. */
    public void syncLocalToMasterGeometry() {
        if (getMaster() == null) {
            return;
        }
        ImagePreset preset = getImagePreset();
        if (preset != null) {
            mLocalGeometry = new GeometryMetadata(preset.mGeoData);
        }
    }

    /** Commits the local geometry as a new history entry named after the tool. */
    protected void saveGeometry() {
        if (getMaster() == null || getImagePreset() == null) {
            return;
        }
        ImagePreset preset = new ImagePreset(getImagePreset());
        preset.setGeometry(mLocalGeometry);
        preset.setHistoryName(getName());
        preset.setIsFx(false);
        setImagePreset(preset, true);
        invalidate();
    }
}
