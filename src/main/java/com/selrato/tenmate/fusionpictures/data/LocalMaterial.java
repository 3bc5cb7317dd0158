package com.selrato.tenmate.fusionpictures.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;
import android.os.Environment;

import com.selrato.common.data.MediaObject;
import com.selrato.common.data.Path;
import com.selrato.common.task.ThreadPool;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.data.LocalImage;
import com.selrato.tenmate.fusionpictures.data.MaterialDatabaseHelper.Columns;
import com.selrato.tenmate.util.GalleryUtils;

import java.io.File;

/**
 * A saved material: one row of the material table. Its file (the _data column) is the fusion info
 * file, which is also the picture of the fusion; the "original" image is the background the
 * fusion was made on.
 */
public class LocalMaterial extends LocalImage implements MaterialMediaItem {
    public static final String PATH_PREFIX = "/local_material/item/";
    /** Notified whenever the material table changes. */
    public static final Uri CONTENT_URI = Uri.parse("content://com.selrato.tenmate.material/material");

    public static final String[] PROJECTION = new String[]{
            Columns.ID, Columns.TITLE, Columns.DESCRIPTION, Columns.DATE_CREATED,
            Columns.DATE_MODIFIED, Columns.DATA, Columns.DATA_SIZE, Columns.THUMBNAIL,
            Columns.BACKGROUND_PATH, Columns.BUCKET_ID, Columns.MATERIAL_NUM,
            Columns.ON_GOOGLE_DRIVE, Columns.GOOGLE_DRIVE_FILE_ID, Columns.GOOGLE_DRIVE_ACCOUNT};

    public String title = "";
    public String description = "";
    public String thumbnailPath;
    /** Media path of the background, "" for a fusion without one. */
    public String backgroundPath = "";
    public int materialNum;
    public int onGoogleDrive;
    public String googleDriveFileId;
    public String googleDriveAccount;

    LocalMaterial(GalleryApp application, Path path) {
        super(application, path);
    }

    /**
     * The material of a row, or null when there is no such row.
     */
    public static LocalMaterial fromDatabase(GalleryApp application, Path path, long rowId) {
        Cursor cursor = application.getContentDatabase().query(PROJECTION, Columns.ID + " = ?",
                new String[]{String.valueOf(rowId)}, Columns.ID);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            LocalMaterial material = new LocalMaterial(application, path);
            material.updateContent(cursor);
            return material;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the row at the cursor (with PROJECTION); a changed modification date moves the data
     * version on.
     */
    void updateContent(Cursor cursor) {
        long modified = cursor.getLong(4);
        int drive = cursor.getInt(11);
        if (filePath != null && (modified != dateModifiedInSec || drive != onGoogleDrive)) {
            mDataVersion = nextVersionNumber();
        }
        id = cursor.getInt(0);
        title = nonNull(cursor.getString(1));
        caption = title;
        description = nonNull(cursor.getString(2));
        dateTakenInMs = cursor.getLong(3) * 1000;
        dateAddedInSec = cursor.getLong(3);
        dateModifiedInSec = modified;
        filePath = cursor.getString(5);
        fileSize = cursor.getLong(6);
        thumbnailPath = cursor.getString(7);
        backgroundPath = nonNull(cursor.getString(8));
        bucketId = cursor.getInt(9);
        materialNum = cursor.getInt(10);
        onGoogleDrive = drive;
        googleDriveFileId = cursor.getString(12);
        googleDriveAccount = cursor.getString(13);
        if (filePath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            width = Math.max(options.outWidth, 0);
            height = Math.max(options.outHeight, 0);
            mimeType = (options.outMimeType != null) ? options.outMimeType : "image/png";
        }
    }

    private static String nonNull(String s) {
        return (s == null) ? "" : s;
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The background item, or null for a fusion without one.
     */
    public MediaItem getBackgroundItem() {
        if (backgroundPath == null || backgroundPath.length() == 0) {
            return null;
        }
        MediaObject object = mApplication.getDataManager().getMediaObject(backgroundPath);
        return (object instanceof MediaItem) ? (MediaItem) object : null;
    }

    /**
     * The background image, or the fusion picture itself when there is no background.
     */
    public ThreadPool.Job<Bitmap> requestOriginalImage(int type) {
        MediaItem background = getBackgroundItem();
        if (background instanceof LocalMaterial) {
            return ((LocalMaterial) background).requestOriginalImage(type);
        }
        return (background != null) ? background.requestImage(type) : requestImage(type);
    }

    public ThreadPool.Job<BitmapRegionDecoder> requestOriginalLargeImage() {
        MediaItem background = getBackgroundItem();
        if (background instanceof LocalMaterial) {
            return ((LocalMaterial) background).requestOriginalLargeImage();
        }
        return (background != null) ? background.requestLargeImage() : requestLargeImage();
    }

    /**
     * Those of the background, which is what FusionImage loads for a material.
     */
    @Override
    public int getSupportedOperations() {
        MediaItem background = getBackgroundItem();
        return (background != null) ? background.getSupportedOperations() : super.getSupportedOperations();
    }

    @Override
    public int getFullImageRotation() {
        MediaItem background = getBackgroundItem();
        return (background != null) ? background.getFullImageRotation() : super.getFullImageRotation();
    }

    @Override
    public Uri getContentUri() {
        return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String toString() {
        return "LocalMaterial: " + getPath() + ", " + title + ", " + filePath + ", bg: " + backgroundPath;
    }

    public static Path getPathFromId(long rowId) {
        return Path.fromString(PATH_PREFIX + rowId);
    }

    private static File getStoreBase(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        return dir;
    }

    /**
     * Folder of material pictures saved without a background.
     */
    public static File getDefaultMaterialStoreDir(Context context) {
        return new File(getStoreBase(context), "material");
    }

    public static int getDefaultMaterialBucketId(Context context) {
        return GalleryUtils.getBucketId(getDefaultMaterialStoreDir(context).getAbsolutePath());
    }

    /**
     * Folder of the fusion info files (the rows' bucket) and of fusions made on uri images.
     */
    public static File getDefaultTemplateStoreDir(Context context) {
        return new File(getStoreBase(context), "template");
    }

    public static int getDefaultTemplateBucketId(Context context) {
        return GalleryUtils.getBucketId(getDefaultTemplateStoreDir(context).getAbsolutePath());
    }
}
