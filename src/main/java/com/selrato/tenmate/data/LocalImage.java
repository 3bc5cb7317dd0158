/*
 * Holds one local image's metadata, filled either from its MediaStore row or, for a file
 * MediaStore does not list, from the file itself by a bounds-only decode plus its EXIF
 * orientation. getInstanceFromFilePath and getTempInstanceFromFilePath go through the DataManager,
 * so a path resolves to the object already in use. The request methods wrap decoding in
 * thread-pool jobs that check cancellation, reading filePath only when the job runs. Decoding
 * samples by powers of two until the longer side fits a target size.
 */
package com.selrato.tenmate.data;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.webkit.MimeTypeMap;

import com.selrato.common.data.Path;
import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.data.source.LocalSource;
import com.selrato.tenmate.util.GalleryUtils;

import java.io.File;

/**
 * A local image file: either a MediaStore row ("/local/image/item/<id>") or a file MediaStore does
 * not list ("/local/image/file/<encoded path>").
 */
public class LocalImage extends LocalMediaItem {
    private static final String TAG = "LocalImage";

    /** Request types: a screen-sized image, or a small one for lists. */
    public static final int TYPE_THUMBNAIL = 1;
    public static final int TYPE_MICROTHUMBNAIL = 2;

    /**
     * Longer-side limits chosen by getTargetSize: 256 for TYPE_MICROTHUMBNAIL, 2048 for every
     * other type.
     */
    private static final int THUMBNAIL_TARGET_SIZE = 2048;
    private static final int MICROTHUMBNAIL_TARGET_SIZE = 256;

    /**
     * Degrees; EXIF gives 0, 90, 180 or 270, a MediaStore row gives its ORIENTATION column.
     */
    public int rotation;
    /** False for items made from a file alone. */
    protected boolean mInMediaStore;

    protected LocalImage(GalleryApp application, Path path) {
        super(application, path, nextVersionNumber());
    }

    /**
     * An item for a file that need not be in MediaStore; sizes and rotation come from the file.
     */
    public LocalImage(GalleryApp application, Path path, File file) {
        this(application, path);
        loadFromFile(file);
    }

