/*
 * Saves a fusion material instead of encoding an image: it writes the fusion information through
 * FusionInformation, records it as a row in the app's content database, and returns the
 * LocalMaterial for that row or null. The parent gets no bitmap and a fixed PNG format. The
 * background item, title, description and outputItem's file supply the row's fields.
 */
package com.selrato.tenmate.fusionpictures.data.io;

import android.content.ContentValues;
import android.os.Environment;

import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.data.LocalMediaItem;
import com.selrato.tenmate.fusionpictures.controller.SaveFusions;
import com.selrato.tenmate.fusionpictures.data.FusionInformation;
import com.selrato.tenmate.fusionpictures.data.LocalMaterial;
import com.selrato.tenmate.fusionpictures.data.MaterialDatabaseHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Nullable;

public class MaterialSaveRequest extends ImageSaveRequest {

    /**
     * Within this class, this hides the parent's constant of the same name.
     */
    public static final String TIME_STAMP_NAME = "'IMG'_yyyyMMdd_HHmmss";

    public static final File DOWNLOAD_BUCKET = new File(
            Environment.getExternalStorageDirectory(), "download");
    /**
     * When false, the stored background path stays empty.
     */
    private boolean withBackground;
    private SaveFusions.MaterialFusionInterface fusionInterface;
    private String description;
    private LocalMediaItem outputItem;
    /**
     * Passed unchanged to saveFusionInformation.
     */
    private String fusionData;

    public MaterialSaveRequest(final GalleryApp app, final MediaItem backgroundItem,
                               final SaveFusions.MaterialFusionInterface fusionInterface, LocalMediaItem outputItem,
                               final boolean withBackground, final String title,
                               final String description, final String fusionData) {
        // No bitmap and a fixed PNG format; run here does not call the parent's run.
        super(app, backgroundItem, null, "PNG", title);
        this.fusionInterface = fusionInterface;
        this.description = description;
        this.withBackground = withBackground;
        this.fusionData = fusionData;
        this.outputItem = outputItem;
    }

    @Override
    @Nullable
    public MediaItem run(final ThreadPool.JobContext jc) {
        @Nullable final MediaItem result;

        // Without an output item nothing is written, neither information file nor row.
        if (outputItem == null) {
            LogUtil.e("ImageSaveRequest", "output item is null");
            result = null;
        } else {
            if (jc.isCancelled()) {
                result = null;
            } else {
                File outputFile = new File(outputItem.filePath);
                long now = System.currentTimeMillis();
                // This timestamp name is handed to saveFusionInformation for the information file.
                String filename = new SimpleDateFormat(TIME_STAMP_NAME)
                        .format(new Date(now));

                File infoFile = FusionInformation.saveFusionInformation(mApplication.getAndroidContext(), filename, fusionInterface, outputFile, fusionData);
                String backgroundPath = "";
                if (withBackground) {
                    // A LocalMaterial source contributes its background path rather than its own
                    // item path.
                    if (mMediaItem instanceof LocalMaterial) {
                        LocalMaterial fusionMaterial = (LocalMaterial) mMediaItem;
                        backgroundPath = fusionMaterial.getBackgroundPath().toString();
                    } else {
                        backgroundPath = mMediaItem.getPath().toString();
                    }
                }
                // A null infoFile means saving the fusion information failed, and no database row is
                // written.
                if (infoFile != null) {
                    // Both date columns get the same time in seconds; the material count is
                    // narrowed to short.
                    long date = now / 1000;

                    ContentValues values = MaterialDatabaseHelper.getContentValues(null, mTitle,
                            this.description, date, date, infoFile, outputFile, backgroundPath, (short) fusionInterface.getMaterialCount(), (short) 0, null, null);
                    long rowId = mApplication.getContentDatabase().insert(values);

                    // The database insert reports failure with a negative row id.
                    if (rowId < 0) {
                        LogUtil.w("ImageSaveRequest", "Error saving into db");
                        result = null;
                    } else {
                        // The row id is turned into a LocalMaterial path and resolved through the
                        // data manager.
                        result = (LocalMaterial) mApplication.getDataManager().getMediaObject(LocalMaterial.getPathFromId(rowId));
                    }
                } else {
                    LogUtil.e("ImageSaveRequest", "error saving material:" + filename);
                    result = null;
                }
            }
        }
        return result;
    }
}
