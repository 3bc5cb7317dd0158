package com.selrato.tenmate.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore.Images;

import com.selrato.common.util.LogUtil;

/**
 * Bucket (folder) names as MediaStore keeps them.
 */
public class BucketHelper {
    private static final String TAG = "BucketHelper";

    /**
     * The display name of the bucket, or null when MediaStore lists no image in it.
     */
    public static String getBucketName(ContentResolver resolver, int bucketId) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{Images.ImageColumns.BUCKET_DISPLAY_NAME},
                    Images.ImageColumns.BUCKET_ID + " = ?", new String[]{String.valueOf(bucketId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "getBucketName: " + bucketId, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
