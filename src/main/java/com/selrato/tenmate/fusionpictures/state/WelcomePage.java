/*
 * Acts as a start menu: on each resume it asks the activity's tutorial to show a welcome choice
 * and turns the chosen index into a state flow or a new state. onCreate reads the boot action,
 * connects the orientation manager to the GL root, and builds an empty GLView content pane plus a
 * handler that dismisses progress dialogs and goes back. The pane is attached in onResume, and
 * only when it has no root yet. The action-bar items work as on the settings page: help, account
 * chooser, store link and memory-usage toggle. onDestroy removes the orientation listener, clears
 * the GL root's orientation source and drops pending handler messages.
 */
package com.selrato.tenmate.fusionpictures.state;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.selrato.common.ui.OrientationManager;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.ui.SynchronizedHandler;
import com.selrato.tenmate.GarageActivity;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.app.Constant;
import com.selrato.tenmate.app.CropStateFlow;
import com.selrato.tenmate.app.FilterStateFlow;
import com.selrato.tenmate.app.TutorialMode;
import com.selrato.tenmate.data.DataManager;
import com.selrato.tenmate.fusionpictures.data.LocalMaterialAlbum;
import com.selrato.tenmate.fusionpictures.ui.ActionBarManager;
import com.selrato.tenmate.state.GalleryActivityState;
import com.selrato.webapi.service.OAuth2Client;

import de.keyboardsurfer.android.widget.crouton.Style;

public class WelcomePage extends GalleryActivityState {
    protected Handler mMainHandler;

    protected GLView mContentPane;

    /**
     * Read from "boot-action" in the start bundle. It is only stored here.
     */
    protected String mBootAction;

    private Menu menu;

    protected static final int MSG_ON_BACK = 7;

    public static final int MSG_CANCEL_DIALOG = 6;

    private ActionBarManager actionBarManager;

    private OrientationManager orientationManager;

    public void sendDismissProgressMessage(){
        // Requires onCreate to have run first, since mMainHandler is created there. Message 17
        // only dismisses the progress dialog.
        mMainHandler.sendEmptyMessage(17);
    }

