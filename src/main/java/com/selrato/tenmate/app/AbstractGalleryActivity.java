package com.selrato.tenmate.app;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.selrato.common.net.MyGoogleAnalytics;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.InfoNotice;
import com.selrato.glview.app.AbstractGLActivity;
import com.selrato.glview.gl.GLRoot;
import com.selrato.tenmate.R;
import com.selrato.tenmate.data.DataManager;
import com.selrato.tenmate.fusionpictures.data.net.GoogleDriveData;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Locale;

import javax.microedition.khronos.opengles.GL11;

/**
 * Activity of the gallery pages: adds the tutorial, the running state flow, croutons, the memory
 * bar and the shared application data to the GL activity.
 */
public abstract class AbstractGalleryActivity extends AbstractGLActivity {
    private static final String TAG = "AbstractGalleryActivity";

    // Request code of the account chooser started by the welcome and settings pages.
    public static final int REQUEST_CHOOSE_ACCOUNT = 13;
    private static final String KEY_SHOW_MEMORY_BAR = "show_memory_bar";
    private static final String KEY_AUTH_ACCOUNT = "authAccount";
    private static final int MEMORY_BAR_INTERVAL_MS = 1000;

    private TutorialMode mTutorial;
    private StateFlow mStateFlow;
    private GoogleDriveData mGoogleDrive;
    private MyGoogleAnalytics mAnalytics;
    private final Handler mHandler = new Handler();
    private boolean mResumed;

    // Refreshes the memory bar while it is shown and the activity is resumed.
    private final Runnable mMemoryBarUpdater = new Runnable() {
        @Override
        public void run() {
            refreshMemoryBar();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTutorial = new TutorialMode(this);
        mAnalytics = new MyGoogleAnalytics(this, Constant.GA_TRACKING_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        // Made once the content view (and its GL root) exists; it serves uploads while this
        // activity is the current one.
        if (mGoogleDrive == null && Constant.Features.enableShare(this)) {
            mGoogleDrive = new GoogleDriveData(this);
        }
        if (mGoogleDrive != null) {
            ((GalleryApp) getApplication()).setGoogleDrive(mGoogleDrive);
        }
        refreshMemoryBar();
    }

    @Override
    protected void onPause() {
        mResumed = false;
        mHandler.removeCallbacks(mMemoryBarUpdater);
        if (mGoogleDrive != null) {
            mGoogleDrive.pause();
        }
        // the hits of this visit go out when the screen is left
        mAnalytics.dispatch();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Crouton.clearCroutonsForActivity(this);
        final GalleryApp app = (GalleryApp) getApplication();
        if (mGoogleDrive != null && app.getGoogleDrive() == mGoogleDrive) {
            app.setGoogleDrive(null);
        }
        super.onDestroy();
    }

    /**
     * The account chooser's pick is kept as the account of the web services, under the key of
     * each client (OAuth2Client's, and SyncOAuth2Client's per scope); every result also goes to
     * the top page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHOOSE_ACCOUNT && resultCode == Activity.RESULT_OK && data != null) {
            final String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (accountName != null) {
                MultiPreferences.getSharedPreference(this).edit()
                        .putString(KEY_AUTH_ACCOUNT, accountName)
                        .putString(KEY_AUTH_ACCOUNT + "-" + GoogleDriveData.sServiceType, accountName).apply();
                // the Drive client holds the account it signed in with: the next call gets a new one
                if (mGoogleDrive != null) {
                    mGoogleDrive.pause();
                    mGoogleDrive = new GoogleDriveData(this);
                    ((GalleryApp) getApplication()).setGoogleDrive(mGoogleDrive);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void sendEvent(String category, String action, String label, long value) {
        super.sendEvent(category, action, label, value);
        mAnalytics.sendEvent(category, action, label, value);
    }

    @Override
    public void sendException(String where, Throwable t, boolean fatal) {
        super.sendException(where, t, fatal);
        mAnalytics.sendException(where, t, fatal);
    }

    public DataManager getDataManager() {
        return ((GalleryApp) getApplication()).getDataManager();
    }

    /**
     * The GL of the GL root's surface; null before the surface exists.
     */
    public GL11 getGLInstance() {
        final GLRoot root = getGLRoot();
        return root != null ? root.getGLInstance() : null;
    }

    // ---- state flow

    /**
     * The running flow, or the null flow (which never advances) when none runs.
     */
    public StateFlow getStateFlow() {
        return mStateFlow != null ? mStateFlow : StateFlow.getNullFlow();
    }

    /**
     * Sets the running flow (null ends it) and returns it.
     */
    public StateFlow setStateFlow(StateFlow flow) {
        mStateFlow = flow;
        return flow;
    }

    public boolean isInStateFlow() {
        return mStateFlow != null;
    }

    // ---- tutorial

    public TutorialMode getTutorial() {
        return mTutorial;
    }

    public boolean isInTutorial() {
        return mTutorial.getEnabled();
    }

    public void endTutorial() {
        mTutorial.endTutorial();
    }

    /**
     * The tutorial step whose help the help item shows.
     */
    public void setTutorialType(int stringRes) {
        mTutorial.setType(stringRes);
    }

    public void showTutorial(int stringRes) {
        showTutorial(stringRes, null);
    }

    /**
     * Shows the step's tutorial while the tutorial runs and the step was not seen yet; the
     * listener is called in any case.
     */
    public void showTutorial(final int stringRes, final DialogInterface.OnClickListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTutorial.showTutorialIfEnabled(stringRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        }
                    }
                });
            }
        });
    }

    public void showFlowHelp(final int stringRes, final DialogInterface.OnClickListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTutorial.showFlowHelp(stringRes, listener);
            }
        });
    }

    public void showContextualHelp() {
        mTutorial.showContextualHelp();
    }

    // ---- notices

    /**
     * Shows the text in the header for a moment; may be called from any thread.
     */
    public void showCrouton(final Style style, final int stringRes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    InfoNotice.showCrouton(AbstractGalleryActivity.this, getString(stringRes), style,
                            R.id.header);
                }
            }
        });
    }

    // ---- memory bar

    public boolean showMemoryBar() {
        return MultiPreferences.getSharedPreference(this).getBoolean(KEY_SHOW_MEMORY_BAR, false);
    }

    public void setShowMemoryBar(boolean show) {
        if (show != showMemoryBar()) {
            MultiPreferences.getSharedPreference(this).edit()
                    .putBoolean(KEY_SHOW_MEMORY_BAR, show).apply();
        }
        refreshMemoryBar();
    }

    /**
     * Shows the heap in use and its limit at the bottom, or hides the bar.
     */
    public void refreshMemoryBar() {
        mHandler.removeCallbacks(mMemoryBarUpdater);
        final TextView bar = (TextView) findViewById(R.id.memory_bar);
        if (bar == null) {
            return;
        }
        if (!showMemoryBar()) {
            bar.setVisibility(View.GONE);
            return;
        }
        final Runtime rt = Runtime.getRuntime();
        final long used = rt.totalMemory() - rt.freeMemory();
        bar.setText(String.format(Locale.US, "%.1f / %.1f MB",
                used / 1048576f, rt.maxMemory() / 1048576f));
        bar.setVisibility(View.VISIBLE);
        if (mResumed) {
            mHandler.postDelayed(mMemoryBarUpdater, MEMORY_BAR_INTERVAL_MS);
        }
    }
}
