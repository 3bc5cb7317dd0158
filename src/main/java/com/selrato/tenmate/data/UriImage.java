/*
 * Represents an image known only by a uri and decodes it on worker threads. Every job first calls
 * prepareInputFile(), which keeps one descriptor per object and fills in width, height, MIME type
 * and EXIF rotation. Until that succeeds those getters return 0 or the type given at construction.
 * Decoding then goes through the LocalImage helpers when getFilePath() yields a path, and straight
 * from the descriptor otherwise. The descriptor is closed only in finalize().
 */
package com.selrato.tenmate.data;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.selrato.common.Utils;
import com.selrato.common.data.Path;
import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.fusionpictures.data.LocalMaterial;

import java.io.File;
import java.io.FileDescriptor;
import java.net.URL;

/**
 * An image read through a uri: content and file uris are opened with the content resolver, http
 * ones are downloaded into the DownloadCache first.
 */
public class UriImage extends MediaItem {
    private static final String TAG = "UriImage";
    /**
     * Passed to the download cache as the timeout of an http fetch.
     */
    private static final int DOWNLOAD_TIMEOUT_SEC = 30;

    protected final GalleryApp mApplication;
    protected final Uri mUri;
    /**
     * Replaced by the decoded MIME type when it is null or ends in a wildcard.
     */
    protected String mContentType;
    /**
     * Shared by every job of this object; prepareInputFile is synchronized so only one thread
     * opens or replaces it.
     */
    protected ParcelFileDescriptor mFileDescriptor;
    /** The downloaded copy of an http image. */
    protected File mCacheFile;
    protected int mWidth;
    protected int mHeight;
    protected int mRotation;

    public UriImage(GalleryApp application, Path path, Uri uri, String contentType) {
        // nextVersionNumber() gives each new object its own starting version.
        super(path, nextVersionNumber());
        mApplication = application;
        mUri = uri;
        mContentType = contentType;
        application.getDataManager().register(this);
    }

    /**
     * Folder where a fusion made on a uri image is saved.
     */
    public static File getDefaultTemplateStoreDir(Context context) {
        return LocalMaterial.getDefaultTemplateStoreDir(context);
    }

    /**
     * Opens the descriptor once (downloading first for http); false when that fails or the job is
     * cancelled. Also reads the size, the real MIME type and the EXIF rotation.
     */
    protected synchronized boolean prepareInputFile(ThreadPool.JobContext jc) {
        // A descriptor that was opened before and is still valid is reused; one that has become
        // invalid is opened again below.
        if (mFileDescriptor != null && mFileDescriptor.getFileDescriptor().valid()) {
            return true;
        }
        mFileDescriptor = null;
        try {
            String scheme = mUri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // The download blocks this job; a null entry or a cancel returns false before any
                // descriptor is set.
                DownloadCache.Entry entry = mApplication.getDownloadCache().download(jc,
                        new URL(mUri.toString()), false, false, DOWNLOAD_TIMEOUT_SEC);
                if (entry == null || jc.isCancelled()) {
                    return false;
                }
                // Keeping the cached file lets getFilePath() return it, so later decoding goes by
                // file path.
                mCacheFile = entry.cacheFile;
                mFileDescriptor = ParcelFileDescriptor.open(mCacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
            } else {
                // Every other scheme is opened read-only through the content resolver.
                mFileDescriptor = mApplication.getContentResolver().openFileDescriptor(mUri, "r");
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "cannot open: " + mUri, e);
            // Leaving the field null means the next call tries to open it again.
            mFileDescriptor = null;
        }
        if (mFileDescriptor == null || jc.isCancelled()) {
            return false;
        }
        FileDescriptor fd = mFileDescriptor.getFileDescriptor();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads just the header; outWidth and outHeight are -1 when it fails,
        // hence the clamp to 0 below.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        mWidth = Math.max(options.outWidth, 0);
        mHeight = Math.max(options.outHeight, 0);
        if (options.outMimeType != null && (mContentType == null || mContentType.endsWith("*"))) {
            mContentType = options.outMimeType;
        }
        // EXIF rotation is read only for JPEG types, by path when one exists and otherwise from
        // the descriptor; any failure leaves 0.
        if (mContentType != null && mContentType.contains("jpeg")) {
            try {
                String path = getFilePath();
                mRotation = LocalImage.readExifRotation(
                        (path != null) ? new ExifInterface(path) : new ExifInterface(fd));
            } catch (Exception e) {
                mRotation = 0;
            }
        }
        return true;
    }

    @Override
    public ThreadPool.Job<Bitmap> requestImage(final int type) {
        return new ThreadPool.Job<Bitmap>() {
            @Override
            public Bitmap run(ThreadPool.JobContext jc) {
                if (!prepareInputFile(jc)) {
                    return null;
                }
                String path = getFilePath();
                // A file path lets LocalImage decode with its own sampling; the descriptor path is
                // the fallback for content uris.
                if (path != null) {
                    return LocalImage.decodeFile(jc, path, LocalImage.getTargetSize(type),
                            Bitmap.Config.ARGB_8888);
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Uses the bounds stored by prepareInputFile, so the sample size shrinks the
                // decode toward the target size of this type.
                options.inSampleSize = LocalImage.computeSampleSize(mWidth, mHeight,
                        LocalImage.getTargetSize(type));
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try {
                    // Last cancellation check before the costly full decode.
                    return jc.isCancelled() ? null
                            : BitmapFactory.decodeFileDescriptor(mFileDescriptor.getFileDescriptor(), null, options);
                } catch (OutOfMemoryError e) {
                    LogUtil.w(TAG, "requestImage: out of memory: " + mUri, e);
                    return null;
                }
            }
        };
    }

    @Override
    public ThreadPool.Job<BitmapRegionDecoder> requestLargeImage() {
        return new ThreadPool.Job<BitmapRegionDecoder>() {
            @Override
            public BitmapRegionDecoder run(ThreadPool.JobContext jc) {
                if (!prepareInputFile(jc)) {
                    return null;
                }
                String path = getFilePath();
                if (path != null) {
                    return LocalImage.newRegionDecoder(jc, path);
                }
                try {
                    // false asks for a decoder that keeps its own copy of the data rather than
                    // sharing the input.
                    return BitmapRegionDecoder.newInstance(mFileDescriptor.getFileDescriptor(), false);
                } catch (Exception e) {
                    LogUtil.w(TAG, "requestLargeImage: " + mUri, e);
                    return null;
                }
            }
        };
    }

    /**
     * The local file of a file uri or of a downloaded image; null otherwise.
     */
    @Override
    public String getFilePath() {
        // A file uri has its path at once; an http image has one only after prepareInputFile has
        // downloaded it; content uris give null.
        if (ContentResolver.SCHEME_FILE.equals(mUri.getScheme())) {
            return mUri.getPath();
        }
        return (mCacheFile != null) ? mCacheFile.getAbsolutePath() : null;
    }

    @Override
    public Uri getContentUri() {
        return mUri;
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
        return LocalImage.getSupportedOperations(mContentType);
    }

    @Override
    public String getMimeType() {
        return mContentType;
    }

    @Override
    public String getName() {
        return mUri.getLastPathSegment();
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getRotation() {
        return mRotation;
    }

    @Override
    public int getFullImageRotation() {
        return getRotation();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // The shared descriptor has no other close, so it is released when the object is
            // collected.
            if (mFileDescriptor != null) {
                Utils.closeSilently(mFileDescriptor);
            }
        } finally {
            super.finalize();
        }
    }
}