    @Override
    public void onCreate(final Bundle data, final Bundle state) {
        super.onCreate(data, state);

        if (data != null) {
            mBootAction = data.getString("boot-action");
        }
        // Orientation setup failures are only logged. The content pane and handler below are still
        // built.
        try {
            orientationManager = mActivity.getOrientationManager();
            orientationManager.addListener(orientationListener);
            mActivity.getGLRoot().setOrientationSource(orientationManager);

        } catch (final Exception e) {
            LogUtil.e("WelcomePage", "onCreate", e);
        }
        // Not attached here. onResume attaches it once it has no root.
        mContentPane = new GLView();

        mMainHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
            @Override
            public final void handleMessage(final Message message) {
                switch (message.what) {
                case 17:
                    mActivity.dismissProgressDialogIfShown();
                    break;
                case MSG_ON_BACK:
                    // Calls the superclass directly, skipping this class's override, so no result
                    // is set.
                    WelcomePage.super.onBackPressed();
                    System.gc();
                    break;
                case MSG_CANCEL_DIALOG:
                    mActivity.dismissProgressDialogIfShown();
                    // Uses this class's onBackPressed so RESULT_OK is set.
                    WelcomePage.this.onBackPressed();
                    break;
                }
            }

        };
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.selrato.tenmate.state.GalleryActivityState#onSaveState
     * (android.os.Bundle)
     */
    @Override
    protected void onSaveState(final Bundle outState) {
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
        mActionMenuResId = R.menu.welcome_page;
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
        actionBarManager.setTitle("");
        this.menu = menu;

        actionBarManager.setTitle(mActivity.getString(R.string.welcome_title));
        final MenuItem chooseAccountItem = menu.findItem(R.id.choose_account);
        // Hidden when sharing is disabled. The null check covers menus without the item.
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
        // Goes back and then still passes the item to the superclass, whose return value becomes
        // the result.
        case android.R.id.home:
            onBackPressed();
            res = super.onItemSelected(item);
            break;
        case R.id.help:
            ((AbstractGalleryActivity) mActivity).showContextualHelp();
            break;
        case R.id.choose_account: {
            final Intent intent = OAuth2Client.getChooseAccountIntent(
                    mActivity.getAndroidContext(), "oauth2:https://www.googleapis.com/auth/drive",
                    mActivity.getString(R.string.text_select_google_account));
            mActivity.startActivityForResult(intent, AbstractGalleryActivity.REQUEST_CHOOSE_ACCOUNT);
        } break;
        case R.id.menu_review:
            // Falls back to the store URI when no activity handles the market URI. A second
            // failure is not caught.
            try {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Constant.MARKET_URI));
            } catch (final ActivityNotFoundException e) {
                mActivity.sendException("WelcomePage, menu_playstore", e, false);
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Constant.STORE_URI));
            }
            res = true;
            break;
        case R.id.menu_item_show_memory_usage:
            // Flips the setting. Turning it on also checks the item and shows a confirmation
            // crouton; turning it off only unchecks the item.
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
        // Every exit sets RESULT_OK with an empty Intent.
        setStateResult(Activity.RESULT_OK, new Intent());
        System.gc();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root check keeps the pane from being attached again on every resume.
        if (!mContentPane.hasRoot()) {
            setContentPane(mContentPane);
        }
        ((AbstractGalleryActivity) mActivity).getTutorial()
        .showWelcome(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Logs the chosen mode using WELCOME_MODE_STRINGS[which], so which must be a valid
                // index into that array.
                mActivity.sendEvent("action_mode", "start", TutorialMode.WELCOME_MODE_STRINGS[which], 1L);
                final Bundle bundle = new Bundle();
                // Indices 0 to 5 are handled. Any other value does nothing and leaves the dialog
                // open.
                switch (which) {
                // Installs a crop flow on the activity and advances it with goNext, which is
                // chained on the value setStateFlow returns.
                case 0: // crop
                    ((AbstractGalleryActivity) mActivity).setStateFlow(new CropStateFlow((AbstractGalleryActivity) mActivity))
                    .goNext();
                    if (dialog != null) {dialog.dismiss();}
                    break;
                case 1: // filter
                    ((AbstractGalleryActivity) mActivity).setStateFlow(new FilterStateFlow((AbstractGalleryActivity) mActivity))
                    .goNext();
                    if (dialog != null) {dialog.dismiss();}
                    break;
                // Clears any flow and starts FusionPage for a result with request code 12, passing
                // the easy-mode flag (read by casting to GarageActivity) and a create-new-fusion
                // flag.
                case 2: // create new fusion
                    ((AbstractGalleryActivity) mActivity).setStateFlow(null);
                    bundle.putBoolean("easy-mode-enabled",  ((GarageActivity)mActivity).isInEasyMode());
                    bundle.putBoolean("create-new-fusion", true);
                    mActivity.getStateManager()
                    .startStateForResult(FusionPage.class, 12, bundle);
                    if (dialog != null) {dialog.dismiss();}
                    break;
                // Opens the material album at its default path, with the parent set path built
                // from the local-only and material flags combined.
                case 3: // show material
                    bundle.putString("media-path",
                            LocalMaterialAlbum.getDefaultMediaPath(mActivity));
                    bundle.putString("parent-media-path", ((AbstractGalleryActivity) mActivity)
                            .getDataManager().getTopSetPath(DataManager.INCLUDE_LOCAL_ONLY | DataManager.INCLUDE_MATERIAL));
                    mActivity.getStateManager().startState(
                            MaterialAlbumPage.class, bundle);
                    if (dialog != null) {dialog.dismiss();}
                    break;
                // Settings is started with an empty bundle, so SettingsPage finds no boot action.
                case 4: // settings
                    mActivity.getStateManager().startState(SettingsPage.class, bundle);
                    if (dialog != null) {dialog.dismiss();}
                    break;
                case 5: // back
                    // The dialog is dismissed before going back, so it does not outlive this page.
                    if (dialog != null) {dialog.dismiss();}
                    WelcomePage.this.onBackPressed();
                    break;
                }
            }
        });
        ((AbstractGalleryActivity) mActivity).refreshMemoryBar();
    }

    @Override
    public void onPause() {
        // With ads enabled, the ad view is made visible again when leaving this page.
        if (Constant.SHOW_ADS) {
            final View ad = mActivity.findViewById(R.id.ad_view);
            if (null != ad) {
                ad.setVisibility(View.VISIBLE);
            }
        }
        mActivity.dismissProgressDialogIfShown();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Any exception ends teardown silently, so later steps, including super.onDestroy, are
        // skipped.
        try {
            if (orientationManager != null && orientationListener != null) {
                orientationManager.removeListener(orientationListener);
            }
            mActivity.getGLRoot().setOrientationSource(null);

            mMainHandler.removeCallbacksAndMessages(null);
            super.onDestroy();
        } catch (final Exception e) {
        }
    }

    // Re-layout the content pane when the orientation compensation changes
    OrientationManager.Listener orientationListener = new OrientationManager.Listener() {
        @Override
        public final void onOrientationCompensationChanged() {
            mActivity.getGLRoot().requestLayoutContentPane();
        }
    };
}
