/*
 * Starts the activity under a Japanese locale and checks the welcome dialog's buttons, the action
 * bar menu, the tutorial intro across restarts, flow help, and one GL frame. Analytics hits are
 * cleared before each test and read back from both the dispatched and the queued lists, so events
 * can be matched to button labels. Dialogs are found through Robolectric's list of shown dialogs.
 * The tutorial tests count that list before a restart so that only later dialogs are searched.
 */
package com.selrato.tenmate.fusionpictures.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.glview.gl.GLRootView;
import com.selrato.glview.gl.StubGL;
import com.selrato.tenmate.AppDriver;
import com.selrato.tenmate.GarageActivity;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.Constant;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the welcome menu, the action bar's menu, the tutorial and the GL root's frames.
 * Japanese locale: the analytics are opted in there (MyGoogleAnalytics).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
public class WelcomePageTest {

    @Before
    public void setUp() {
        // Hits left over from another test would add start events and break the label comparison.
        GoogleAnalytics.clearHits();
    }

    @Test
    public void welcomeButtonsSendTheirEventAndStartTheirPage() {
        // buttons and pages are parallel arrays: each button must start the page at the same
        // index.
        int[] buttons = {R.id.button_crop, R.id.button_filter, R.id.button_fusion,
                R.id.button_material_list, R.id.button_settings};
        Class<?>[] pages = {CropOnlyPage.class, FilterOnlyPage.class, FusionPage.class,
                MaterialAlbumPage.class, SettingsPage.class};
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < buttons.length; i++) {
            // A fresh activity is started for each button, since each click leaves the welcome
            // page.
            GarageActivity activity = AppDriver.start();
            Dialog welcome = AppDriver.latestDialog();
            // Labels are collected in click order, the order the start events are expected in.
            labels.add(((Button) welcome.findViewById(buttons[i])).getText().toString());
            AppDriver.click(welcome, buttons[i]);
            assertEquals(pages[i], activity.getStateManager().getTopState().getClass());
            assertFalse(welcome.isShowing());
        }
        // exit leaves the welcome page, the last one: the app ends
        GarageActivity activity = AppDriver.start();
        Dialog welcome = AppDriver.latestDialog();
        labels.add(((Button) welcome.findViewById(R.id.button_exit)).getText().toString());
        AppDriver.click(welcome, R.id.button_exit);
        assertTrue(activity.isFinishing());
        assertFalse(welcome.isShowing());

