package com.selrato.tenmate.data;

import com.selrato.common.data.Path;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.app.GalleryApp;

import java.io.File;

/**
 * A media item backed by a local file, with the columns MediaStore keeps for it.
 */
public abstract class LocalMediaItem extends MediaItem {
    protected final GalleryApp mApplication;

    // database fields
    public int id;
    public String caption;
    public String mimeType;
    public long fileSize;
    public double latitude = INVALID_LATLNG;
    public double longitude = INVALID_LATLNG;
    public long dateTakenInMs;
    public long dateAddedInSec;
    public long dateModifiedInSec;
    public String filePath;
    public int bucketId;
    public int width;
    public int height;

    public static final double INVALID_LATLNG = 0f;

    public LocalMediaItem(GalleryApp application, Path path, long version) {
        super(path, version);
        mApplication = application;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getName() {
        return caption;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * The MediaStore name of the bucket, or else the name of the folder holding the file.
     */
    public String getBucketName() {
        String name = BucketHelper.getBucketName(mApplication.getContentResolver(), bucketId);
        if (name == null && filePath != null) {
            File parent = new File(filePath).getParentFile();
            name = (parent == null) ? null : parent.getName();
        }
        return name;
    }
}
