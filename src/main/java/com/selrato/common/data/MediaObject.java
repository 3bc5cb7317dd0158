package com.selrato.common.data;

import android.net.Uri;

/**
 * Base of media items and sets: a path and a data version that changes with the content.
 */
public abstract class MediaObject {
    public static final int MEDIA_TYPE_UNKNOWN = 1;

    private static long sVersionSerial = 0;

    protected final Path mPath;
    protected long mDataVersion;

    /** Told once whether the object is a panorama. */
    public interface PanoramaSupportCallback {
        void panoramaInfoAvailable(MediaObject mediaObject, boolean isPanorama,
                boolean isPanorama360);
    }

    public MediaObject(Path path, long version) {
        mPath = path;
        mDataVersion = version;
    }

    /** A number larger than every one given before, for data versions. */
    public static synchronized long nextVersionNumber() {
        return ++sVersionSerial;
    }

    public Path getPath() {
        return mPath;
    }

    public long getDataVersion() {
        return mDataVersion;
    }

    /** Bit flags of the operations supported; none here. */
    public int getSupportedOperations() {
        return 0;
    }

    public int getMediaType() {
        return MEDIA_TYPE_UNKNOWN;
    }

    /** The content URI of the object, or null when it has none. */
    public Uri getContentUri() {
        return null;
    }

    /** Details of the object; subclasses add their own to this. */
    public MediaDetails getDetails() {
        return new MediaDetails();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + mPath + ")";
    }
}
