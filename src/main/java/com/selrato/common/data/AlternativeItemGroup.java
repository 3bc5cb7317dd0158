package com.selrato.common.data;

import android.view.View;

/**
 * A group of items of which at most one is selected. Selecting an item deselects the previous
 * one; View items also get their selected state set when the group updates views.
 */
public class AlternativeItemGroup {
    private final boolean mUpdateViews;
    private Object mSelected;

    public AlternativeItemGroup(boolean updateViews) {
        mUpdateViews = updateViews;
    }

    public void select(Object item) {
        if (mUpdateViews && mSelected instanceof View && mSelected != item) {
            ((View) mSelected).setSelected(false);
        }
        mSelected = item;
        if (mUpdateViews && item instanceof View) {
            ((View) item).setSelected(true);
        }
    }
}
