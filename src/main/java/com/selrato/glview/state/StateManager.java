/*
 * Keeps the activity's pages as a stack of entries, each pairing an ActivityState with its
 * argument bundle, and drives their pause, resume and destroy hooks so that only the top page is
 * resumed, and only while the manager itself is resumed. Starting a page for a result creates one
 * ResultEntry shared by two pages: the page below holds it in mReceivedResults and the new page in
 * mResult. The new page fills it through setStateResult, and the page below reads it when its
 * resume() runs after the new page finishes. saveState and restoreFromState write the stack out
 * and rebuild it in the same bottom-to-top order.
 */
package com.selrato.glview.state;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

import com.selrato.common.util.LogUtil;
import com.selrato.glview.app.AbstractGLActivity;

import java.util.ArrayList;

/**
 * The activity's stack of pages. Only the top page is resumed (while the activity is); starting a
 * page pauses the one below, finishing it resumes the one below and hands it any result. Finishing
 * the last page finishes the activity.
 */
public class StateManager {
    private static final String TAG = "StateManager";
    /**
     * Key of the array of per-page bundles in the saved state; the three keys below are used
     * inside each page bundle.
     */
    private static final String KEY_MAIN = "activity-state";
    private static final String KEY_DATA = "data";
    private static final String KEY_STATE = "bundle";
    private static final String KEY_CLASS = "class";

    private final AbstractGLActivity mActivity;
    private final ArrayList<StateEntry> mStack = new ArrayList<StateEntry>();
    private boolean mIsResumed;
    /**
     * Entry of a bottom page that was started for a result; finishState checks identity with it
     * before passing a result to the activity.
     */
    private ActivityState.ResultEntry mResult;

    private static class StateEntry {
        final Bundle data;
        final ActivityState activityState;

        StateEntry(Bundle data, ActivityState state) {
            this.data = data;
            this.activityState = state;
        }
    }

    public StateManager(AbstractGLActivity activity) {
        mActivity = activity;
    }

    public void startState(Class<? extends ActivityState> klass, Bundle data) {
        startState(klass, data, null);
    }

    public void startStateForResult(Class<? extends ActivityState> klass, int requestCode, Bundle data) {
        startState(klass, data, new ActivityState.ResultEntry(requestCode));
    }

    private void startState(Class<? extends ActivityState> klass, Bundle data,
            ActivityState.ResultEntry result) {
        LogUtil.v(TAG, "startState " + klass + (result != null ? " for " + result.requestCode : ""));
        // The page is built before the current top is paused, so a failed instantiation leaves the
        // stack untouched.
        ActivityState state = newState(klass);
        if (!mStack.isEmpty()) {
            ActivityState top = getTopState();
            if (result != null) {
                // Same object as the new page's mResult; its resultCode starts as RESULT_CANCELED,
                // so a page finishing without setStateResult reports canceled.
                top.mReceivedResults = result;
            }
            top.pause();
        } else if (result != null) {
            // the bottom page's result goes to the activity
            mResult = result;
        }
        state.mResult = result;
        state.initialize(mActivity, data);
        // The drawer is disabled before onCreate, so the check below is true only if the new
        // page's onCreate enabled it again.
        mActivity.setEnableDrawer(false);
        // Pushed before onCreate so getTopState() inside onCreate already returns the new page.
        mStack.add(new StateEntry(data, state));
        state.onCreate(data, null);
        // onCreate may have started another page or finished this one; the identity check skips
        // setup in that case.
        if (mActivity.isDrawerEnabled() && getTopState() == state) {
            // a page with a drawer makes its views with its menu and drawer, before it resumes
            Menu menu = mActivity.getOptionsMenu();
            if (menu != null) menu.clear();
            // With a null menu this still builds the drawer, because createOptionsMenu only skips
            // onCreateActionBar.
            createOptionsMenu(menu);
        }
        // When the activity is paused the page stays unresumed; the manager's resume() resumes it
        // later.
        if (mIsResumed && getTopState() == state) state.resume();
        mActivity.invalidateOptionsMenu();
    }

