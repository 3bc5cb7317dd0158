/*
 * Keeps one flag for whether the bars are shown. showBars and hideBars act only when that flag
 * changes: they show or hide the support action bar, if the activity has one, and then notify the
 * callback. toggleBars chooses between them by the flag.
 */
package com.selrato.tenmate.fusionpictures.ui;

import android.support.v7.app.ActionBar;

import com.selrato.tenmate.app.AbstractGalleryActivity;

/**
 * Shows and hides the activity's action bar and tells the page through its callback, so the page
 * can lay out its own controls again.
 */
public class ActionBarManager {
    public interface Callback {
        void onShowBars();

        void onHideBars();
    }

    private final AbstractGalleryActivity mActivity;
    private final Callback mCallback;
    /**
     * Starts true, so the first showBars call does nothing even if the action bar is actually
     * hidden.
     */
    private boolean mShowBars = true;

    public ActionBarManager(AbstractGalleryActivity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    private ActionBar getActionBar() {
        return mActivity.getSupportActionBar();
    }

    public void setTitle(String title) {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setTitle(title);
        }
    }

    public boolean isShowingBars() {
        return mShowBars;
    }

    public void showBars() {
        // The early return keeps repeated calls from notifying the callback twice.
        if (mShowBars) return;
        mShowBars = true;
        ActionBar bar = getActionBar();
        if (bar != null) bar.show();
        if (mCallback != null) mCallback.onShowBars();
    }

    public void hideBars() {
        if (!mShowBars) return;
        mShowBars = false;
        ActionBar bar = getActionBar();
        if (bar != null) bar.hide();
        if (mCallback != null) mCallback.onHideBars();
    }

    public void toggleBars() {
        if (mShowBars) {
            hideBars();
        } else {
            showBars();
        }
    }
}
