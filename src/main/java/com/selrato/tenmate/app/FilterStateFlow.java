package com.selrato.tenmate.app;

import android.os.Bundle;

import com.selrato.tenmate.fusionpictures.state.FilterOnlyPage;
import com.selrato.tenmate.fusionpictures.state.SaveMaterialPage;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Filter a picture, then save it; the result goes back to the page the flow started from (the
 * welcome menu).
 */
public class FilterStateFlow extends StateFlow {

    public FilterStateFlow(AbstractGalleryActivity activity) {
        super(activity);
        mActivityFlows = new ArrayList<>();
        mActivityFlows.add(FilterOnlyPage.class);
        mActivityFlows.add(SaveMaterialPage.class);
        // The saved picture is the flow's result.
        mFlowRequestCode.put(1, REQUEST_ADD_MATERIAL);
    }

    /**
     * The previous page's result becomes the next page's arguments; the filtered picture is
     * saved next to its source (SaveMaterialPage's default).
     */
    @Nonnull
    @Override
    protected Bundle buildArgs(int flowIndex, @Nullable Bundle arg) {
        return arg != null ? new Bundle(arg) : new Bundle();
    }
}
