/*
 * Shows the app's preference screen as a support fragment inside the header container and reacts
 * to a few preference changes. onCreate builds the fragment from a bundle naming the preference
 * XML and the default shared-preference file, attaches it under a fixed tag, connects the
 * orientation manager to the GL root, and creates a handler that dismisses progress dialogs or
 * goes back. onResume registers this page as a listener on the fragment's shared preferences and
 * onPause unregisters it, so changes are only seen while the page is resumed. The nested fragment
 * sends account-preference clicks back to this page through the state manager's top state.
 * onDestroy undoes the orientation setup, removes the fragment and clears pending messages.
 */
package com.selrato.tenmate.fusionpictures.state;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.selrato.common.data.MyBundleWrapper;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.preference.PreferenceListFragment;
import com.selrato.common.ui.OrientationManager;
import com.selrato.common.util.DialogUtil;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.ui.SynchronizedHandler;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.app.Constant;
import com.selrato.tenmate.fusionpictures.ui.ActionBarManager;
import com.selrato.tenmate.state.GalleryActivityState;
import com.selrato.webapi.service.OAuth2Client;

import de.keyboardsurfer.android.widget.crouton.Style;

public class SettingsPage extends GalleryActivityState implements
        OnSharedPreferenceChangeListener, OnPreferenceClickListener {
    /**
     * Assigned at the end of onCreate on the GL root. It handles message 17, MSG_ON_BACK and
     * MSG_CANCEL_DIALOG, and its queue is cleared in onDestroy.
     */
    protected Handler mMainHandler;

    protected GLView mContentPane;

    /**
     * Created in onCreate. onResume reads its PreferenceManager and onDestroy removes it from the
     * fragment manager.
     */
    private SettingsPreferenceFragment settingsFragment;

    /**
     * Taken from the "boot-action" entry of the start bundle. It is only stored here.
     */
    protected String mBootAction;

    private Menu menu;

    protected static final int MSG_ON_BACK = 7;

    public static final int MSG_CANCEL_DIALOG = 6;

    private ActionBarManager actionBarManager;

    /**
     * Set again on every onResume. onPause unregisters from this same instance, so registration
     * and unregistration always happen on one object.
     */
    private SharedPreferences sharedPreferences;

    private OrientationManager orientationManager;

    // Re-layout the content pane when the orientation compensation changes
    OrientationManager.Listener orientationListener = new OrientationManager.Listener() {
        @Override
        public final void onOrientationCompensationChanged() {
            mActivity.getGLRoot().requestLayoutContentPane();
        }
    };

    public void sendDismissProgressMessage(){
        // Precondition: onCreate must have run, because mMainHandler is only assigned there.
        // Message 17 is handled by the handler as a plain progress-dialog dismissal.
        mMainHandler.sendEmptyMessage(17);
    }

    @Override
    public void onCreate(final Bundle data, final Bundle state) {
        super.onCreate(data, state);
        try {
            // The share feature flag picks which preference XML the fragment inflates. The second
            // entry gives the name of the preferences file, the same name onResume falls back to.
            final Bundle bundle = new MyBundleWrapper(
                    "bundle_xml_id",
                    Constant.Features.enableShare(mActivity) ?
                            R.xml.preferences : R.xml.preferences_no_share,
                    "bundle_preference_name",
                    MultiPreferences.getDefaultSharedPreferenceName(mActivity))
                    .getBundle();
            settingsFragment = new SettingsPreferenceFragment();
            settingsFragment.setArguments(bundle);
            // After a restore the activity brings back the former fragment: it makes way for this one.
            final Fragment restored = mActivity.getSupportFragmentManager().findFragmentByTag("setting-fragment");
            if (restored != null) {
                mActivity.getSupportFragmentManager().beginTransaction().remove(restored).commit();
            }
            // The tag must match the one looked up just above, so that a later restore finds this
            // fragment and removes it.
            mActivity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.header, settingsFragment, "setting-fragment")
                    .commit();
            if (data != null) {
                mBootAction = data.getString("boot-action");
            }

            // The listener added here is removed in onDestroy, which also resets the GL root's
            // orientation source to null.
            orientationManager = mActivity.getOrientationManager();
            orientationManager.addListener(orientationListener);
            mActivity.getGLRoot().setOrientationSource(orientationManager);

            mContentPane = new GLView();
            setContentPane(mContentPane);
        } catch (final Exception e) {
            LogUtil.e("SettingsPage", "onCreate", e);
        }

        mMainHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
            @Override
            public final void handleMessage(final Message message) {
                switch (message.what) {
                case 17:
                    mActivity.dismissProgressDialogIfShown();
                    break;
                case MSG_ON_BACK:
                    // Goes straight to the superclass back handling and skips this class's
                    // override, so no result is set on this path.
                    SettingsPage.super.onBackPressed();
                    System.gc();
                    break;
                case MSG_CANCEL_DIALOG:
                    mActivity.dismissProgressDialogIfShown();
                    // Goes through this class's onBackPressed, so RESULT_OK is set before leaving.
                    SettingsPage.this.onBackPressed();
                    break;
                }
            }

        };
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.selrato.tenmate.state.GalleryActivityState#onCreateActionBar
     * (android.view.Menu)
     */
    @Override
    protected boolean onCreateActionBar(final Menu menu) {
        mActionMenuResId = R.menu.settings_page;
        actionBarManager = new ActionBarManager((AbstractGalleryActivity) mActivity, new ActionBarManager.Callback() {
            @Override
            public final void onShowBars() {
                // Showing the bars unlocks the orientation. Hiding them does nothing.
                orientationManager.unlockOrientation();
            }

            @Override
            public final void onHideBars() {
            }
        });
        getSupportMenuInflater().inflate(mActionMenuResId, menu);
        actionBarManager.setTitle(mActivity.getString(R.string.settings));
        this.menu = menu;
        Constant.Features.setHelpVisibility(mActivity, menu);
        final MenuItem chooseAccountItem = menu.findItem(R.id.choose_account);
        // The account item is hidden when sharing is disabled. The null check covers menus that
        // lack the item.
        if (chooseAccountItem != null && !Constant.Features.enableShare(mActivity)) {
            chooseAccountItem.setVisible(false);
        }
        // the check mark follows the stored setting
        menu.findItem(R.id.menu_item_show_memory_usage).setChecked(((AbstractGalleryActivity) mActivity).showMemoryBar());
        return true;
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.selrato.tenmate.state.GalleryActivityState#onItemSelected(android
     * .view.MenuItem)
     */
    @Override
    protected boolean onItemSelected(final MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
        // Goes back first and then still lets the superclass handle the item. The superclass's
        // return value becomes the result.
        case android.R.id.home:
            onBackPressed();
            res = super.onItemSelected(item);
            break;
        case R.id.help:
            ((AbstractGalleryActivity) mActivity).showContextualHelp();
            break;
        case R.id.choose_account: {
            // Built the same way as in onPreferenceClick, with the same request code; keep both in sync.
            final Intent intent = OAuth2Client.getChooseAccountIntent(
                    mActivity.getAndroidContext(), "oauth2:https://www.googleapis.com/auth/drive",
                    mActivity.getString(R.string.text_select_google_account));
            mActivity.startActivityForResult(intent, AbstractGalleryActivity.REQUEST_CHOOSE_ACCOUNT);
        } break;
        case R.id.menu_review:
            // Tries the market URI first. If no activity handles it, the exception is reported and
            // the store URI is opened instead; a second ActivityNotFoundException is not caught.
            try {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Constant.MARKET_URI));
            } catch (final ActivityNotFoundException e) {
                mActivity.sendException("SettingsPage, menu_playstore", e, false);
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Constant.STORE_URI));
            }
            res = true;
            break;
        case R.id.menu_item_show_memory_usage:
            // Toggles the setting. Example: bar shown (true) leads to hidden, item unchecked and
            // no crouton; bar hidden leads to shown, item checked and a confirmation crouton.
            final boolean shown = ((AbstractGalleryActivity) mActivity).showMemoryBar();
            ((AbstractGalleryActivity) mActivity).setShowMemoryBar(!shown);
            item.setChecked(!shown);
            if (!shown) {
                ((AbstractGalleryActivity) mActivity).showCrouton(
                        Style.CONFIRM, R.string.crouton_show_memory_usage);
            }
            break;
        default:
            res = super.onItemSelected(item);
            break;
        }
        return res;
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.selrato.tenmate.state.GalleryActivityState#onStateResult(int,
     * int, android.content.Intent)
     */
    @Override
    protected void onStateResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onStateResult(requestCode, resultCode, data);
    }

    @Override
    public synchronized void onBackPressed() {
        // Every back press leaves a RESULT_OK result with an empty Intent for the previous state.
        setStateResult(Activity.RESULT_OK, new Intent());
        System.gc();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the fragment has no manager yet, the code opens the default-named preferences file
        // directly in private mode.
        final PreferenceManager pm = settingsFragment.getPreferenceManager();
        if (pm == null) {
            LogUtil.w("SettingsPage", "prefmanager of fragment is null");
            sharedPreferences = mActivity.getSharedPreferences(
                    MultiPreferences.getDefaultSharedPreferenceName(mActivity),
                    Context.MODE_PRIVATE);
        } else {
            sharedPreferences = pm.getSharedPreferences();
        }
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        } else {
            LogUtil.e("SettingsPage", "shared prefs is null");
        }
        ((AbstractGalleryActivity) mActivity).refreshMemoryBar();
    }

    @Override
    public void onPause() {
        if (Constant.SHOW_ADS) {
            final View ad = mActivity.findViewById(R.id.ad_view);
            if (null != ad) {
                ad.setVisibility(View.VISIBLE);
            }
        }
        if (sharedPreferences != null) {
            // Unregistering keeps preference changes made while paused from reaching this page.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        mActivity.dismissProgressDialogIfShown();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Any exception ends teardown silently, so the steps after a failing one, including
        // super.onDestroy, do not run.
        try {
            if (orientationManager != null && orientationListener != null) {
                orientationManager.removeListener(orientationListener);
            }
            mActivity.getGLRoot().setOrientationSource(null);

            // commitAllowingStateLoss is used because destruction can follow the activity's state
            // save, when a plain commit throws.
            mActivity.getSupportFragmentManager().beginTransaction()
                    .remove(settingsFragment).commitAllowingStateLoss();
            
            mMainHandler.removeCallbacksAndMessages(null);
            super.onDestroy();
        } catch (final Exception e) {
        }
    }

    @Override
    public void onSharedPreferenceChanged(
            final SharedPreferences sharedPreferences, final String key) {

        // Copies the memory-bar preference into the activity, using false when the key is missing.
        if ("show_memory_bar".equals(key)) {
            ((AbstractGalleryActivity) mActivity).setShowMemoryBar(sharedPreferences
                    .getBoolean(key, false));
        } else if ("enable_easy_mode".equals(key)) {
            // Changing easy mode asks for a restart. Cancelling keeps the stored value but does
            // not restart.
            DialogUtil.showDialog(mActivity, mActivity.getString(R.string.confirm),
                    mActivity.getString(R.string.alert_reboot), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            // The launch intent is captured before finish. Clearing the state
                            // tasks first means the relaunched activity does not resume the old
                            // state stack.
                            final Intent intent = mActivity.getIntent();
                            mActivity.getStateManager().clearTasks();
                            mActivity.finish();
                            mActivity.startActivity(intent);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                        }
                    });
        }
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        boolean res = false;
        // Only the account key is handled. Any other key returns false, which leaves the click to
        // default handling.
        if ("pref_key_choose_account".equals(preference.getKey())) {
            final Intent intent = OAuth2Client.getChooseAccountIntent(
                    mActivity.getAndroidContext(), "oauth2:https://www.googleapis.com/auth/drive",
                    mActivity.getString(R.string.text_select_google_account));
            mActivity.startActivityForResult(intent, AbstractGalleryActivity.REQUEST_CHOOSE_ACCOUNT);
            res = true;
        }
        return res;
    }

    /**
     * Public, static and with a no-argument constructor, so the fragment manager can recreate it
     * after a restore.
     */
    public static final class SettingsPreferenceFragment extends PreferenceListFragment {
        public SettingsPreferenceFragment() {
            super();
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Connects the account preference's clicks to SettingsPage.onPreferenceClick, if the
            // inflated XML contains that preference.
            final Preference pref = findPreference("pref_key_choose_account");
            if (pref != null) {
                // the page that added this fragment is the top page
                pref.setOnPreferenceClickListener((SettingsPage) ((AbstractGalleryActivity) getActivity())
                        .getStateManager().getTopState());
            }
        }

    }

}
