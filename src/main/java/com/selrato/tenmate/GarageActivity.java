package com.selrato.tenmate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.selrato.common.preference.MultiPreferences;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.app.Constant;
import com.selrato.tenmate.fusionpictures.state.WelcomePage;

/**
 * The launcher activity: starts on the welcome page, or on the pages it had before it was
 * recreated.
 */
public class GarageActivity extends AbstractGalleryActivity {
    private static final int WIDE_SCREEN_DP = 600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_main);
        if (!getStateManager().restoreFromState(savedInstanceState)) {
            // The intro runs the tutorial on first use.
            getTutorial().start(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            startDefaultPage();
        }
    }

    private void startDefaultPage() {
        final Intent intent = getIntent();
        final Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        data.putString("boot-action", intent.getAction());
        getStateManager().startState(WelcomePage.class, data);
    }

    /**
     * Easy mode (set in the settings) offers the simpler fusion tools and help.
     */
    public boolean isInEasyMode() {
        return MultiPreferences.getSharedPreference(this)
                .getBoolean("enable_easy_mode", Constant.Features.defaultEasyMode(this));
    }

    public int getTutorialType() {
        return getTutorial().getType();
    }

    /**
     * Labels under the bottom controls in easy mode, and where the screen is wide enough anyway.
     */
    public boolean shouldShowBottomControlLabel() {
        return isInEasyMode()
                || getResources().getConfiguration().screenWidthDp >= WIDE_SCREEN_DP;
    }
}
