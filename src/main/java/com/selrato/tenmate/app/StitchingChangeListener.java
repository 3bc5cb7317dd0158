package com.selrato.tenmate.app;

import android.net.Uri;

/**
 * Observer of stitching work, keyed by the item's URI: queued, then progress updates, then result.
 */
public interface StitchingChangeListener {

    /**
     * Receives all progress updates for all queued items
     * @param item the uri of the item
     * @param progress the progress
     */
    public void onStitchingProgress(Uri item, int progress);

    /**
     * Notifies that the item has been queued
     * @param item the uri of the item
     */
    public void onStitchingQueued(Uri item);

    /**
     * Notifies that the item has been processed, and can be retrieved
     * @param item the uri of the item
     * */
    public void onStitchingResult(Uri item);
}
