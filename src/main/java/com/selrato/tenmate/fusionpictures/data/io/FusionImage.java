/*
 * Loads a media item's image as a background bitmap and a tile adapter, then renders and saves a
 * fusion of that background with materials. Loader submits decode jobs to the activity's thread
 * pool, and their callbacks post results to the handler using the caller's `what` code. The last
 * bitmap, screen nail, region decoder, data version and full-image flag are stored on this
 * instance. ImageSaverJob reads them when it draws the background, so a save can use the
 * full-resolution decoder only after a matching load has finished. ImageSaverJob renders once and
 * then writes to a caller URI, returns the bitmap, sets the wallpaper, or saves to the gallery and
 * the material database. OnlyBitmapJob saves one bitmap as a PNG, and onDestroy cancels the
 * pending load before releasing the bitmaps.
 */
package com.selrato.tenmate.fusionpictures.data.io;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;

import com.selrato.common.Utils;
import com.selrato.common.data.Path;
import com.selrato.common.data.Tuple;
import com.selrato.common.task.Future;
import com.selrato.common.task.FutureListener;
import com.selrato.common.task.ThreadPool;
import com.selrato.common.task.ThreadPool.Job;
import com.selrato.common.task.ThreadPool.JobContext;
import com.selrato.common.util.BitmapUtils;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.glview.media.MediaItem;
import com.selrato.glview.texture.BitmapScreenNail;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.data.BucketHelper;
import com.selrato.tenmate.data.LocalImage;
import com.selrato.tenmate.data.LocalMediaItem;
import com.selrato.tenmate.data.UriImage;
import com.selrato.tenmate.fusionpictures.controller.SaveFusions.MaterialFusionInterface;
import com.selrato.tenmate.fusionpictures.data.FusionInfo.MaterialInfo;
import com.selrato.tenmate.fusionpictures.data.LocalMaterial;
import com.selrato.tenmate.fusionpictures.data.MaterialDatabaseHelper;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;
import com.selrato.tenmate.ui.TileImageViewAdapter;
import com.selrato.tenmate.util.GalleryUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nullable;

/**
 * Storing information about-a-material-image.
 */
public class FusionImage {

    /**
     * Result-intent key; its value is true when there is no background, so the output holds only
     * materials.
     */
    public static final String KEY_IS_ONLY_MATERIAL = "KEY_IS_ONLY_MATERIAL";
    private final Handler handler;
    private final AbstractGalleryActivity activity;
    private MediaItem mediaItem;
    /**
     * Set by loadImage and loadLargeImage and cleared in their shared callback; onDestroy cancels
     * it and waits. loadMaterialBitmap does not store its future here.
     */
    Future pendingLoad;
    private final Loader loader;

    public static final String KEY_SAVE_MATERIAL_FILE = "KEY_SAVE_MATERIAL_FILE";

    /**
     * Full-resolution decoder stored by LargeImageJob for `what` 1 or 2, or by the fresh-decode
     * path in drawCropBitmap. setMediaItem clears it. Every decode through it here is synchronized
     * on the decoder, because the tile adapter receives the same object.
     */
    BitmapRegionDecoder regionDecoder;
    /**
     * Last preview bitmap from a load callback, drawn as the background when no full decoder was
     * kept.
     */
    private Bitmap bitmap;
    private BitmapScreenNail screenNail;
    /**
     * Stays -1 until the item's version is recorded. drawCropBitmap trusts the stored decoder or
     * preview only while this equals the item's current data version.
     */
    private long dataVersion = -1; // image data version for fullimage
    /**
     * True once LargeImageJob has stored a decoder for this item; this decides between decoder
     * drawing and preview drawing in drawCropBitmap.
     */
    private boolean fullImageLoaded = false;
    /**
     * Read in drawCropBitmap; when false, the output keeps a transparent background even if
     * hasBackground is true.
     */
    private boolean backgroundVisible = true;
    private String title;

    private String description;

    private String parentId;

    /**
     * False means the output is made only from materials: no background is drawn, the format is
     * forced to PNG, and KEY_IS_ONLY_MATERIAL is set to true.
     */
    private boolean hasBackground;

    public static final String KEY_RECORD_ID = "KEY_RECORD_ID";

    private short onGoogleDrive;

    /**
     * Assumes a background is present.
     */
    public FusionImage(AbstractGalleryActivity activity, MediaItem item,
                       Handler handler) {
        this(activity, item, handler, true);
    }

    /**
     * The data version is copied from the item only when a background is used, so an item without
     * a background keeps -1 and is never treated as already loaded.
     */
    public FusionImage(AbstractGalleryActivity activity, MediaItem item,
                       Handler handler, boolean hasBackground) {
        this.activity = activity;
        mediaItem = item;
        this.handler = handler;
        loader = new Loader();
        this.hasBackground = hasBackground;
        LogUtil.d("<init>:" + mediaItem + (hasBackground ? ", hasBG" : ", noBG"));
        if (this.hasBackground && mediaItem != null) {
            dataVersion = mediaItem.getDataVersion();
        }
    }

    public Loader getImageLoader() {
        return loader;
    }