        // the pages started send events of their own
        List<String> sent = new ArrayList<String>();
        // Only hits whose event category is action_mode and whose action is start count. Their
        // labels must equal the button texts in order, the exit button included.
        for (Map<String, String> hit : hits()) {
            if ("action_mode".equals(hit.get("&ec")) && "start".equals(hit.get("&ea"))) sent.add(hit.get("&el"));
        }
        assertEquals(labels, sent);
    }

    @Test
    public void menuItems() {
        GarageActivity activity = AppDriver.start();
        assertEquals(activity.getString(R.string.welcome_title), activity.getSupportActionBar().getTitle());
        // no Google account on the device: no sharing, no account item
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.choose_account).isVisible());

        // help: no tutorial step has run yet, so there is no help to show
        int dialogs = ShadowDialog.getShownDialogs().size();
        AppDriver.menu(activity, R.id.help);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // review: the store app, or the store's web page where no app takes market: links
        AppDriver.menu(activity, R.id.menu_review);
        // With activity checks off, the market URI is started. Once checks are on and only a
        // browser resolves STORE_URI, a VIEW intent with STORE_URI is started.
        assertEquals(Constant.MARKET_URI, shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Constant.STORE_URI), browser);
        AppDriver.menu(activity, R.id.menu_review);
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals(Constant.STORE_URI, review.getData());
        // Checks are turned off again so later starts in this test are not checked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // memory usage: bar, check mark and notice on; then off
        View bar = activity.findViewById(R.id.memory_bar);
        MenuItem item = AppDriver.menu(activity, R.id.menu_item_show_memory_usage);
        assertTrue(item.isChecked());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar shows the memory figure ending in " MB", and the header shows the memory-usage
        // notice.
        assertTrue(((TextView) bar).getText().toString().endsWith(" MB"));
        assertTrue(AppDriver.shows(activity.findViewById(R.id.header), activity.getString(R.string.crouton_show_memory_usage)));
        item = AppDriver.menu(activity, R.id.menu_item_show_memory_usage);
        assertFalse(item.isChecked());
        assertEquals(View.GONE, bar.getVisibility());

        // with a Google account sharing is on: the account chooser
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.google");
        // A fresh activity is needed for the added account to show the chooser item.
        activity = AppDriver.start();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.choose_account).isVisible());
        AppDriver.menu(activity, R.id.choose_account);
        assertEquals(13, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void tutorialStepNotShownAgainAfterRestart() throws Exception {
        GarageActivity activity = AppDriver.start();
        // a step recorded by an earlier run
        MultiPreferences.getSharedPreference(activity).edit()
                .putStringSet("displayed_tutorial_id", new HashSet<String>(java.util.Arrays.asList("1"))).commit();
        // The intro still shows because only step 1 is recorded, not the intro.
        AlertDialog intro = introDialog();
        assertNotNull(intro);
        assertTrue(activity.isInTutorial());
        // Ticking the box before OK records the intro. After the restart it does not show, and the
        // stored set holds 1 and the intro's resource id as a string.
        checkBox(intro.getWindow().getDecorView()).setChecked(true);
        intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        // The count taken here limits the search to dialogs shown after the restart.
        int dialogs = ShadowDialog.getShownDialogs().size();
        GarageActivity again = AppDriver.restart(activity);
        assertEquals(null, introDialogSince(dialogs));
        assertFalse(again.isInTutorial());
        assertEquals(new HashSet<String>(java.util.Arrays.asList("1", Integer.toString(R.string.tutorial_intro))),
                MultiPreferences.getStringSet(MultiPreferences.getSharedPreference(again),
                        "displayed_tutorial_id", new HashSet<String>()));
    }

    @Test
    public void tutorialShownAgainUnlessTickedOrSkipped() throws Exception {
        GarageActivity activity = AppDriver.start();
        // OK without ticking: shown again on the next start
        introDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        int dialogs = ShadowDialog.getShownDialogs().size();
        activity = AppDriver.restart(activity);
        // OK without a tick records nothing, so the intro comes back after the restart.
        AlertDialog intro = introDialogSince(dialogs);
        assertNotNull(intro);
        // skip: tutorial off now and for good
        intro.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertFalse(activity.isInTutorial());
        dialogs = ShadowDialog.getShownDialogs().size();
        activity = AppDriver.restart(activity);
        assertEquals(null, introDialogSince(dialogs));
        assertFalse(activity.isInTutorial());
    }

    @Test
    public void flowHelpOfNoResourceShowsNothing() {
        GarageActivity activity = AppDriver.start();
        Dialog last = AppDriver.latestDialog();
        boolean[] called = {false};
        // 0 is the "no help" of the material album's help map
        activity.showFlowHelp(0, (dialog, which) -> called[0] = true);
        AppDriver.idle();
        // The latest dialog is unchanged, so none was opened, yet the listener was still called.
        assertSame(last, AppDriver.latestDialog());
        assertTrue(called[0]);
    }

    @Test
    public void frameLaysOutAndRendersWelcomeContent() {
        GarageActivity activity = AppDriver.start();
        WelcomePage page = (WelcomePage) activity.getStateManager().getTopState();
        GLRootView root = AppDriver.root(activity);
        // The welcome page's content pane is the GL root's content pane.
        assertSame(page.mContentPane, root.getContentPane());
        // the surface turns to landscape: the next frame lays out and draws at the new size
        final List<String> calls = new ArrayList<String>();
        final GL11 stub = StubGL.create();
        // Every GL call is recorded by name and forwarded to the stub.
        GL11 gl = (GL11) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{GL11.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.invoke(stub, args);
                });
        root.onSurfaceChanged(gl, 800, 480);
        root.onDrawFrame(gl);
        // After the frame the pane spans the whole 800 by 480 surface, the frame has cleared the
        // screen and no further render is pending.
        assertEquals(new android.graphics.Rect(0, 0, 800, 480), page.mContentPane.bounds());
        assertTrue(calls.contains("glClear"));
        assertFalse(root.isRenderRequested());
    }

    private static List<Map<String, String>> hits() {
        // Dispatched hits come first, then the queued ones, so an event is found whichever list
        // holds it.
        List<Map<String, String>> hits = new ArrayList<Map<String, String>>(GoogleAnalytics.getDispatchedHits());
        hits.addAll(GoogleAnalytics.getQueuedHits());
        return hits;
    }

    private static AlertDialog introDialog() {
        return introDialogSince(0);
    }

    // The tutorial's intro among the dialogs shown from the given index on, null if none.
    private static AlertDialog introDialogSince(int from) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The resource text is passed through Html.fromHtml and trimmed before it is matched
        // against the shown text.
        String text = android.text.Html.fromHtml(
                RuntimeEnvironment.getApplication().getString(R.string.tutorial_intro)).toString().trim();
        for (int i = from; i < shown.size(); i++) {
            // The first matching dialog is cast to AlertDialog and returned.
            if (AppDriver.shows(shown.get(i).getWindow().getDecorView(), text)) return (AlertDialog) shown.get(i);
        }
        return null;
    }

    /**
     * Depth-first search returning the first CheckBox under the view, or null when there is none.
     */
    private static CheckBox checkBox(View view) {
        if (view instanceof CheckBox) return (CheckBox) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox box = checkBox(((ViewGroup) view).getChildAt(i));
                if (box != null) return box;
            }
        }
        return null;
    }
}