    /** Replaces the top page by a new one, which takes over the old one's result. */
    public void switchState(ActivityState oldState, Class<? extends ActivityState> klass, Bundle data) {
        if (oldState != getTopState()) {
            LogUtil.w(TAG, "switchState: not the top state " + oldState);
            return;
        }
        // The old page is removed and destroyed without resuming the page below, and its result
        // entry moves to the replacement.
        mStack.remove(mStack.size() - 1);
        oldState.destroy();
        ActivityState state = newState(klass);
        state.mResult = oldState.mResult;
        state.initialize(mActivity, data);
        mActivity.setEnableDrawer(false);
        mStack.add(new StateEntry(data, state));
        state.onCreate(data, null);
        if (mIsResumed && getTopState() == state) state.resume();
        mActivity.invalidateOptionsMenu();
    }

    private static ActivityState newState(Class<? extends ActivityState> klass) {
        try {
            return klass.newInstance();
        } catch (Exception e) {
            // newInstance needs an accessible no-argument constructor; any failure becomes an
            // unchecked AssertionError.
            throw new AssertionError(e);
        }
    }

    public void finishState(ActivityState state) {
        finishState(state, true);
    }

    /**
     * Finishes the page (normally the top one). The page below gets the result and is resumed;
     * without one the activity finishes with the result of the bottom page.
     */
    public void finishState(ActivityState state, boolean fireOnPause) {
        int index = indexOf(state);
        if (index < 0) {
            LogUtil.w(TAG, "finishState: unknown state " + state);
            return;
        }
        // Last page: it is removed and destroyed, then the activity finishes.
        if (mStack.size() == 1) {
            ActivityState.ResultEntry result = state.mResult;
            // Only the entry recorded when the bottom page was started for a result is passed on,
            // e.g. one carried over by switchState.
            if (result != null && result == mResult) {
                mActivity.setResult(result.resultCode, result.resultData);
            }
            mStack.remove(index);
            if (fireOnPause) state.pause();
            state.destroy();
            mActivity.finish();
            return;
        }
        // Finishing a page below the top leaves the top page as it is.
        boolean wasTop = index == mStack.size() - 1;
        mStack.remove(index);
        if (fireOnPause) state.pause();
        state.destroy();
        if (wasTop) {
            // The new top's resume() first delivers any pending result through onStateResult, then
            // calls onResume.
            if (mIsResumed) getTopState().resume();
            mActivity.invalidateOptionsMenu();
        }
    }

    /** Finishes every page above the bottom one, without resuming anything. */
    public void clearTasks() {
        // Pages are destroyed from the top down, and the bottom page is not resumed here.
        while (mStack.size() > 1) {
            StateEntry entry = mStack.remove(mStack.size() - 1);
            entry.activityState.destroy();
        }
        // Drops a result the bottom page was waiting for from a page that has just been cleared.
        if (!mStack.isEmpty()) getTopState().mReceivedResults = null;
        mActivity.invalidateOptionsMenu();
    }