    /**
     * Waiting for the cancelled load comes first, so its callback cannot store a new bitmap or
     * screen nail after they are released below.
     */
    public void onDestroy() {
        if (pendingLoad != null && !pendingLoad.isDone()) {
            pendingLoad.cancel();
            pendingLoad.waitDone();
        }

        // The screen nail is recycled with true here, while the load callback recycles a replaced
        // one with false.
        if (screenNail != null) {
            screenNail.recycle(true);
            screenNail = null;
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Replaces the item without cancelling pendingLoad, so a load still running for the old item
     * can finish and post its result.
     */
    public void setMediaItem(MediaItem item, boolean hasBackground) {
        LogUtil.d("setMediaItem for bg:" + mediaItem);
        mediaItem = item;
        this.hasBackground = hasBackground;
        // Nothing of the new item is loaded yet: the previous item's image and decoder are not
        // drawn, and a save before the new load ends decodes the new item itself.
        dataVersion = -1;
        fullImageLoaded = false;
        regionDecoder = null;
    }

    /**
     * The view's bitmap is captured now, and the job recycles it after saving.
     */
    public OnlyBitmapJob getSaveMaterialJob(MaterialView view) {
        return new OnlyBitmapJob(view);
    }

    /**
     * The job takes ownership of the bitmap and recycles it once the save has returned.
     */
    public OnlyBitmapJob getSaveBitmapJob(Bitmap bitmap) {
        return new OnlyBitmapJob(bitmap);
    }

    /**
     * Inner class, so its jobs and callbacks write the enclosing instance's bitmap, decoder and
     * version fields.
     */
    public class Loader {
        /**
         * @param mediaItem The MediaItem to load.
         * @param what      The messaging flag which is dispatched to the handler.
         */
        public Future loadBitmapData(final MediaItem mediaItem, final int what) {
            return loadBitmapData(mediaItem, what, null);
        }

        public Future loadBitmapData(final MediaItem mediaItem,
                                     final int what,
                                     @Nullable final MaterialInfo info) {
            final Future result;
            // A null item yields null and sends no message. Items whose supported-operations mask
            // has the 0x40 bit set go through the region decoder; all other items use the
            // thumbnail request.
            result = (mediaItem == null) ? null : ((mediaItem
                    .getSupportedOperations() & 0x40) != 0) ? //
                    Loader.this.loadLargeImage(mediaItem, what, info)
                    : //
                    Loader.this.loadImage(mediaItem, what, info);
            return result;
        }

        /**
         * Shared completion path for loadImage and loadLargeImage; it runs on the pool when the
         * job ends. Values 1 and 2 of `what` get the bare adapter and update the data version.
         * Other values get a Tuple of path, adapter and info so the receiver can match the result
         * to its item.
         */
        private FutureListener<Bitmap> createLoadCallback(final MediaItem mediaItem,
                                                          final int what,
                                                          @Nullable final MaterialInfo info) {
            return new FutureListener<Bitmap>() {
                @Override
                public final void onFutureDone(Future<Bitmap> future) {
                    // Cleared before anything else, so onDestroy stops waiting on a job that has
                    // already finished.
                    pendingLoad = null;
                    Bitmap bitmap = future.get();
                    // A cancelled load still sends message 6 after its bitmap is dropped, so the
                    // receiver hears about every load that ends.
                    if (future.isCancelled()) {
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        handler.sendEmptyMessage(6);
                    } else {
                        // Only these two codes record the version, which matches LargeImageJob
                        // keeping its decoder only for the same codes.
                        if (what == 2 || what == 1) {
                            dataVersion = mediaItem.getDataVersion();
                        }
                        // Stays null when decoding failed, so the message carries a null adapter
                        // after the alert crouton.
                        TileImageViewAdapter adapter = null;
                        if (bitmap == null) {
                            activity.showCrouton(Style.ALERT, R.string.cannot_load_image);
                        } else {
                            FusionImage.this.bitmap = bitmap;
                            // The old screen nail is released before it is replaced; the old
                            // bitmap object is only overwritten.
                            if (screenNail != null) {
                                screenNail.recycle(false);
                            }
                            screenNail = new BitmapScreenNail(
                                    FusionImage.this.bitmap);
                            adapter = new TileImageViewAdapter();
                            adapter.setScreenNail(screenNail,
                                    FusionImage.this.bitmap.getWidth(),
                                    FusionImage.this.bitmap.getHeight());
                            // LargeImageJob sets the flag on the worker thread before this
                            // callback runs, so a large load with `what` 1 or 2 gets tiled access
                            // to the full image.
                            if (fullImageLoaded) {
                                adapter.setRegionDecoder(regionDecoder);
                            }
                        }
                        final Object value;
                        // For example, what = 3 sends Tuple(path, adapter, info), while what = 1
                        // sends only the adapter.
                        value = (what == 2 || what == 1) //
                                ? adapter//
                                : new Tuple<Path, TileImageViewAdapter, MaterialInfo>(mediaItem.getPath(), adapter, info);

                        handler.sendMessage(handler.obtainMessage(what, value));
                    }

                }
            };
        }

        /**
         * load image.
         * This method <em>DOESN'T</em> recycle the loaded bitmap.
         *
         * @param mediaItem Target item to load
         * @param what      flag for message dispatching.
         * @return null when the item is null.
         */
        private Future loadImage(final MediaItem mediaItem, final int what, final MaterialInfo info) {

            Future result = null;
            if (null != mediaItem) {

                // Each call overwrites pendingLoad without cancelling an earlier future.
                // LocalMaterial items decode their original image, and others use the item's
                // thumbnail request.
                pendingLoad = //
                        activity.getThreadPool().submit(new Job<Bitmap>() {

                            @Override
                            public Bitmap run(JobContext jc) {
                                final Bitmap result;
                                if (null == mediaItem) {
                                    result = null;
                                } else {
                                    final Job<Bitmap> job;
                                    if (mediaItem instanceof LocalMaterial) {
                                        job = ((LocalMaterial) mediaItem).requestOriginalImage(LocalImage.TYPE_THUMBNAIL);
                                    } else {
                                        job = mediaItem.requestImage(LocalImage.TYPE_THUMBNAIL);
                                    }
                                    result = job.run(jc);
                                }
                                return result;
                            }
                        }, createLoadCallback(mediaItem, what, info));
                result = pendingLoad;
            }
            return result;
        }

        /**
         * Decodes through NativeImageJob and stamps the caller's version on the adapter. Because
         * the future is not kept in pendingLoad, onDestroy does not cancel this load.
         */
        public Future loadMaterialBitmap(final MediaItem mediaItem, final int what, final MaterialInfo info, final int version) {
            Future result = null;
            if (null != mediaItem) {
                // A one-element array lets the listener clear the reference, since an anonymous
                // class can capture only final locals.
                final Future[] future = new Future[]{null};
                future[0] = activity.getThreadPool().submit(new NativeImageJob(mediaItem), new FutureListener<Bitmap>() {
                    @Override
                    public final void onFutureDone(Future<Bitmap> future1) {
                        future[0] = null;
                        final Bitmap bitmap = future1.get();
                        // A cancelled decode is recycled and sends no message at all.
                        if (future1.isCancelled()) {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                        } else {
                            final TileImageViewAdapter value;
                            // A failed decode sends a null adapter, which the receiver reports.
                            value = (bitmap == null) ? null : new TileImageViewAdapter();
                            // The screen nail wraps the decoded bitmap directly; no copy is made.
                            if (value != null) {
                                value.setVersion(version);
                                value.setScreenNail(new BitmapScreenNail(bitmap), bitmap.getWidth(), bitmap.getHeight());
                            }
                            handler.sendMessage(handler.obtainMessage(what
                                    , new Tuple<Path, TileImageViewAdapter, MaterialInfo>(mediaItem.getPath()
                                            , value
                                            , info)));
                        }
                    }
                });
                result = future[0];
            }
            return result;
        }


        private Future loadLargeImage(final MediaItem mediaItem, final int what, final MaterialInfo info) {
            Future result = null;
            if (null != mediaItem) {
                pendingLoad = //
                        activity.getThreadPool().submit(new LargeImageJob(mediaItem, what),
                                createLoadCallback(mediaItem, what, info));
                result = pendingLoad;
            }

            return result;
        }


        /**
         * Precondition: the item must be a LocalImage, because run casts it to one before
         * requesting the native thumbnail.
         */
        final class NativeImageJob implements Job<Bitmap> {
            MediaItem mediaItem;

            @Override
            public final Bitmap run(JobContext jc) {
                final Bitmap result;
                if (mediaItem == null) {
                    result = null;
                } else {
                    // Runs the nested request inline with the same JobContext, so cancelling the
                    // outer job reaches the decode.
                    result = ((LocalImage) mediaItem).requestImageNative(LocalImage.TYPE_THUMBNAIL).run(jc);
                }
                return result;
            }


            public NativeImageJob(MediaItem mediaItem) {
                super();
                this.mediaItem = mediaItem;
            }

        }

        /**
         * Opens a region decoder for the item, keeps it on the enclosing instance for `what` 1 or
         * 2, and decodes the whole image downsampled to about 800 × 1200 pixels as the preview
         * bitmap.
         */
        final class LargeImageJob implements Job<Bitmap> {
            MediaItem mediaItem;
            int what;

            @Override
            public final Bitmap run(final JobContext jc) {
                final BitmapRegionDecoder decoder;
                final Bitmap result;
                if (mediaItem == null) {
                    decoder = null;
                } else {
                    final Job<BitmapRegionDecoder> largeImage;
                    if (mediaItem instanceof LocalMaterial) {
                        largeImage = ((LocalMaterial) mediaItem).requestOriginalLargeImage();
                    } else {
                        largeImage = mediaItem.requestLargeImage();
                    }
                    // Runs synchronously on this worker thread, sharing the caller's JobContext.
                    decoder = largeImage.run(jc);
                }
                // A decoder opened after cancellation is recycled and null is returned, so the
                // callback takes its cancelled branch.
                if (jc.isCancelled()) {
                    if (decoder != null) {
                        decoder.recycle();
                    }
                    result = null;
                } else {
                    if (decoder == null) {
                        result = null;
                    } else {
                        // These fields are written on the worker thread before the callback runs,
                        // which lets the callback attach the decoder to the adapter.
                        if (what == 2 || what == 1) {
                            // save bitmap region decoder
                            FusionImage.this.regionDecoder = decoder;
                            if (decoder != null) {
                                FusionImage.this.fullImageLoaded = true;
                            }
                        }

                        Options options = new Options();
                        final int w = decoder.getWidth();
                        final int h = decoder.getHeight();
                        // The whole image is decoded with a sample size that keeps the preview
                        // near 960,000 pixels, whatever the original size.
                        options.inSampleSize = BitmapUtils.computeSampleSize(w, h, -1,
                                /*targetPixels*/800 * 1200);
                        result = decoder.decodeRegion(new Rect(0, 0, w, h), options);
                    }
                }
                return result;
            }

            public LargeImageJob(MediaItem mediaItem, int what) {
                super();
                this.mediaItem = mediaItem;
                this.what = what;
            }
        }
    }

    /**
     * Renders the fusion and delivers it as the extras ask; it reads and writes the enclosing
     * instance's fields.
     */
    public class ImageSaverJob implements ThreadPool.Job<Intent> {
        private final Bundle extras;
        private final MaterialFusionInterface materialFusion;
        private MediaItem savedItem;
        private String requestFormat;
        /**
         * Passes true for backgroundAvailable.
         */
        public ImageSaverJob(Bundle extras, MaterialFusionInterface materialFusion, boolean doSave) {
            this(extras, materialFusion, doSave, true);
        }
        /**
         * doSave decides whether a material database record is written; backgroundAvailable
         * becomes useBaseImage.
         */
        public ImageSaverJob(Bundle extras, MaterialFusionInterface materialFusion, boolean doSave, boolean backgroundAvailable) {
            this.extras = extras;
            this.materialFusion = materialFusion;
            this.saveFusionInfo = doSave;
            this.useBaseImage = backgroundAvailable;
        }

        /**
         * When false, outputDefault saves the image but writes no material record.
         */
        private final boolean saveFusionInfo;
        /**
         * Combined with hasBackground, this decides whether the base image is drawn and passed to
         * the save requests.
         */
        private final boolean useBaseImage;

        /**
         * Output targets are handled in order: EXTRA_OUTPUT URI, then "return-data", then
         * "set-as-wallpaper". All three reuse one rendered bitmap. If none of them applies, the
         * job saves to the gallery. A cancel check before each step returns null.
         */
        @Nullable
        @Override
        public Intent run(ThreadPool.JobContext context) {
            boolean outputExistent = false;
            Bitmap output = null;
            // get extras
            // These extras are copied into the enclosing FusionImage, so they are shared with
            // anything else using that instance.
            onGoogleDrive = extras.getShort("on_google_drive");
            title = extras.getString("title");
            description = extras.getString("description");
            parentId = extras.getString("parent-id");
            LogUtil.d("parentPid:" + parentId);
            // Returned to the caller, with any data, bucket name, record id and file added along
            // the way.
            final Intent result = new Intent();
            result.putExtra(KEY_IS_ONLY_MATERIAL, !hasBackground);
            if (extras != null) {
                LogUtil.d("has extra:" + extras);
                // A caller-supplied URI gets the encoded image; a failed write ends the job with
                // null.
                Uri outputUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
                if (outputUri != null) {
                    if (context.isCancelled()) {
                        return null;
                    }
                    output = renderOutputBitmap();
                    // Returns false only on cancellation or a failed compress; a missing target
                    // file is logged and counts as success.
                    if (!saveToUri(context, output, outputUri)) {
                        // its already handled.
                        return null;
                    }
                    outputExistent = true;
                }
                // Defaults to false when the key is absent.
                if (extras.getBoolean("return-data", false)) {
                    if (context.isCancelled()) {
                        return null;
                    }
                    if (output == null)
                        output = renderOutputBitmap();
                    // The bitmap is placed in the intent itself, and this job does not recycle it.
                    result.putExtra("data", output);
                    outputExistent = true;
                }
                // A failed wallpaper call still counts as output here, because setAsWallpaper
                // returns false only on cancellation.
                if (extras.getBoolean("set-as-wallpaper", false)) {
                    if (context.isCancelled()) {
                        return null;
                    }
                    if (output == null)
                        output = renderOutputBitmap();
                    // Null is returned only when the context was cancelled.
                    if (!setAsWallpaper(context, output)) {
                        return null;
                    }
                    outputExistent = true;
                }
            }
            /*
             * fusion
             */
            if (!outputExistent) {
                // Cancellation is checked both before and after the costly render, so the default
                // save never starts for a cancelled job.
                if (context.isCancelled()) {
                    return null;
                }
                if (output == null)
                    output = renderOutputBitmap();
                if (context.isCancelled()) {
                    return null;
                }
                // The default save produces the job's result.
                return outputDefault(context, output, result);
            }
            return result;
        }

        /**
         * Saves the output through ImageSaveRequest and fills the result intent. The intent is
         * returned even when the save fails, but in that case it carries no data URI.
         */
        public Intent outputDefault(ThreadPool.JobContext context, final Bitmap output, final Intent result) {
            final Uri saveUri;
            if (context.isCancelled()) {
                saveUri = null;
            } else {
                // With no background there is no source item, so ImageSaveRequest receives null.
                final MediaItem inputItem = hasBackground ? mediaItem
                        : null;
                // for caption from title
                if (inputItem instanceof LocalMediaItem) {
                    ((LocalMediaItem) inputItem).caption = title;
                }

                // The save runs inline on this thread, not on the pool.
                final GalleryApp application = (GalleryApp) activity.getApplication();
                final ImageSaveRequest saverRequest = //
                        new ImageSaveRequest(application, inputItem, output, resolveFormat(), title, useBaseImage);
                // This context never reports cancellation, so once the save starts it runs to the
                // end even if the outer job is cancelled.
                final MediaItem media = saverRequest.run(new ThreadPool.JobContext() {
                    @Override
                    public final boolean isCancelled() {
                        return false;
                    }

                    @Override
                    public final void setCancelListener(ThreadPool.CancelListener cancelListener) {

                    }

                    @Override
                    public final boolean setMode(int i) {
                        return true;
                    }
                });
                // savedItem is set only for local items, and the material record below needs it.
                if (media instanceof LocalMediaItem) {
                    savedItem = media;
                } else {
                    // error
                    LogUtil.e("FusionImage", "failed to save localImage:" + mediaItem);
                }

                // A null or non-local save result still counts when it has a content URI; only a
                // null item leaves saveUri null.
                saveUri = (media == null) ? null : media.getContentUri();
            }
            // A cancel after the save leaves the saved file in place, but the result then carries
            // no data URI.
            if (context.isCancelled() || saveUri == null) {
                return result;
            } else {
                if (result != null) {
                    // The bucket name comes from the source item. For a UriImage it is the bucket
                    // of the default template store directory.
                    if (mediaItem instanceof LocalMediaItem) {
                        final LocalMediaItem localImage = (LocalMediaItem) mediaItem;
                        result.putExtra("bucket_display_name", localImage.getBucketName());
                    } else if (mediaItem instanceof UriImage) {
                        // select gallery save directory.
                        final File firstTemplateStoreDir = UriImage.getDefaultTemplateStoreDir(activity);
                        final int bucketId = GalleryUtils.getBucketId(firstTemplateStoreDir.getAbsolutePath());
                        result.putExtra("bucket_display_name", BucketHelper//
                                .getBucketName(activity.getContentResolver(), bucketId));
                    }
                }
                // If the saved URI has no data path, no data URI and no material record are added.
                final Path data = activity.getDataManager().findPathByUri(saveUri, null);
                if (data == null) {
                    LogUtil.d("data path not found:" + saveUri + ". did not save information");
                } else {
                    if (result != null) {
                        result.setData(saveUri);
                    }
                    // Controlled by the doSave constructor argument.
                    if (saveFusionInfo) {
                        LogUtil.d("saveFusionInformation: material for " + data);

                        /**
                         * save db:
                         * for material.
                         */
                        if (savedItem != null) {
                            LogUtil.d("save db: fusion:" + savedItem);
                            // The base-image flag is hasBackground && useBaseImage, so a hidden or
                            // missing background saves the record as material-only.
                            final MaterialSaveRequest saveRequest = new MaterialSaveRequest((GalleryApp) activity.getApplication()//
                                    , mediaItem, materialFusion, //
                                    (LocalMediaItem) savedItem,//
                                    hasBackground && useBaseImage, //
                                    title, description, parentId);
                            final LocalMediaItem material = (LocalMediaItem) saveRequest.run(new ThreadPool.JobContext() {
                                @Override
                                public final boolean isCancelled() {
                                    return false;
                                }

                                @Override
                                public final void setCancelListener(ThreadPool.CancelListener cancelListener) {

                                }

                                @Override
                                public final boolean setMode(int i) {
                                    return true;
                                }
                            });
                            // The record id and file are added only when the material save returns
                            // an item.
                            if (material != null) {
                                if (result != null) {
                                    result.putExtra(KEY_RECORD_ID, material.id);
                                    result.putExtra(KEY_SAVE_MATERIAL_FILE, new File(material.filePath));
                                }
                            }
                            // Dumps the material database only in debug builds.
                            if (MyDebugUtils.isDebug(activity)) {
                                new MaterialDatabaseHelper(activity).dumpAll();
                            }
                        } else {
                            LogUtil.w("FusionImage", "try to save fusioninfo but exists no saved file for path:" + data);
                        }
                    } else {
                        LogUtil.d("don't save fusion info by user" + data);
                    }
                }

                return result;
            }
        }

        /**
         * Chooses the canvas size from the draw mode, draws the background through drawCropBitmap,
         * then lets materialFusion draw the materials. The draw flag passed to materialFusion is
         * true for every mode except the base-image mode.
         */
        private Bitmap renderOutputBitmap() {
            /**
             * calc sizes and draw operations.
             */
            final int imageWidth = materialFusion.getImageWidth();
            final int imageHeight = materialFusion.getImageHeight();
            // Starts at the base image size; the material-only branches replace it.
            Rect rect = new Rect(0, 0, imageWidth, imageHeight);
            // 0: materials on the base image, 1: a single material, 2: several materials
            final int drawMode;

            // A base image of zero width or height falls back to the material-only sizes.
            if (hasBackground && useBaseImage
                    && rect.width() > 0
                    && rect.height() > 0) {
                LogUtil.d("getFusionImage: MaterialWithBase: " + rect);
                drawMode = 0;
            } else {
                final int materialCount = materialFusion.getMaterialCount();
                // For a single material, the canvas takes that material's bitmap size, e.g. a 300
                // × 200 material gives a 300 × 200 output.
                if (materialCount == 1) {
                    //only material
                    final Bitmap input = materialFusion.getMaterial(0).getBitmap();
                    rect.set(0, 0, input.getWidth()
                            , input.getHeight());
                    drawMode = 1;
                } else {
                    LogUtil.d("getFusionImage: MaterialCount :" + materialCount);
                    // Several materials, or none, use the fusion's overall width and height.
                    rect.set(0, 0, materialFusion.getWidth(), materialFusion.getHeight());
                    LogUtil.d("Rect:" + materialFusion.getUnionRect() + ", rounded:" + rect);
                    drawMode = 2;
                }
                LogUtil.d("onlyMaterial:rect:" + rect);
            }
            // drawCropBitmap may shrink this size to stay within its pixel limit.
            Bitmap output = drawCropBitmap(rect, drawMode);
            final Canvas canvas = new Canvas(output);
            // draw background
            Bitmap rendered = materialFusion.draw(canvas, drawMode != 0);
            // When draw returns its own bitmap, the canvas bitmap is recycled and the returned one
            // becomes the output, so only one of the two survives.
            if (rendered != null && !rendered.equals(output)) {
                // recycle the temporally bitmap to reduce memory.
                output.recycle();
            } else {
                // In this mode, rect is overwritten with the rounded-out union of the materials.
                if (drawMode == 2) {
                    materialFusion.getUnionRect().roundOut(rect);
                    canvas.clipRect(rect);
                }
                rendered = output;
            }
            return rendered;
        }

        /**
         * Allocates the output bitmap and draws the background into it, centred and scaled. The
         * bitmap comes from the extras, the stored decoder, the preview, or a decoder opened just
         * for this call. When no background is drawn, the result is fully transparent.
         */
        private Bitmap drawCropBitmap(Rect rect, int drawMode) {
            int outputWidth = rect.width();
            int outputHeight = rect.height();
            MyDebugUtils.assertTrue(//
                    rect.width() > 0 && rect.height() > 0);
            // Check the rect boundary
            Rect dest;
            // A bitmap passed in the extras under "data" replaces the item as the background, but
            // it is drawn only in mode 0.
            Bitmap input = extras.getParcelable("data");
            // limit the output to 25,000,000 pixels
            if (outputWidth * outputHeight > 25000000) {
                // Example: 6000 × 5000 = 30,000,000 pixels; factor = √(25,000,000/30,000,000) ≈
                // 0.9129, which gives 5477 × 4564 = 24,997,028 pixels.
                float factor = (float) Math.sqrt(2.5E7f / outputWidth / outputHeight);
                LogUtil.w("FusionImage", "scale down the cropped image: " + factor);
                outputWidth = Math.round(outputWidth * factor);
                outputHeight = Math.round(outputHeight * factor);
            }

            float scaleX = 1f;
            float scaleY = 1f;
            dest = new Rect(rect);

            // Scaling is on by default. The scale is the ratio of output size to source size, e.g.
            // 5477/6000 ≈ 0.913.
            if (extras == null || extras.getBoolean("scale", true)) {
                scaleX = (float) outputWidth / rect.width();
                scaleY = (float) outputHeight / rect.height();
                if (extras == null || !extras
                        .getBoolean("scaleUpIfNeeded", false)) {
                    // Without "scaleUpIfNeeded", a factor above 1 is clamped, so a small source is
                    // not enlarged to fill the output.
                    scaleX = (scaleX > 1f) ? 1 : scaleX;
                    scaleY = (scaleY > 1f) ? 1 : scaleY;
                }
                LogUtil.d(String.format("getFusionImage: hasScale (%f, %f)", scaleX, scaleY));
            }

            // With scaling on, the scaled size matches the output, so dest is (0, 0, 5477, 4564)
            // in the example above.
            int scaledWidth = Math.round(rect.width() * scaleX);
            int scaledHeight = Math.round(rect.height() * scaleY);
            // Centres the scaled source. If scaling is off, 6000 × 5000 into 5477 × 4564 gives
            // dest (-261, -218, 5739, 4782), so the edges are cropped evenly.
            dest.set(Math.round((outputWidth - scaledWidth) / 2f), Math.round((outputHeight - scaledHeight) / 2f),
                    Math.round((scaledWidth + outputWidth) / 2f), Math.round((scaledHeight + outputHeight) / 2f));

            // ARGB_8888 starts transparent, so areas not covered by the background stay
            // see-through.
            final Bitmap outputBM = Bitmap.createBitmap(outputWidth,
                    outputHeight, Bitmap.Config.ARGB_8888);
            // Both flags must be true for any background to be drawn.
            if (hasBackground && backgroundVisible) {
                /*
                 * draw background.
                 */
                Canvas canvas = new Canvas(outputBM);

                // When the extras bitmap is present, the item is never decoded, even if this is
                // not mode 0.
                if (input != null) {
                    if (drawMode == 0) {
                        if (backgroundVisible) {
                            canvas.drawBitmap(input, rect, dest, null);
                        }
                    }
                } else {
                    // load from file
                    if (dataVersion != -1
                            && dataVersion == mediaItem.getDataVersion()) {
                        // A matching version together with the stored decoder gives a
                        // full-resolution background. A matching version without it falls back to
                        // the preview bitmap.
                        if (fullImageLoaded) {

                            // avoid using null object.
                            final int rotation = mediaItem == null ? 0
                                    : mediaItem.getFullImageRotation();
                            // Rects are rotated by 360 minus the item rotation, e.g. 90° becomes
                            // 270°, so they map onto the unrotated source image.
                            int degrees = -rotation;
                            BitmapUtils.rotateRectangle(rect, outputWidth, outputHeight,
                                    (360 + degrees)//
                            );
                            BitmapUtils.rotateRectangle(dest, outputWidth, outputHeight,
                                    (360 + degrees)//
                            );

                            Options opts = new Options();
                            // The sample size comes from the larger of the two scale factors.
                            opts.inSampleSize = BitmapUtils.computeSampleSizeLarger(Math.max(scaleX, scaleY));
                            // decode bitmap by decoder
                            if (drawMode == 0 && regionDecoder != null) {
                                // One direct decode is enough only when the sampled source already
                                // equals dest, dest fills the output, and there is no rotation.
                                // Example: a 4000 × 3000 source with sample 1 into a 4000 × 3000
                                // output. Any other case is drawn in tiles on a rotated canvas.
                                if ((rect.width() / opts.inSampleSize) != dest
                                        .width() || //
                                        (rect.height() / opts.inSampleSize) != dest
                                                .height() || //
                                        outputWidth != dest.width() || //
                                        outputHeight != dest.height() || //
                                        rotation != 0) {
                                    canvas.save();
                                    if (regionDecoder != null) {
                                        // Locks the decoder because the tile adapter shares the
                                        // same object.
                                        synchronized (regionDecoder) {
                                            try {
                                                BitmapUtils.rotateCanvas(canvas,
                                                        outputWidth,
                                                        outputHeight,
                                                        rotation);
                                                // draw on tile.
                                                drawInTiles(canvas,
                                                        regionDecoder, rect, dest,
                                                        opts.inSampleSize);
                                            } catch (Exception e) {
                                                LogUtil.e("FusionImage", "drawInTiles:" + rect + ", dest:" + dest, e);
                                                // A failure leaves the tiles drawn so far and shows
                                                // an alert.
                                                activity.showCrouton(Style.ALERT, R.string.error_cant_save_bg);
                                            }

                                        }
                                    }
                                    canvas.restore();
                                } else {
                                    // draw on canvas directly
                                    synchronized (regionDecoder) {
                                        try {
                                            // The decoded region is drawn at the origin; this is
                                            // valid because this branch requires dest to equal the
                                            // full output.
                                            canvas.drawBitmap(//
                                                    regionDecoder.decodeRegion(rect, opts), 0f, 0f, new Paint(Paint.FILTER_BITMAP_FLAG));
                                        } catch (Exception e) {
                                            LogUtil.e("FusionImage", "decodeRegion:" + rect, e);
                                        }
                                    }
                                }
                            }
                        } else {
                            // The preview from the last load is used when no full decoder was
                            // kept; it is drawn only in mode 0 and only while it is still
                            // unrecycled.
                            Bitmap temp = FusionImage.this.bitmap;
                            // avoid using null object
                            final int rotation = mediaItem == null ? 0
                                    : mediaItem.getFullImageRotation();
                            int degrees = -rotation;

                            BitmapUtils.rotateRectangle(rect, outputWidth, outputHeight,
                                    360 + degrees);
                            BitmapUtils.rotateRectangle(dest, outputWidth, outputHeight,
                                    360 + degrees);

                            // save/restore in finally undoes the rotation even when drawing
                            // throws.
                            canvas.save();
                            try {
                                BitmapUtils.rotateCanvas(canvas, outputWidth,
                                        outputHeight, rotation);
                                if (drawMode == 0 && //
                                        temp != null && !temp.isRecycled()) {
                                    canvas.drawBitmap(temp, rect, dest, new Paint(Paint.FILTER_BITMAP_FLAG));
                                }
                            } catch (Exception e) {
                                LogUtil.e("FusionImage", "drawBitmap:" + rect + ", dest:" + dest, e);
                            } finally {

                                canvas.restore();
                            }

                        }
                    } else {
                        // Reached when the version is -1 or stale, for example right after
                        // setMediaItem. A new decoder is opened on the pool, and this thread waits
                        // for it.
                        final MediaItem target = mediaItem;
                        if (target != null) {
                            try {
                                Options opts = new Options();
                                opts.inSampleSize = BitmapUtils.computeSampleSizeLarger(Math.max(scaleX, scaleY));
                                // The listener runs on a pool thread and draws into this method's
                                // canvas before waitDone returns.
                                final Future<BitmapRegionDecoder> submit = activity.getThreadPool().submit(target.requestLargeImage(), //
                                        new FutureListener<BitmapRegionDecoder>() {
                                            @Override
                                            public final void onFutureDone(Future<BitmapRegionDecoder> future) {
                                                LogUtil.d("decodeRegion for new item:" + rect);
                                                // The new decoder replaces regionDecoder, but
                                                // fullImageLoaded and dataVersion stay unchanged, so
                                                // the next save opens a decoder again.
                                                BitmapRegionDecoder decoder = future.get();
                                                if (decoder != null) {
                                                    // decode bitmap by decoder
                                                    regionDecoder = decoder;
                                                    synchronized (regionDecoder) {
                                                        try {
                                                            canvas.drawBitmap(//
                                                                    regionDecoder.decodeRegion(rect, opts), 0f, 0f, new Paint(Paint.FILTER_BITMAP_FLAG));
                                                        } catch (Exception e) {
                                                            LogUtil.e("FusionImage", "decodeRegion for new item:" + rect, e);
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                // Blocks until the listener has drawn, so the bitmap is complete
                                // when returned.
                                submit.waitDone();
                            } catch (Exception e) {
                                LogUtil.e("FusionImage", "drawBackground", e);
                            }
                        } else {
                            LogUtil.w("FusionImage", "cant load background:" + mediaItem);
                        }
                    }

                }

            }
            // The caller owns the bitmap; renderOutputBitmap recycles it if materialFusion returns
            // a different bitmap.
            return outputBM;
        }

        /**
         * Decodes the source rect in 512-pixel sampled tiles, each covering 512 × sampleSize
         * source pixels. The canvas is translated to dest and scaled so that each sampled tile
         * lands at a multiple of 512. Example: rect 3000 × 2000, sample 2, dest 1500 × 1000 gives
         * a scale of 1. Tiles start at source x 0, 1024 and 2048, and the last one is clipped to
         * 952 pixels, which is 476 after sampling.
         */
        private static void drawInTiles(Canvas canvas, BitmapRegionDecoder decoder
                , Rect rect, Rect dest
                , int sampleSize) {
            // Source step per tile; the output step is fixed at 512 because the decode divides by
            // the same sample size.
            int sourceTileSize = 512 * sampleSize;
            Rect region = new Rect();
            final Options opts2 = new Options();
            opts2.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts2.inSampleSize = sampleSize;
            int offsetY, offsetX;
            // The translate and scale leave the canvas changed, so the caller wraps this call in
            // save/restore.
            canvas.translate(dest.left, dest.top);
            canvas.scale(//
                    dest.width() * (float) sampleSize / rect.width()//
                    , dest.height() * (float) sampleSize / rect.height());
            int sourceY = rect.top;
            offsetY = 0;
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // The last row and column may go past rect; intersect trims them.
            while (sourceY < rect.bottom) {
                int sourceX = rect.left;
                offsetX = 0;
                while (sourceX < rect.right) {
                    region.set(//
                            sourceX, sourceY//
                            , sourceX + sourceTileSize, sourceY + sourceTileSize);
                    // A labelled block, so a failed tile is skipped and the loops continue with
                    // the next tile.
                    tile:
                    if (!region.isEmpty() && region.intersect(rect)) {
                        final Bitmap bitmap;
                        synchronized (decoder) {
                            try {
                                bitmap = decoder.decodeRegion(region, opts2);
                            } catch (Exception e) {
                                LogUtil.e(//
                                        "FusionImage", "drawInTiles:rect:" + rect + ",dest:" + dest + ", sample:" + sampleSize, e);
                                // skip this tile and go on with the next one
                                break tile;
                            }
                        }
                        // The offsets are in sampled units, and the canvas scale maps them onto
                        // dest.
                        canvas.drawBitmap(bitmap, offsetX, offsetY, paint);
                        // Each tile is recycled right away, so only one tile is held in memory at
                        // a time.
                        bitmap.recycle();
                    }
                    sourceX += sourceTileSize;
                    offsetX += 512;
                }
                sourceY += sourceTileSize;
                offsetY += 512;
            }
        }

        /**
         * Encodes the output into the caller's URI in the resolved format, and closes the stream
         * even if compressing throws.
         */
        private boolean saveToUri(ThreadPool.JobContext context, Bitmap output, Uri outputUri) {
            boolean result;
            if (context.isCancelled()) {
                result = false;
            } else {
                try {
                    final ContentResolver cr = activity.getContentResolver();
                    OutputStream stream = cr.openOutputStream(outputUri);
                    try {
                        // The encoding is chosen from the format's file extension, e.g. "PNG" for
                        // an output with no background.
                        result = ImageSaveRequest.saveBitmapToOutputStream(//
                                context
                                , output, //
                                ImageSaveRequest.toCompressFormat(//
                                        ImageSaveRequest.getFileExtension(resolveFormat())//
                                ), //
                                stream);
                    } finally {
                        Utils.closeSilently(stream);
                    }
                } catch (FileNotFoundException ex) {
                    // A missing target file is logged and reported as success, so run still marks
                    // the output as produced.
                    LogUtil.w("FusionImage", "cannot write output", ex);
                    result = true;
                }
            }
            return result;
        }


        /**
         * Overrides the source-derived format, unless the output has no background.
         */
        public void setRequestFormat(String requestFormat) {
            this.requestFormat = requestFormat;
        }

        /**
         * Output without a background is always PNG, and this overwrites requestFormat. Otherwise
         * the explicit request wins, or the format is derived from the media item.
         */
        private String resolveFormat() {
            if (!hasBackground) {
                requestFormat = "PNG";
            }
            return requestFormat == null ? ImageSaveRequest.determineCompressFormat(mediaItem)
                    : requestFormat;
        }

        /**
         * Returns false only when cancelled; run treats false as a reason to return null.
         */
        private boolean setAsWallpaper(ThreadPool.JobContext context,
                                       Bitmap output) {
            final boolean result;
            if (context.isCancelled()) {
                result = false;
            } else {
                try {
                    // Applies the full rendered bitmap as the wallpaper.
                    WallpaperManager.getInstance(activity).setBitmap(output);
                } catch (IOException ex) {
                    LogUtil.w("FusionImage", "fail to set wall paper", ex);
                }
                // An IOException is only logged, so the caller still counts the wallpaper as
                // output.
                result = true;
            }
            return result;
        }

        /**
         * Writes the enclosing instance's flag, so it affects every saver of that FusionImage.
         */
        public void setBackgroundVisibility(boolean backgroundVisible) {
            FusionImage.this.backgroundVisible = backgroundVisible;
        }
    }

    /**
     * Saves a single bitmap as an untitled PNG through ImageSaveRequest on the pool. It blocks
     * until the save is done, then recycles the bitmap and returns the saved item or null.
     */
    public class OnlyBitmapJob implements Job<MediaItem> {

        /**
         * Owned by the job, which recycles it in run.
         */
        final Bitmap bitmap;

        /**
         * The bitmap must not be recycled elsewhere before run finishes.
         */
        public OnlyBitmapJob(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * Takes whatever bitmap the view reports for drawing at construction time.
         */
        public OnlyBitmapJob(MaterialView view) {
            this.bitmap = view.getBitmapToDraw();
        }

        /**
         * When the context is already cancelled, null is returned and the bitmap is not recycled.
         */
        @Override
        public MediaItem run(final JobContext context) {
            if (context.isCancelled()) {
                return null;
            } else {
                final ImageSaveRequest saveRequest = new ImageSaveRequest(//
                        (GalleryApp) activity.getApplication()//
                        , null
                        , bitmap, "PNG"
                        , "");
                // The save runs as a separate pool job, while this job waits on its result.
                final Future<MediaItem> future = activity.getThreadPool().submit(//
                        saveRequest,//
                        new FutureListener<MediaItem>() {

                            @Override
                            public final void onFutureDone(Future<MediaItem> f) {
                                // The crouton appears only for a non-null saved item and only
                                // while this outer job is not cancelled.
                                if (!context.isCancelled()) {
                                    if (f != null && f.get() != null) {
                                        activity.showCrouton(Style.INFO, R.string.material_saved);
                                    }

                                }
                            }

                        });
                // Blocks this worker until the nested save finishes.
                final MediaItem result = future.get();
                // Recycled only after the save has returned, so the encoder never reads a recycled
                // bitmap.
                bitmap.recycle();
                return result;
            }

        }

    }

}
