package com.selrato.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Assertions and the debug-build check.
 */
public class MyDebugUtils {

    private MyDebugUtils() {
    }

    /** Throws an AssertionError when cond is false. */
    public static void assertTrue(boolean cond) {
        if (!cond) {
            throw new AssertionError();
        }
    }

    /** Returns ref, or throws a NullPointerException when it is null. */
    public static <T> T checkNotNull(T ref) {
        if (ref == null) {
            throw new NullPointerException();
        }
        return ref;
    }

    /** True when the app is built debuggable. */
    public static boolean isDebug(Context context) {
        if (context == null) return false;
        ApplicationInfo info = context.getApplicationInfo();
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
