/*
 * Writes an edited bitmap to storage as a background job, registers it with the media store and
 * returns the resulting gallery item, or null. run picks one of three destinations: the public
 * download folder for Picasa images, a new numbered file beside a local or URI source image, or
 * the material folder under a timestamp name. Each path goes through saveToFile, which reserves a
 * unique file, encodes PNG or JPEG (JPEG optionally with EXIF) and honours cancellation. It then
 * does a media store insert whose URI is resolved through the data manager. The output extension
 * comes from outputFormat, or from the source item's MIME type when that is null.
 */
package com.selrato.tenmate.fusionpictures.data.io;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Images;

import com.selrato.common.ApiHelper;
import com.selrato.common.Utils;
import com.selrato.common.data.MediaObject;
import com.selrato.common.media.exif.ExifData;
import com.selrato.common.media.exif.ExifOutputStream;
import com.selrato.common.media.exif.ExifReader;
import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.BitmapUtils;
import com.selrato.common.util.DeviceUtil;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.data.LocalImage;
import com.selrato.tenmate.data.LocalMediaItem;
import com.selrato.tenmate.data.UriImage;
import com.selrato.tenmate.data.source.PicasaSource;
import com.selrato.tenmate.fusionpictures.data.LocalMaterial;
import com.selrato.tenmate.util.GalleryUtils;
import com.selrato.tenmate.util.InterruptableOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ImageSaveRequest implements ThreadPool.Job<MediaItem> {

    /**
     * The quoted IMG is emitted literally, followed by the date and the time to the second;
     * saveToFile then appends a -N counter, so two saves in the same second still get distinct
     * files.
     */
    public static final String TIME_STAMP_NAME = "'IMG'_yyyyMMdd_HHmmss";

    /**
     * Chosen once when the class loads: when DeviceUtil reports no SD card path, a download folder
     * under the data directory is used instead of the public Downloads directory. Only the Picasa
     * branch of run writes here.
     */
    public static final File DOWNLOAD_BUCKET = DeviceUtil.getSdcardPath() == null
            ? new File(Environment.getDataDirectory(), "download")
            : Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS);
    /**
     * Source of the content resolver, data manager, resources and Android context used by every
     * save path.
     */
    protected GalleryApp mApplication;

    @Nullable
    protected MediaItem mMediaItem;

    @Nullable
    protected Bitmap mBitmap;

    /**
     * Stored as the media store title by addToMediaStore; the Picasa branch uses the Picasa title
     * instead.
     */
    protected String mTitle = "";

    /** true: save background image at {@link #mMediaItem}  */
    protected boolean mSaveBackground;

    /**
     * Format name or extension such as PNG or jpg; null means it is derived from mMediaItem
     * through determineCompressFormat.
     */
    private String outputFormat;

    public ImageSaveRequest(final GalleryApp app, final MediaItem item, final Bitmap bitmap,
                            final String outputFormat, final String title, final boolean saveBackground) {
        mApplication = app;
        mMediaItem = item;
        mBitmap = bitmap;
        this.outputFormat = outputFormat;
        this.mTitle = title;
        this.mSaveBackground = saveBackground;
    }

    public ImageSaveRequest(final GalleryApp app, final MediaItem item, final Bitmap bitmap,
                            final String outputFormat, final String title) {
        // Defaults saveBackground to true, so local and URI sources are saved beside their
        // originals.
        this(app, item, bitmap, outputFormat, title, true);
    }

    @Override
    @Nullable
    public MediaItem run(final ThreadPool.JobContext jc) {
        final Bitmap bitmap = mBitmap;
        @Nullable final MediaItem result;
        if (PicasaSource.isPicasaImage(mMediaItem)) {
            // Picasa image: save to DOWNLOAD_BUCKET
            if (jc.isCancelled()) {
                result = null;
            } else {
                if (mMediaItem == null
                        || bitmap == null) {
                    result = null;
                } else {
                    // The folder is created on demand; failing to create it throws rather than
                    // returning null.
                    if (!DOWNLOAD_BUCKET.isDirectory()) {
                        if (!DOWNLOAD_BUCKET.mkdirs()) {
                            throw new RuntimeException("cannot create download folder");
                        }
                    }

                    final String title = PicasaSource.getImageTitle(mMediaItem);

                    // Drops the extension from the Picasa title, so "beach.jpg" gives "beach" and
                    // a title without a dot is used whole; saveToFile adds its own extension.
                    final int pos = title.lastIndexOf('.');
                    final String baseFileName = (pos >= 0)
                            ? title.substring(0, pos)
                            : title;

                    // A fresh big-endian EXIF block is filled from the Picasa item, then size,
                    // software and time are overwritten to match the bitmap; only the JPEG writer
                    // uses it.
                    ExifData exif = new ExifData(ByteOrder.BIG_ENDIAN);
                    PicasaSource.extractExifValues(mMediaItem, exif);
                    populateExif(exif, bitmap.getWidth(), bitmap.getHeight());

                    File f = saveToFile(jc, bitmap, DOWNLOAD_BUCKET, baseFileName, exif);
                    if (f == null) {
                        result = null;
                    } else {
                        // The date-added and date-modified columns are in seconds, hence the
                        // division; DATE_TAKEN comes from the Picasa item.
                        long now = System.currentTimeMillis() / 1000;

                        ContentValues values = new ContentValues();
                        values.put(Images.Media.TITLE, PicasaSource.getImageTitle(mMediaItem));
                        values.put(Images.Media.DISPLAY_NAME, f.getName());
                        values.put(Images.Media.DATE_TAKEN,
                                PicasaSource.getDateTaken(mMediaItem));
                        values.put(Images.Media.DATE_MODIFIED, now);
                        values.put(Images.Media.DATE_ADDED, now);
                        values.put(Images.Media.MIME_TYPE, getOutputMimeType(getOutputExtension()));
                        values.put(Images.Media.ORIENTATION, 0);
                        values.put(Images.Media.DATA, f.getAbsolutePath());
                        values.put(Images.Media.SIZE, f.length());

                        putDimensions(values, bitmap.getWidth(), bitmap.getHeight());

                        double latitude = PicasaSource.getLatitude(mMediaItem);
                        double longitude = PicasaSource.getLongitude(mMediaItem);
                        // Coordinates are stored only when GalleryUtils accepts them; otherwise
                        // the location columns stay unset.
                        if (GalleryUtils.isValidLocation(latitude, longitude)) {
                            values.put(Images.Media.LATITUDE, latitude);
                            values.put(Images.Media.LONGITUDE, longitude);
                        }

                        // The new row's URI is mapped back to a gallery item through the data
                        // manager, and that item is the job's result.
                        Uri contentUri = mApplication.getContentResolver().insert(
                                Images.Media.EXTERNAL_CONTENT_URI, values);
                        result = (MediaItem) mApplication.getDataManager().getMediaObject(contentUri);
                    }
                }

            }
        } else if (mSaveBackground
                && (mMediaItem instanceof LocalImage || mMediaItem instanceof UriImage)) {
            // save the image at its original place
            result = saveLocalImage(jc, bitmap);
        } else {
            // save to the material folder
            if (bitmap == null) {
                result = null;
            } else {
                // Reached when the source is neither Picasa nor a local or URI image saved in
                // place, which includes a null source and any source when mSaveBackground is
                // false.
                File downloadFolder = LocalMaterial.getDefaultMaterialStoreDir(mApplication.getAndroidContext());
                if (!downloadFolder.isDirectory()) {
                    if (!downloadFolder.mkdirs()) {
                        throw new RuntimeException("cannot create download folder");
                    }
                }

                if (jc.isCancelled()) {
                    result = null;
                } else {
                    long now = System.currentTimeMillis();
                    // The first save from here gets IMG_ plus date and time, then -1 and the
                    // extension from saveToFile.
                    String filename = new SimpleDateFormat(TIME_STAMP_NAME)
                            .format(new Date(now));

                    // No EXIF is passed, so JPEG output from this branch carries none.
                    File f = saveToFile(jc, bitmap, downloadFolder, filename, null);
                    if (f == null) {
                        result = null;
                    } else {
                        Uri contentUri = addToMediaStore(f, bitmap);
                        result = (MediaItem) mApplication.getDataManager().getMediaObject(contentUri);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Describes savedFile in a new MediaStore images row and returns its URI, or null when the
     * insert fails. Times are in seconds except DATE_TAKEN, which is in milliseconds: the source's
     * dateTakenInMs for a LocalMediaItem, otherwise now times 1000.
     */
    @Nullable
    private Uri addToMediaStore(final File savedFile, final Bitmap bitmap) {

        final MediaItem src = mMediaItem;
        long now = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put(Images.Media.TITLE, mTitle);
        values.put(Images.Media.DISPLAY_NAME, savedFile.getName());
        values.put(Images.Media.DATE_TAKEN,
                src != null && src instanceof LocalMediaItem
                        ? ((LocalMediaItem) src).dateTakenInMs : now * 1000);
        values.put(Images.Media.DATE_MODIFIED, now);
        values.put(Images.Media.DATE_ADDED, now);
        values.put(Images.Media.MIME_TYPE, getOutputMimeType(getOutputExtension()));
        values.put(Images.Media.ORIENTATION, 0);
        values.put(Images.Media.DATA, savedFile.getAbsolutePath());
        values.put(Images.Media.SIZE, savedFile.length());

        // Without a source item the row goes into the app's material bucket, with the app name as
        // the bucket's display name.
        if (src == null) {
    		values.put(Images.Media.BUCKET_DISPLAY_NAME,
                    mApplication.getResources().getString(R.string.app_name));
            values.put(Images.Media.BUCKET_ID, LocalMaterial.getDefaultMaterialBucketId(mApplication.getAndroidContext()));
        }

        putDimensions(values, bitmap.getWidth(), bitmap.getHeight());

        // meta data
        if (src != null && src instanceof LocalMediaItem
                && GalleryUtils.isValidLocation(((LocalMediaItem) src).latitude, ((LocalMediaItem) src).longitude)) {
            // Location is copied only from a LocalMediaItem source whose coordinates pass
            // isValidLocation.
            values.put(Images.Media.LATITUDE, ((LocalMediaItem) src).latitude);
            values.put(Images.Media.LONGITUDE, ((LocalMediaItem) src).longitude);
        }

        ContentResolver contentResolver = mApplication.getContentResolver();
        Uri uri = contentResolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
        // A failed insert is only logged; the null return leaves the decision to the caller.
        if (uri == null) {
            LogUtil.e("ImageSaveRequest", "failed to save to content provider");
        }

        return uri;
    }

    /**
     * Saves next to the source under a numbered name rather than overwriting it: a source at
     * photo.jpg yields photo-1.jpg, or photo-2.jpg if that exists, with the extension from
     * getOutputExtension. If the media store insert fails, the written file is deleted and null
     * returned.
     */
    @Nullable
    private MediaItem saveLocalImage(final ThreadPool.JobContext jc, final Bitmap bitmap) {
        @Nullable
        final MediaItem result;

        final MediaItem src = mMediaItem;

        if (bitmap == null) {
            result = null;
        } else if (jc.isCancelled()) {
            result = null;
        } else {
            File file;
            if (src instanceof LocalImage) {
                // save the image at its original place
                file = new File(((LocalImage) src).filePath);
            } else if (src instanceof UriImage) {
                // Uri: copy template to local
                file = new File(UriImage.getDefaultTemplateStoreDir(mApplication.getAndroidContext()), src.getContentUri().getLastPathSegment());
            } else {
                // In this case the template store directory stands in as the naming template.
                file = LocalMaterial.getDefaultTemplateStoreDir(mApplication.getAndroidContext());
            }

            // The source path only supplies the folder, the name without extension and, for JPEG,
            // the EXIF to reuse.
            File folder = new File(file.getParent());
            String baseFileName = file.getName();
            int lastDot = baseFileName.lastIndexOf('.');
            if (lastDot >= 0) {
                baseFileName = baseFileName.substring(0, lastDot);
            }

            ExifData exif = null;
            // EXIF is read only for JPEG output, because the PNG writer ignores it.
            if (toCompressFormat(getOutputExtension()) == CompressFormat.JPEG) {
                try {
                    exif = readExifData(file.getAbsolutePath());
                    if (exif != null) {
                        populateExif(exif, bitmap.getWidth(), bitmap.getHeight());
                    }
                } catch (Exception e) {
                    // A missing or unreadable source leaves exif null and the image is saved
                    // without it.
                    LogUtil.w("ImageSaveRequest", "failed to get Exif data: new file?:" + e.getMessage());
                }
            }

            File f = saveToFile(jc, bitmap, folder, baseFileName, exif);
            if (f == null) {
                result = null;
            } else {
                Uri contentUri = addToMediaStore(f, bitmap);
                if (contentUri == null) {
                    // Removing the file keeps disk and media store in step when registration
                    // fails.
                    f.delete();
                    result = null;
                } else {
                    result = (MediaItem) mApplication.getDataManager().getMediaObject(contentUri);
                }
            }
        }

        return result;
    }

    /**
     * Exactly "png", in any case, selects PNG; anything else, including "gif" or "jpg", selects
     * JPEG. Callers pass getFileExtension's output, which is never "gif".
     */
    static @Nonnull
    CompressFormat toCompressFormat(final String format) {
        return format.equalsIgnoreCase("png")
                ? CompressFormat.PNG
                : CompressFormat.JPEG;
    }

    /**
     * PNG or JPEG
     */
    public static String getOutputMimeType(String extension) {
        // The argument is normalised through getFileExtension first, so "GIF" and "png" both give
        // image/png and any other value gives image/jpeg.
        return getFileExtension(extension).equalsIgnoreCase("png")
                ? "image/png"
                : "image/jpeg";
    }

    /**
     * PNG or JPG
     */
    public static String getFileExtension(String outputFormat) {
        // Lower-cased first, so "PNG" and "Gif" map to png and any other name, such as "webp",
        // falls back to jpg; a null argument throws here.
        final String lcOutputFormat = outputFormat.toLowerCase();
        return (lcOutputFormat.equals("png") || lcOutputFormat.equals("gif"))
                ? "png"
                : "jpg";
    }

    /**
     * Reserves a new file named baseFileName-N.extension in folder, encodes the bitmap into it and
     * returns it, or returns null on cancellation or I/O failure.
     */
    @Nullable
    private File saveToFile(final ThreadPool.JobContext jc, final Bitmap bitmap,
                            final File folder, final String baseFileName, ExifData exif) {
        @Nullable
        final File result;

        if (jc.isCancelled()) return null;

        final String extension = getOutputExtension();

        // without '.'
        File file = null;
        // createNewFile creates the file only if it is absent, so the loop takes the first free
        // number: with photo-1.jpg and photo-2.jpg present, photo-3.jpg is used; numbers 1 to 999
        // are tried.
        for (int i = 1; i < 1000; i++) {
            file = new File(folder, baseFileName + "-" + i + "." + extension);
            try {
                // If the parent cannot be created, the loop moves on to the next number instead of
                // failing at once.
                if (!file.getParentFile().exists()) {
                    if (!file.getParentFile().mkdirs()) {
                        continue;
                    }
                }
                if (file.createNewFile()) {
                    break;
                }
            } catch (IOException e) {
                LogUtil.e("ImageSaveRequest", "fail to create new file: " + file.getAbsolutePath(), e);
                return null;
            }
        }
        // After the loop, file holds the last candidate tried; if no regular file exists at that
        // path, the error is thrown to the job's caller.
        if (!file.exists() || !file.isFile()) {
            throw new RuntimeException("cannot create file: " + baseFileName);
        }

        // With ownerOnly false, the file becomes readable and writable by all users, not just this
        // app.
        file.setReadable(true, false);
        file.setWritable(true, false);
        final CompressFormat format = toCompressFormat(extension);
        try {
            if (CompressFormat.PNG.equals(format)) {
                // PNG goes through the native encoder, which receives no EXIF; a false return is
                // treated as failure.
                if (!BitmapUtils.nativeSaveImage(file.getAbsolutePath(), bitmap, 9)) {
                    LogUtil.w("ImageSaveRequest", "failed to save image:" + file.getAbsolutePath());
                    return null;
                }
            } else {
                // try-with-resources closes the file stream even if encoding throws; the EXIF
                // stream wraps it so the EXIF block is written along with the JPEG data.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    if (exif != null) {
                        ExifOutputStream eos = new ExifOutputStream(fos);
                        eos.setExifData(exif);
                        saveBitmapToOutputStream(jc, bitmap, format, eos);
                    } else {
                        saveBitmapToOutputStream(jc, bitmap, format, fos);
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.e("ImageSaveRequest", "fail to save image: " + file.getAbsolutePath(), e);
            file.delete();
            return null;
        }

        // A cancel during encoding can leave a truncated file, so it is removed and null returned.
        if (jc.isCancelled()) {
            file.delete();
            file = null;
        }
        result = file;

        return result;
    }

    /**
     * 拡張子を返却する。
     */
    private String getOutputExtension() {
        // An explicit outputFormat wins; otherwise the source decides, so a null outputFormat with
        // an image/gif source gives PNG and then png.
        return getFileExtension(outputFormat == null ? determineCompressFormat(mMediaItem) : outputFormat);
    }

    /**
     * Any Throwable, including a missing file, is logged and yields null, and the stream is closed
     * in the finally block in every case.
     */
    private static ExifData readExifData(final String filePath) {
        ExifData retval = null;

        FileInputStream is = null;
        try {
            is = new FileInputStream(filePath);

            ExifReader reader = new ExifReader();

            retval = reader.read(is);
        } catch (Throwable th) {
            LogUtil.w("ImageSaveRequest", "Cannot read EXIF data", th);
        } finally {
            Utils.closeSilently(is);
        }

        return retval;
    }

    /**
     * Overwrites the size, software and timestamp tags so the EXIF describes the new bitmap, and
     * drops the embedded thumbnail so none is carried over from the source.
     */
    private static void populateExif(final ExifData exif, final int width, final int height) {
        /* Set image width and height */
        exif.addTag((short) 256).setValue(width);
        exif.addTag((short) 257).setValue(height);

        /* Set software and date time */
        exif.addTag((short) 305).setValue("TenMate");
        exif.addTag((short) 306).setTimeValue(System.currentTimeMillis());

        exif.removeThumbnailData();
    }

    /**
     * Compresses at quality 90 through an InterruptableOutputStream; cancelling the job interrupts
     * that stream so compress can stop mid-write. Returns true only if the job was not cancelled
     * by the end. The listener is cleared and the stream closed in finally, so a later cancel
     * never reaches it.
     */
    public static boolean saveBitmapToOutputStream(
            final ThreadPool.JobContext jc, final Bitmap bitmap, final CompressFormat format,
            OutputStream os) {

        InterruptableOutputStream ios = new InterruptableOutputStream(os);
        jc.setCancelListener(new ThreadPool.CancelListener() {
            @Override
            public final void onCancel() {
                ios.interrupt();
            }
        });
        try {
            bitmap.compress(format, 90, ios);
            return !jc.isCancelled();
        } finally {
            jc.setCancelListener(null);
            Utils.closeSilently(ios);
        }
    }

    /**
     * Width and height columns are written only when ApiHelper reports the platform has them;
     * otherwise the row carries no dimensions.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void putDimensions(final ContentValues contentValues,
                                      final int width, final int height) {
        if (ApiHelper.HAS_MEDIA_COLUMNS_WIDTH_AND_HEIGHT) {
            contentValues.put(Images.Media.WIDTH, width);
            contentValues.put(Images.Media.HEIGHT, height);
        }
    }

    /**
     * Returns a format name, not an extension: a null source gives "PNG" and a non-MediaItem gives
     * "JPEG". A MediaItem gives "PNG" when its MIME type is null or contains png or gif (e.g.
     * image/gif), and "JPEG" otherwise (e.g. image/jpeg).
     */
    @Nonnull
    public static String determineCompressFormat(MediaObject sourceMediaObject) {
        if (null == sourceMediaObject) {
            return "PNG";
        } else if (!(sourceMediaObject instanceof MediaItem)) {
            return CompressFormat.JPEG.name();
        }
        String mimeType = ((MediaItem) sourceMediaObject).getMimeType();
        return mimeType == null
                || mimeType.contains("png")
                || mimeType.contains("gif")
                ? CompressFormat.PNG.name()
                : CompressFormat.JPEG.name();
    }

}
