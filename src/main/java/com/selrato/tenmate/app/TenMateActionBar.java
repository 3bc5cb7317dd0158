/*
 * Adds a list-navigation menu of garage items to the gallery action bar, driven by one static
 * table of action items. The table feeds both a spinner adapter used in list navigation mode and a
 * dialog listing the enabled, visible entries. Picking from either calls a ClusterRunner's
 * doCluster with the item's action code while the GL render thread is locked. mCurrentIndex tracks
 * the selected table row. Because the table is static, changes to enabled or visible are shared by
 * every instance.
 */
package com.selrato.tenmate.app;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrato.common.util.LogUtil;
import com.selrato.glview.app.GLActionBar;
import com.selrato.tenmate.R;

import java.util.ArrayList;

public class TenMateActionBar extends GalleryActionBar {
    /**
     * Action codes are distinct powers of two, plus 0 for the non-selectable divider row. A row's
     * position here is also its navigation position in the spinner.
     */
    private static final GLActionBar.ActionItem actionItems[] = new GLActionBar.ActionItem[]{
            new GLActionBar.ActionItem(1, true, false, R.string.allOwn, R.string.allOwn),
            new GLActionBar.ActionItem(2, true, false, R.string.onLocal, R.string.onLocal),
            new GLActionBar.ActionItem(4, true, false, R.string.onPrivateGoogleDrive, R.string.onPrivateGoogleDrive),
            new GLActionBar.ActionItem(8, true, false, R.string.onPublicGoogleDrive, R.string.onPublicGoogleDrive),
            new GLActionBar.ActionItem(0, false, false, R.string.divider, R.string.divider),
            new GLActionBar.ActionItem(32, true, false, R.string.list_new_label, R.string.list_new_label),
    };
    private ActionItemAdapter actionAdapter = new ActionItemAdapter();

    public TenMateActionBar(AbstractGalleryActivity activity) {
        super(activity);
    }

    /**
     * Returns the clusterBy string of the first matching row, or null if none matches. For
     * example, type 4 gives the third row's string.
     */
    public static String getClusterByTypeString(Context context, int type) {
        for (GLActionBar.ActionItem item : actionItems) {
            if (item.action == type) {
                return context.getString(item.clusterBy);
            }
        }
        return null;
    }

    /**
     * Only the first matching row changes; an unknown action is ignored.
     */
    public void setGarageItemEnabled(int action, boolean enabled) {
        for (GLActionBar.ActionItem item : actionItems) {
            if (item.action == action) {
                item.enabled = enabled;
                break;
            }
        }
    }

    public void setGarageItemVisibility(int action, boolean visible) {
        for (GLActionBar.ActionItem item : actionItems) {
            if (item.action == action) {
                item.visible = visible;
                break;
            }
        }
    }

    public int getGarageTypeAction() {
        // mCurrentIndex is a row index in the table, set by setSelectedAction.
        return actionItems[mCurrentIndex].action;
    }

    public void enableGarageMenu(int selectedAction, ClusterRunner clusterRunner) {
        if (mActionBar != null) {
            // The runner is nulled while the adapter is installed and the selection is made, so
            // any navigation callback fired during setup falls through to the parent instead of
            // clustering.
            mClusterRunner = null;
            mActionBar.setListNavigationCallbacks(actionAdapter, this);
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            setSelectedAction(selectedAction);
            mClusterRunner = clusterRunner;
        }
    }


    public void disableGarageMenu(boolean clearTypes) {
        disableClusterMenu(clearTypes);
    }

    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
    }

    public void showGarageDialog(final ClusterRunner clusterRunner) {
        final ArrayList<String> dialogTitleList = new ArrayList<String>();
        final ArrayList<Integer> actions = new ArrayList<Integer>();
        for (GLActionBar.ActionItem actionItem : actionItems) {
            if (actionItem.enabled && actionItem.visible) {
                dialogTitleList.add(mContext.getString(actionItem.dialogTitle));
                actions.add(actionItem.action);
            }
        }
        // The inherited title and action fields are replaced with the filtered lists, so the
        // dialog's which index maps through actions and not through the table.
        mTitles = new CharSequence[dialogTitleList.size()];
        dialogTitleList.toArray(mTitles);
        mActions = actions;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The render thread stays locked during clustering; finally unlocks it even if
                // doCluster throws.
                mActivity.getGLRoot().lockRenderThread();
                try {
                    clusterRunner.doCluster(actions.get(which));
                } finally {
                    mActivity.getGLRoot().unlockRenderThread();
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.group_by).setItems(mTitles, listener).create().show();
    }

    @Override
    public boolean setSelectedAction(int action) {
        if (mActionBar != null) {
            final int len = actionItems.length;
            for (int i = 0; i < len; i++) {
                final GLActionBar.ActionItem item = actionItems[i];
                // Only selectable rows match, so the divider can never be selected. Returns false
                // when there is no action bar or no match.
                if (item.action == action && item.selectable) {
                    mActionBar.setSelectedNavigationItem(i);
                    mCurrentIndex=i;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        LogUtil.v("onNavigationItemSelected: pos:" + position + ", id:" + itemId);
        boolean result;

        // getItemId returns the row's action code, so an id of 0 marks the divider row.
        if (itemId == 0) { // Ignore any meaningless event.
            result = false;
        } else if (position != mCurrentIndex && mClusterRunner != null) {
            mActivity.getGLRoot().lockRenderThread();
            try {
                final int clusterType = actionItems[position].action;
                mClusterRunner.doCluster(clusterType);
            } finally {
                mActivity.getGLRoot().unlockRenderThread();
            }
            result = true;
        } else {
            result = super.onNavigationItemSelected(position, itemId);
        }
        return result;
    }

    final class ActionItemAdapter extends BaseAdapter {

        @Override
        public final int getCount() {
            return actionItems.length;
        }

        @Override
        public final Object getItem(int position) {
            return actionItems[position];
        }

        @Override
        public final long getItemId(int position) {
            return actionItems[position].action;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled view; the inflated layout root is cast to TextView.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.action_bar_text, parent, false);
            }
            ((TextView) convertView).setText(actionItems[position].spinnerTitle);
            return convertView;

        }
    }
}