    public ActivityState getTopState() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).activityState;
    }

    public int getStateCount() {
        return mStack.size();
    }

    public boolean hasStateClass(Class<? extends ActivityState> klass) {
        for (StateEntry entry : mStack) {
            if (klass.isInstance(entry.activityState)) return true;
        }
        return false;
    }

    private int indexOf(ActivityState state) {
        // Searches from the top, since the page being finished is normally the top one.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (mStack.get(i).activityState == state) return i;
        }
        return -1;
    }

    /** Resumes the top page unless it is already resumed. */
    public void resume() {
        // The flag is set first so that pages started later resume at once; ActivityState.resume
        // ignores an already resumed page.
        mIsResumed = true;
        ActivityState top = getTopState();
        if (top != null) top.resume();
    }

    public void pause() {
        mIsResumed = false;
        ActivityState top = getTopState();
        if (top != null) top.pause();
    }

    public void destroy() {
        // Top down; each page's destroy() pauses it first if it is resumed.
        while (!mStack.isEmpty()) {
            mStack.remove(mStack.size() - 1).activityState.destroy();
        }
    }

    public void onBackPressed() {
        ActivityState top = getTopState();
        if (top != null) top.onBackPressed();
    }

    /** The result of an activity started by a page goes to the top page. */
    public void notifyActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityState top = getTopState();
        // Delivered directly rather than through mReceivedResults, so it arrives whether or not
        // the page is resumed.
        if (top != null) top.onStateResult(requestCode, resultCode, data);
    }

    public boolean createOptionsMenu(Menu menu) {
        ActivityState top = getTopState();
        if (top == null) return false;
        // A null menu yields false, but the drawer step below still runs.
        boolean shown = menu != null && top.onCreateActionBar(menu);
        DrawerLayout drawer = mActivity.getDrawerLayout();
        // the drawer is made once per page
        if (drawer != null && mActivity.isDrawerEnabled() && !top.mDrawerCreated) {
            // Set before the callback, so a nested createOptionsMenu call does not build the
            // drawer twice.
            top.mDrawerCreated = true;
            top.onCreateDrawerNavigation(drawer);
        }
        return shown;
    }

    public boolean itemSelected(MenuItem item) {
        ActivityState top = getTopState();
        if (top == null) return false;
        // The page gets the first chance; otherwise the home (up) item acts as back.
        if (top.onItemSelected(item)) return true;
        if (item.getItemId() == android.R.id.home) {
            top.onBackPressed();
            return true;
        }
        return false;
    }

    /** Saves each page's class, arguments and onSaveState bundle. */
    public void saveState(Bundle outState) {
        // Array index follows stack order, with 0 the bottom page, which restoreFromState relies
        // on to rebuild the same order.
        Parcelable[] list = new Parcelable[mStack.size()];
        int i = 0;
        for (StateEntry entry : mStack) {
            Bundle bundle = new Bundle();
            // The class is saved itself, so restoring needs it loadable with a no-argument
            // constructor.
            bundle.putSerializable(KEY_CLASS, entry.activityState.getClass());
            bundle.putBundle(KEY_DATA, entry.data);
            Bundle state = new Bundle();
            entry.activityState.onSaveState(state);
            bundle.putBundle(KEY_STATE, state);
            list[i++] = bundle;
        }
        outState.putParcelableArray(KEY_MAIN, list);
    }

    /** Rebuilds the pages saved by saveState; returns false when the bundle holds none. */
    @SuppressWarnings("unchecked")
    public boolean restoreFromState(Bundle inState) {
        // A null bundle or one without the key yields false and leaves the stack empty.
        Parcelable[] list = inState == null ? null : inState.getParcelableArray(KEY_MAIN);
        if (list == null || list.length == 0) return false;
        for (Parcelable parcelable : list) {
            Bundle bundle = (Bundle) parcelable;
            Class<? extends ActivityState> klass =
                    (Class<? extends ActivityState>) bundle.getSerializable(KEY_CLASS);
            Bundle data = bundle.getBundle(KEY_DATA);
            ActivityState state = newState(klass);
            state.initialize(mActivity, data);
            // Restored pages are paused as they are covered and are not resumed here; result
            // entries are not saved, so none is restored.
            if (!mStack.isEmpty()) getTopState().pause();
            mStack.add(new StateEntry(data, state));
            // onCreate gets the bundle its page filled in onSaveState.
            state.onCreate(data, bundle.getBundle(KEY_STATE));
        }
        return true;
    }

    public void dumpStack() {
        StringBuilder sb = new StringBuilder("stack:");
        // Printed top first; each number is the stack position, 0 being the bottom.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityState state = mStack.get(i).activityState;
            sb.append("\n  ").append(i).append(": ").append(state.getClass().getSimpleName())
                    .append(state.isResumed() ? " (resumed)" : "");
        }
        LogUtil.d(TAG, sb.toString());
    }
}
