/*
 * Opens the settings page from the welcome dialog and checks the preference list, the memory bar
 * and easy mode settings, and the page's help, home and back behaviour. Preferences are found by
 * key in the list with id android.R.id.list and clicked through performItemClick at that row's
 * position, so the rows must be laid out before a click. Several tests restart or recreate the
 * activity and then check what must still hold afterwards.
 */
package com.selrato.tenmate.fusionpictures.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selrato.tenmate.AppDriver;
import com.selrato.tenmate.GarageActivity;
import com.selrato.tenmate.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Welcome menu → settings: the preference list, its settings and the page's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    @Test
    public void preferenceListFollowsSharing() {
        GarageActivity activity = openSettings();
        assertEquals(activity.getString(R.string.settings), activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("show_memory_bar", "enable_easy_mode"), keys(activity));
        assertTrue(rowText(activity, 0).contains(activity.getString(R.string.pref_title_show_memory_bar)));

        // a Google account makes sharing possible: the account can be chosen
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.google");
        activity = openSettings();
        assertEquals(Arrays.asList("pref_key_choose_account", "show_memory_bar", "enable_easy_mode"), keys(activity));
        assertTrue(rowText(activity, 0).contains(activity.getString(R.string.pref_title_choose_account)));
        clickPreference(activity, "pref_key_choose_account");
        // The account preference starts an activity for result with request code 13, the same code
        // the welcome menu's choose_account item uses.
        assertEquals(13, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void showMemoryBarAtOnceAndTheMenusCheckItAfterARestart() throws Exception {
        GarageActivity activity = openSettings();
        View bar = activity.findViewById(R.id.memory_bar);
        assertEquals(View.GONE, bar.getVisibility());
        // Each click toggles the bar at once, while the page stays open.
        clickPreference(activity, "show_memory_bar");
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(activity.showMemoryBar());
        clickPreference(activity, "show_memory_bar");
        assertEquals(View.GONE, bar.getVisibility());

        // on, then the app again: the welcome and settings menus show it checked
        clickPreference(activity, "show_memory_bar");
        // The third click leaves the bar on before the restart. After it, the bar and the check
        // mark in both the welcome and the settings menus must come back.
        activity = AppDriver.restart(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.memory_bar).getVisibility());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_show_memory_usage).isChecked());
        AppDriver.click(AppDriver.latestDialog(), R.id.button_settings);
        AppDriver.frame(activity);
        assertTrue(activity.getStateManager().getTopState() instanceof SettingsPage);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_show_memory_usage).isChecked());
        // a tap takes the mark and the bar off
        assertFalse(AppDriver.menu(activity, R.id.menu_item_show_memory_usage).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.memory_bar).getVisibility());
    }

    @Test
    public void easyModeAsksAndRestarts() {
        GarageActivity activity = openSettings();
        assertFalse(activity.isInEasyMode());
        // Changing easy mode first opens a confirmation dialog that mentions the restart.
        clickPreference(activity, "enable_easy_mode");
        AlertDialog confirm = (AlertDialog) AppDriver.latestDialog();
        assertTrue(confirm.isShowing());
        assertTrue(text(confirm.getWindow().getDecorView()).contains(activity.getString(R.string.alert_reboot)));
        // The positive answer finishes the activity and starts GarageActivity again. Starting from
        // that intent gives easy mode on, with the welcome page on top.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(GarageActivity.class.getName(), restart.getComponent().getClassName());
        activity = AppDriver.start(restart);
        assertTrue(activity.isInEasyMode());
        assertTrue(activity.getStateManager().getTopState() instanceof WelcomePage);

        // no: the page stays, with the value as set
        AppDriver.click(AppDriver.latestDialog(), R.id.button_settings);
        clickPreference(activity, "enable_easy_mode");
        confirm = (AlertDialog) AppDriver.latestDialog();
        // Easy mode was on before this click, so the false check below shows that the new value is
        // kept, without a restart.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertFalse(activity.isFinishing());
        assertTrue(activity.getStateManager().getTopState() instanceof SettingsPage);
        assertFalse(activity.isInEasyMode());
    }

    @Test
    public void menuHelpAndBack() {
        GarageActivity activity = openSettings();
        // help: no tutorial step has run yet, nothing to show
        Dialog last = AppDriver.latestDialog();
        AppDriver.menu(activity, R.id.help);
        // The latest dialog is the same before and after, so help opened none.
        assertEquals(last, AppDriver.latestDialog());
        // home: back on the welcome menu, the list gone
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AppDriver.frame(activity);
        assertTrue(activity.getStateManager().getTopState() instanceof WelcomePage);
        assertTrue(AppDriver.latestDialog().isShowing());
        assertTrue(AppDriver.latestDialog().findViewById(R.id.button_settings) != null);
        // The preference list is gone from the view hierarchy, not just hidden.
        assertNull(activity.findViewById(android.R.id.list));
        // back from settings again, with the back key
        AppDriver.click(AppDriver.latestDialog(), R.id.button_settings);
        activity.onBackPressed();
        AppDriver.idle();
        assertTrue(activity.getStateManager().getTopState() instanceof WelcomePage);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recreatedSettingsLeaveNoListBehind() {
        org.robolectric.android.controller.ActivityController<GarageActivity> controller =
                org.robolectric.Robolectric.buildActivity(GarageActivity.class).setup();
        AppDriver.frame(controller.get());
        AppDriver.click(AppDriver.latestDialog(), R.id.button_settings);
        // turned: the activity is made again from its saved state
        GarageActivity activity = controller.recreate().get();
        AppDriver.frame(activity);
        // After recreation exactly one fragment must remain, and after back no preference list may
        // be left.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        activity.onBackPressed();
        AppDriver.frame(activity);
        assertTrue(activity.getStateManager().getTopState() instanceof WelcomePage);
        assertNull(activity.findViewById(android.R.id.list));
    }

    /**
     * Starts a fresh activity, clicks settings in its welcome dialog and runs a frame before
     * returning it.
     */
    private static GarageActivity openSettings() {
        GarageActivity activity = AppDriver.start();
        AppDriver.click(AppDriver.latestDialog(), R.id.button_settings);
        AppDriver.frame(activity);
        return activity;
    }

    private static List<String> keys(GarageActivity activity) {
        // Each adapter item is read as a Preference, so every entry must be one. A missing list
        // throws a NullPointerException in the loop.
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            keys.add(((Preference) list.getItemAtPosition(i)).getKey());
        }
        return keys;
    }

    private static String rowText(GarageActivity activity, int position) {
        // getChildAt counts on-screen rows, so a position matches the item index only while the
        // first row is visible.
        return text(((ListView) activity.findViewById(android.R.id.list)).getChildAt(position));
    }

    // A tap on the preference's row.
    private static void clickPreference(GarageActivity activity, String key) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The key has to be listed; for an unknown key indexOf gives -1.
        int position = keys(activity).indexOf(key);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        AppDriver.idle();
    }

    /**
     * Unlike the album test's helper, a TextView adds its text followed by a newline, and
     * children's text is appended with nothing between.
     */
    private static String text(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                sb.append(text(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
