package com.selrato.tenmate.app;

import android.net.Uri;

/**
 * Keeps no state: listeners added here receive no calls, and getProgress always returns null.
 */
public class StitchingProgressManager {
    public StitchingProgressManager(GalleryApp application) {
    }

    public void addChangeListener(StitchingChangeListener listener) {
    }

    public void removeChangeListener(StitchingChangeListener listener) {
    }

    /**
     *
     * @param item item to get progress of
     * @return always null; progress tracking is not implemented
     */
    public Integer getProgress(Uri item) {
        return null;
    }

}
