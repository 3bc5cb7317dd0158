package com.selrato.tenmate.state;

import android.content.Intent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.selrato.glview.state.ActivityState;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.data.DataManager;

/**
 * Base of the app's pages: adds the action-bar menu resource, the drawer list and access to the
 * gallery activity's data to the plain GL page.
 */
public abstract class GalleryActivityState extends ActivityState {
    // Menu resource the page inflates into the action bar.
    protected int mActionMenuResId;
    // List of the navigation drawer, set by pages that use the drawer.
    protected ListView mNavigationList;

    protected GalleryActivityState() {
    }

    protected DataManager getDataManager() {
        return ((AbstractGalleryActivity) mActivity).getDataManager();
    }

    protected MenuInflater getSupportMenuInflater() {
        return mActivity.getMenuInflater();
    }

    /**
     * Shows the title above the drawer's list.
     */
    protected void setDrawerTitle(int stringRes) {
        final TextView title = (TextView) mActivity.findViewById(R.id.drawer_title);
        if (title != null) {
            title.setText(stringRes);
        }
    }

    /**
     * Hands a result to this page as if a page it started had returned it; used by a state flow
     * that ends on this page.
     */
    public void resultProcess(int requestCode, int resultCode, Intent data) {
        onStateResult(requestCode, resultCode, data);
    }

    /**
     * Pages handle "up" themselves (they go back) before calling here, so it is reported as
     * consumed; other items are not.
     */
    @Override
    protected boolean onItemSelected(MenuItem item) {
        return item.getItemId() == android.R.id.home;
    }
}
