package com.selrato.tenmate.app;

import android.support.v7.app.ActionBar;

import com.selrato.glview.app.GLActionBar;

/**
 * Action bar of the gallery screens, with an optional list navigation that groups ("clusters")
 * the items shown.
 */
public class GalleryActionBar extends GLActionBar {

    /**
     * Regroups the shown items by the chosen action.
     */
    public interface ClusterRunner {
        public void doCluster(int action);
    }

    // Called when a list navigation entry is chosen; null while no grouping is offered.
    public ClusterRunner mClusterRunner;

    public GalleryActionBar(AbstractGalleryActivity activity) {
        super(activity);
    }

    /**
     * Leaves list navigation. With clearTypes the titles and actions of the last group dialog are
     * dropped too.
     */
    @SuppressWarnings("deprecation")
    public void disableClusterMenu(boolean clearTypes) {
        if (mActionBar != null) {
            mClusterRunner = null;
            mActionBar.setListNavigationCallbacks(null, null);
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
        if (clearTypes) {
            mTitles = null;
            mActions = null;
        }
    }
}
