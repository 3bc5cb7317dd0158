package com.selrato.tenmate.util;

/**
 * Panorama facts of an image, as read from its metadata.
 */
public class LightCycleHelper {

    public static class PanoramaMetadata {
        // Whether the image should be shown in a panorama viewer.
        public final boolean mUsePanoramaViewer;
        // Whether the panorama covers a full circle.
        public final boolean mIsPanorama360;

        public PanoramaMetadata(boolean usePanoramaViewer, boolean isPanorama360) {
            mUsePanoramaViewer = usePanoramaViewer;
            mIsPanorama360 = isPanorama360;
        }
    }

    /**
     * Answer for any image that is not a panorama.
     */
    public static final PanoramaMetadata NOT_PANORAMA = new PanoramaMetadata(false, false);
}
