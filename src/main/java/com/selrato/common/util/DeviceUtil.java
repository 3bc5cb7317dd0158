package com.selrato.common.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Environment;
import android.util.DisplayMetrics;

/**
 * Device facts: display size and external storage.
 */
public class DeviceUtil {

    private DeviceUtil() {
    }

    /** The display size in pixels, e.g. (1080, 1920) on a portrait full-HD device. */
    public static Point getDisplaySize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /** Path of the mounted external storage, or null when none is mounted. */
    public static String getSdcardPath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
