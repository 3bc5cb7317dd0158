/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil of Google Play services
 * (play-services-basement, old obfuscated API): the availability status of the Play services
 * package, with b/c/aj giving the error message, the button text and the fixing intent.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public final class GooglePlayServicesUtil {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private GooglePlayServicesUtil() {
    }

    /** SUCCESS when the Play services package is installed and enabled. */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return info.enabled ? SUCCESS : SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }

    /** The message for the status. */
    public static String b(Context context, int status) {
        switch (status) {
            case SUCCESS:
                return "Google Play services is available.";
            case SERVICE_MISSING:
                return "This app won't run without Google Play services, which are missing from your phone.";
            case SERVICE_VERSION_UPDATE_REQUIRED:
                return "This app won't run unless you update Google Play services.";
            case SERVICE_DISABLED:
                return "This app won't run unless you enable Google Play services.";
            default:
                return "Google Play services error: " + status;
        }
    }

    /** The text of the button that fixes the status, or null when nothing can. */
    public static String c(Context context, int status) {
        switch (status) {
            case SERVICE_MISSING:
                return "Get Google Play services";
            case SERVICE_VERSION_UPDATE_REQUIRED:
                return "Update";
            case SERVICE_DISABLED:
                return "Enable";
            default:
                return null;
        }
    }

    /** The intent that fixes the status: the store page or the app settings, else null. */
    public static Intent aj(int status) {
        switch (status) {
            case SERVICE_MISSING:
            case SERVICE_VERSION_UPDATE_REQUIRED:
                return new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE));
            case SERVICE_DISABLED:
                return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", GOOGLE_PLAY_SERVICES_PACKAGE, null));
            default:
                return null;
        }
    }
}
