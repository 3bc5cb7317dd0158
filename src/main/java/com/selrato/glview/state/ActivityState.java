package com.selrato.glview.state;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

import com.selrato.glview.app.AbstractGLActivity;
import com.selrato.glview.gl.GLView;

/**
 * A page of the activity, kept on the StateManager's stack. The manager calls the on* hooks; a
 * page started for a result hands it back with setStateResult() and the page below gets it in
 * onStateResult() when it resumes.
 */
public abstract class ActivityState {
    protected AbstractGLActivity mActivity;
    protected Bundle mData;

    ResultEntry mReceivedResults;
    ResultEntry mResult;
    private boolean mIsResumed;
    private boolean mIsPaused;
    private boolean mDestroyed;
    boolean mDrawerCreated;

    static class ResultEntry {
        final int requestCode;
        int resultCode = Activity.RESULT_CANCELED;
        Intent resultData;

        ResultEntry(int requestCode) {
            this.requestCode = requestCode;
        }
    }

    protected ActivityState() {
    }

    void initialize(AbstractGLActivity activity, Bundle data) {
        mActivity = activity;
        mData = data;
    }

    /** Makes the view the content pane of the activity's GL root. */
    protected void setContentPane(GLView content) {
        mActivity.getGLRoot().setContentPane(content);
    }

    /** The result handed to the page that started this one for a result. */
    protected void setStateResult(int resultCode, Intent data) {
        if (mResult == null) return;
        mResult.resultCode = resultCode;
        mResult.resultData = data;
    }

    protected boolean isResumed() {
        return mIsResumed;
    }

    protected boolean isPaused() {
        return mIsPaused;
    }

    boolean isDestroyed() {
        return mDestroyed;
    }

    // Delivers a pending result, then resumes unless the page finished meanwhile.
    void resume() {
        ResultEntry entry = mReceivedResults;
        if (entry != null) {
            mReceivedResults = null;
            onStateResult(entry.requestCode, entry.resultCode, entry.resultData);
        }
        if (mDestroyed || mIsResumed) return;
        mIsResumed = true;
        mIsPaused = false;
        onResume();
    }

    void pause() {
        if (!mIsResumed) return;
        mIsResumed = false;
        mIsPaused = true;
        onPause();
    }

    void destroy() {
        if (mDestroyed) return;
        pause();
        mDestroyed = true;
        onDestroy();
    }

    protected void onCreate(Bundle data, Bundle storedState) {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onDestroy() {
    }

    protected void onSaveState(Bundle outState) {
    }

    /** Back finishes the page by default. */
    protected void onBackPressed() {
        mActivity.getStateManager().finishState(this);
    }

    protected void onStateResult(int requestCode, int resultCode, Intent data) {
    }

    protected boolean onCreateActionBar(Menu menu) {
        return true;
    }

    /** Called once, after onCreateActionBar and before the first resume, when the page enabled the drawer. */
    protected boolean onCreateDrawerNavigation(DrawerLayout drawer) {
        return false;
    }

    protected boolean onItemSelected(MenuItem item) {
        return false;
    }
}