    protected void loadFromFile(File file) {
        filePath = file.getAbsolutePath();
        caption = file.getName();
        // The extension is the text after the last dot, lower-cased, e.g. "Photo.PNG" gives "png";
        // a name without a dot gives "".
        int dot = caption.lastIndexOf('.');
        String extension = (dot < 0) ? "" : caption.substring(dot + 1).toLowerCase();
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            // When MimeTypeMap knows no type, "png" maps to image/png and everything else to
            // image/jpeg.
            mimeType = "png".equals(extension) ? "image/png" : "image/jpeg";
        }
        fileSize = file.length();
        // File.lastModified is in milliseconds: 1500 gives 1 second here while dateTakenInMs keeps
        // 1500; a missing file gives 0 for both times and for fileSize.
        dateModifiedInSec = file.lastModified() / 1000;
        dateAddedInSec = dateModifiedInSec;
        dateTakenInMs = file.lastModified();
        bucketId = GalleryUtils.getBucketId(file.getParent());
        // Sizes and rotation are read only from an existing file, so an item for an unwritten file
        // keeps width, height and rotation at 0.
        if (file.isFile()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode reads the header without allocating pixels; a failed decode
            // leaves outWidth and outHeight at -1, which max clamps to 0.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            width = Math.max(options.outWidth, 0);
            height = Math.max(options.outHeight, 0);
            rotation = readExifRotation(filePath);
        }
    }

    /**
     * The item of a MediaStore row, or null when there is no such row.
     */
    public static LocalImage fromMediaStore(GalleryApp application, Path path, long rowId) {
        LocalImage image = new LocalImage(application, path);
        // A missing row or a failed query discards the new item and returns null.
        return image.loadFromMediaStore(rowId) ? image : null;
    }

    /**
     * Reads the MediaStore row; returns false when there is none.
     */
    protected boolean loadFromMediaStore(long rowId) {
        Cursor cursor = null;
        try {
            cursor = mApplication.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                    null, Images.ImageColumns._ID + " = ?", new String[]{String.valueOf(rowId)}, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            // Set only once a row exists, so a failed load leaves id untouched.
            id = (int) rowId;
            filePath = getString(cursor, Images.ImageColumns.DATA);
            caption = getString(cursor, Images.ImageColumns.TITLE);
            // With no TITLE the caption falls back to the file name, matching loadFromFile.
            if (caption == null && filePath != null) {
                caption = new File(filePath).getName();
            }
            mimeType = getString(cursor, Images.ImageColumns.MIME_TYPE);
            latitude = getDouble(cursor, Images.ImageColumns.LATITUDE);
            longitude = getDouble(cursor, Images.ImageColumns.LONGITUDE);
            dateTakenInMs = getLong(cursor, Images.ImageColumns.DATE_TAKEN);
            dateAddedInSec = getLong(cursor, Images.ImageColumns.DATE_ADDED);
            dateModifiedInSec = getLong(cursor, Images.ImageColumns.DATE_MODIFIED);
            rotation = (int) getLong(cursor, Images.ImageColumns.ORIENTATION);
            bucketId = (int) getLong(cursor, Images.ImageColumns.BUCKET_ID);
            fileSize = getLong(cursor, Images.ImageColumns.SIZE);
            width = (int) getLong(cursor, Images.ImageColumns.WIDTH);
            height = (int) getLong(cursor, Images.ImageColumns.HEIGHT);
            // A bucket id of 0 (absent or null column) is derived from the parent folder the same
            // way loadFromFile does, so both kinds of item group alike.
            if (bucketId == 0 && filePath != null) {
                bucketId = GalleryUtils.getBucketId(new File(filePath).getParent());
            }
            // Sizes of 0 from MediaStore are replaced by a bounds-only decode of the file when it
            // exists.
            if ((width <= 0 || height <= 0) && filePath != null && new File(filePath).isFile()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                width = Math.max(options.outWidth, 0);
                height = Math.max(options.outHeight, 0);
            }
            // Set last, so getContentUri only builds a MediaStore uri for a fully read row.
            mInMediaStore = true;
            return true;
        } catch (Exception e) {
            LogUtil.w(TAG, "loadFromMediaStore: " + rowId, e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The MediaStore item of the file, or an item for the file alone when fileOnly is set or
     * MediaStore does not list it. Null when there is no such file.
     */
    public static LocalImage getInstanceFromFilePath(GalleryApp app, String filePath, boolean fileOnly) {
        if (filePath == null || filePath.length() == 0) {
            return null;
        }
        File file = new File(filePath);
        DataManager manager = app.getDataManager();
        // fileOnly skips the MediaStore lookup; otherwise a MediaStore path whose object is a
        // LocalImage wins even before the file is checked.
        if (!fileOnly) {
            Path path = LocalSource.findMediaStorePath(app, file);
            Object object = (path == null) ? null : manager.getMediaObject(path);
            if (object instanceof LocalImage) {
                return (LocalImage) object;
            }
        }
        if (!file.isFile()) {
            LogUtil.w(TAG, "no such file: " + filePath);
            return null;
        }
        // Reached when fileOnly is set or MediaStore gives no LocalImage; the DataManager resolves
        // the file path string through its source, and any non-LocalImage result becomes null.
        Object object = manager.getMediaObject(LocalSource.getFilePath(file, false));
        return (object instanceof LocalImage) ? (LocalImage) object : null;
    }

    /**
     * An item for a picture made in memory (a drawing), named after a new file in the cache
     * folder; the file itself is not written.
     */
    public static LocalImage getTempInstanceFromFilePath(GalleryApp app) {
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache folder is used instead.
        File dir = app.getAndroidContext().getExternalCacheDir();
        if (dir == null) {
            dir = app.getAndroidContext().getCacheDir();
        }
        // Time plus a counter keeps two calls in the same millisecond apart, e.g.
        // material_1000_0.png then material_1000_1.png.
        File file = new File(new File(dir, "temp"), "material_" + System.currentTimeMillis()
                + "_" + sTempCount++ + ".png");
        Object object = app.getDataManager().getMediaObject(LocalSource.getFilePath(file, true));
        return (object instanceof LocalImage) ? (LocalImage) object : null;
    }

    private static int sTempCount = 0;

    @Override
    public ThreadPool.Job<Bitmap> requestImage(final int type) {
        return new ThreadPool.Job<Bitmap>() {
            @Override
            public Bitmap run(ThreadPool.JobContext jc) {
                return decodeFile(jc, filePath, getTargetSize(type), Bitmap.Config.ARGB_8888);
            }
        };
    }

    /**
     * Decodes the whole file keeping its alpha, as materials are drawn; only images larger than
     * a texture are sampled down.
     */
    public ThreadPool.Job<Bitmap> requestImageNative(final int type) {
        return new ThreadPool.Job<Bitmap>() {
            @Override
            public Bitmap run(ThreadPool.JobContext jc) {
                // The target here is THUMBNAIL_TARGET_SIZE for any type.
                return decodeFile(jc, filePath, THUMBNAIL_TARGET_SIZE, Bitmap.Config.ARGB_8888);
            }
        };
    }

    @Override
    public ThreadPool.Job<BitmapRegionDecoder> requestLargeImage() {
        return new ThreadPool.Job<BitmapRegionDecoder>() {
            @Override
            public BitmapRegionDecoder run(ThreadPool.JobContext jc) {
                return newRegionDecoder(jc, filePath);
            }
        };
    }

    @Override
    public Uri getContentUri() {
        if (mInMediaStore) {
            return ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id);
        }
        return (filePath == null) ? null : Uri.fromFile(new File(filePath));
    }

    @Override
    public int getMediaType() {
        return 8;
    }

    /**
     * 0x200: editable; 0x40: a region decoder can read it (JPEG, PNG and WebP).
     */
    @Override
    public int getSupportedOperations() {
        return getSupportedOperations(mimeType);
    }

    static int getSupportedOperations(String mimeType) {
        // Example: "image/png" gives 0x240, "image/gif" gives 0x200, and a null type gives 0x200;
        // matching uses contains, so "image/jpg" also gets 0x40.
        int operations = 0x200;
        if (mimeType != null && (mimeType.contains("jpeg") || mimeType.contains("jpg")
                || mimeType.contains("png") || mimeType.contains("webp"))) {
            operations |= 0x40;
        }
        return operations;
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    @Override
    public int getFullImageRotation() {
        return getRotation();
    }

    @Override
    public String toString() {
        return "LocalImage: " + getPath() + ", " + filePath;
    }

    static int getTargetSize(int type) {
        return (type == TYPE_MICROTHUMBNAIL) ? MICROTHUMBNAIL_TARGET_SIZE : THUMBNAIL_TARGET_SIZE;
    }

    /**
     * Decodes a file sampled down by powers of two until its longer side fits targetSize; null
     * when cancelled or the file cannot be read.
     */
    public static Bitmap decodeFile(ThreadPool.JobContext jc, String filePath, int targetSize,
                                    Bitmap.Config config) {
        if (filePath == null || jc.isCancelled()) {
            return null;
        }
        // Two passes: the first reads only the bounds to pick inSampleSize, the second decodes
        // pixels at that sample.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // An unreadable file has no positive bounds and yields null before any pixels are decoded;
        // cancellation is also checked between the passes.
        if (options.outWidth <= 0 || options.outHeight <= 0 || jc.isCancelled()) {
            return null;
        }
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, targetSize);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;
        try {
            return BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError e) {
            LogUtil.w(TAG, "decodeFile: out of memory: " + filePath, e);
            return null;
        }
    }

    static int computeSampleSize(int width, int height, int targetSize) {
        int sample = 1;
        // Integer division; e.g. 4000x3000 at target 2048: 4000 > 2048, then 2000 fits, so 2; at
        // target 256 it goes up to 16 (4000/16 = 250). Images already within the target get 1.
        while (Math.max(width, height) / sample > targetSize) {
            sample <<= 1;
        }
        return sample;
    }

    static BitmapRegionDecoder newRegionDecoder(ThreadPool.JobContext jc, String filePath) {
        if (filePath == null || jc.isCancelled()) {
            return null;
        }
        try {
            // An unsupported format or unreadable file throws, which gives null.
            return BitmapRegionDecoder.newInstance(filePath, false);
        } catch (Exception e) {
            LogUtil.w(TAG, "newRegionDecoder: " + filePath, e);
            return null;
        }
    }

    /**
     * Degrees from the EXIF orientation tag; 0 for files without one.
     */
    public static int readExifRotation(String filePath) {
        try {
            // ExifInterface throws on an unreadable file, which gives 0.
            return readExifRotation(new ExifInterface(filePath));
        } catch (Exception e) {
            return 0;
        }
    }

    static int readExifRotation(ExifInterface exif) {
        // A missing tag defaults to ORIENTATION_NORMAL; it and every other value, such as flips,
        // give 0.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    private static String getString(Cursor cursor, String column) {
        // getColumnIndex gives -1 for an absent column; these getters return null, 0 or
        // INVALID_LATLNG (0) for an absent column or a null cell instead of throwing.
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? 0 : cursor.getLong(index);
    }

    private static double getDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? INVALID_LATLNG : cursor.getDouble(index);
    }
}
