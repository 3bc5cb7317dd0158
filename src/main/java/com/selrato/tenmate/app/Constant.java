package com.selrato.tenmate.app;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.R;

/**
 * App-wide settings.
 */
public class Constant {

    /**
     * Where the list of shared materials is read from. The system property
     * "tenmate.json_list_url" overrides it, so a run can point it at a local server.
     */
    public static final String JSON_LIST_URL = System.getProperty("tenmate.json_list_url",
            "http://127.0.0.1:8080/tenmate/materials.json");

    /**
     * The account that is given read access to shared Drive files so the material list can be
     * built from them; the system property "tenmate.system_account" overrides it.
     */
    public static final String GOOGLE_API_SYSTEM_ACCOUNT = System.getProperty(
            "tenmate.system_account", "tenmate-materials@example.com");

    // The app's page in the store app, and on the web when no store app is installed.
    public static final Uri MARKET_URI = Uri.parse("market://details?id=com.selrato.tenmate");
    public static final Uri STORE_URI = Uri.parse(
            "https://play.google.com/store/apps/details?id=com.selrato.tenmate");

    // Analytics property of the app's events and exceptions.
    public static final String GA_TRACKING_ID = "UA-00000000-1";

    // Whether an ad is shown under the pages.
    public static final boolean SHOW_ADS = false;

    /**
     * Features that depend on the device or the build.
     */
    public static class Features {
        private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

        // Whether the pages offer the help item.
        public static final boolean ENABLE_HELP = true;

        /**
         * Easy mode is off unless the user turns it on in the settings.
         */
        public static boolean defaultEasyMode(Context context) {
            return false;
        }

        /**
         * Sharing goes through Google Drive, so it needs a Google account on the device.
         */
        public static boolean enableShare(Context context) {
            try {
                for (AuthenticatorDescription desc : AccountManager.get(context).getAuthenticatorTypes()) {
                    if (GOOGLE_ACCOUNT_TYPE.equals(desc.type)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                LogUtil.e("Constant", "enableShare", e);
            }
            return false;
        }

        /**
         * Shows or hides the help item of a page's menu as ENABLE_HELP says.
         */
        public static void setHelpVisibility(Context context, Menu menu) {
            final MenuItem help = menu.findItem(R.id.help);
            if (help != null) {
                help.setVisible(ENABLE_HELP);
            }
        }
    }
}
