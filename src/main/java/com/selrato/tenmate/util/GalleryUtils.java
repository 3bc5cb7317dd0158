package com.selrato.tenmate.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.selrato.common.util.LogUtil;

import java.util.Locale;

/**
 * Static helpers shared by the gallery screens.
 */
public class GalleryUtils {
    private static final String TAG = "GalleryUtils";

    /**
     * "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(final Context context, int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        final int h = seconds / 3600;
        final int m = (seconds / 60) % 60;
        final int s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * The media store's bucket id of a folder: the hash of its lower-cased path.
     */
    public static int getBucketId(String dirPath) {
        return dirPath.toLowerCase(Locale.US).hashCode();
    }

    /**
     * (0, 0) is what a picture without a position stores, so it counts as no location.
     */
    public static boolean isValidLocation(double latitude, double longitude) {
        return (latitude != 0d || longitude != 0d)
                && latitude >= -90d && latitude <= 90d
                && longitude >= -180d && longitude <= 180d;
    }

    /**
     * Opens the camera in its own task; the context may be the application context.
     */
    public static void startCameraActivity(Context context) {
        final Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, "startCameraActivity", e);
        }
    }
}
