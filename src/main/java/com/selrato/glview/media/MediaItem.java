package com.selrato.glview.media;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;

import com.selrato.common.data.MediaObject;
import com.selrato.common.data.Path;
import com.selrato.common.task.ThreadPool;

/**
 * A single image (or video) of the data tree: its size, type and jobs that decode it.
 */
public abstract class MediaItem extends MediaObject {

    /** Something with a title and a description, e.g. a material saved with a fusion. */
    public interface HasTitleDesc {
        String getTitle();

        String getDescription();
    }

    public MediaItem(Path path, long version) {
        super(path, version);
    }

    /** A job that decodes the image for the given request type. */
    public abstract ThreadPool.Job<Bitmap> requestImage(int type);

    /** A job that opens a region decoder on the full image. */
    public abstract ThreadPool.Job<BitmapRegionDecoder> requestLargeImage();

    public abstract String getMimeType();

    public abstract int getWidth();

    public abstract int getHeight();

    public String getName() {
        return null;
    }

    /** The local file, or null when the item has none. */
    public String getFilePath() {
        return null;
    }

    /** Rotation in degrees of the decoded image. */
    public int getRotation() {
        return 0;
    }

    /** Rotation in degrees of the full image, by default that of the item. */
    public int getFullImageRotation() {
        return getRotation();
    }
}
