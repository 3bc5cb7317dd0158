/*
 * Each flag is a static final fixed when the class loads, so callers branch on a constant; other
 * levels can be checked by calling hasEqualOrOverAPILevel directly.
 */
package com.selrato.common;

import android.os.Build;

/**
 * API-level checks, read once from Build.VERSION.SDK_INT.
 */
public class ApiHelper {

    public static final boolean HAS_STRING_SET_FOR_PREFERENCE =
            hasEqualOrOverAPILevel(Build.VERSION_CODES.HONEYCOMB);

    public static final boolean HAS_VIEW_SYSTEM_UI_FLAG_HIDE_NAVIGATION =
            hasEqualOrOverAPILevel(Build.VERSION_CODES.ICE_CREAM_SANDWICH);

    public static final boolean HAS_VIEW_SYSTEM_UI_FLAG_LAYOUT_STABLE =
            hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN);

    public static final boolean HAS_MEDIA_COLUMNS_WIDTH_AND_HEIGHT =
            hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN);

    private ApiHelper() {
    }

    public static boolean hasEqualOrOverAPILevel(int level) {
        // The comparison is inclusive, so a Jelly Bean device gets true for JELLY_BEAN itself.
        return Build.VERSION.SDK_INT >= level;
    }
}
