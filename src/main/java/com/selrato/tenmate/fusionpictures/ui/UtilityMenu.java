package com.selrato.tenmate.fusionpictures.ui;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.selrato.common.util.LogUtil;

/**
 * A button found in a root view that opens a popup menu. Subclasses handle the chosen item in
 * onMenuItemClick.
 */
public abstract class UtilityMenu implements PopupMenu.OnMenuItemClickListener {
    private static final String TAG = "UtilityMenu";

    /** The button; null when the root view has no view with the given id. */
    protected TextView mButton;
    protected PopupMenu mPopupMenu;
    private boolean mOpened = false;

    public UtilityMenu(View root, int buttonViewId, int menuRes) {
        View v = root.findViewById(buttonViewId);
        if (v instanceof TextView) {
            mButton = (TextView) v;
        } else {
            LogUtil.w(TAG, "no button for id:" + Integer.toHexString(buttonViewId));
        }
        // Without a button the popup is anchored to the root, so the menu can still be filled.
        mPopupMenu = new PopupMenu(root.getContext(), mButton != null ? mButton : root);
        mPopupMenu.getMenuInflater().inflate(menuRes, mPopupMenu.getMenu());
        mPopupMenu.setOnMenuItemClickListener(this);
        mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                mOpened = false;
            }
        });
        if (mButton != null) {
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openMenu();
                }
            });
        }
    }

    @Override
    public abstract boolean onMenuItemClick(MenuItem item);

    public void openMenu() {
        mPopupMenu.show();
        mOpened = true;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public boolean isSameButton(View v) {
        return v != null && v == mButton;
    }

    /** Hides the button and closes the popup. */
    public void hide() {
        mPopupMenu.dismiss();
        mOpened = false;
        if (mButton != null) {
            mButton.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (mButton != null) {
            mButton.setVisibility(View.VISIBLE);
        }
    }
}
