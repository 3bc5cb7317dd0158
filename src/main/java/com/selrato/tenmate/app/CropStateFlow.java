package com.selrato.tenmate.app;

import android.os.Bundle;

import com.selrato.tenmate.fusionpictures.state.CropOnlyPage;
import com.selrato.tenmate.fusionpictures.state.SaveMaterialPage;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cut a material out of a picture, then save it; the result goes back to the page the flow
 * started from (the welcome menu).
 */
public class CropStateFlow extends StateFlow {

    public CropStateFlow(AbstractGalleryActivity activity) {
        super(activity);
        mActivityFlows = new ArrayList<>();
        mActivityFlows.add(CropOnlyPage.class);
        mActivityFlows.add(SaveMaterialPage.class);
        // The saved material is the flow's result.
        mFlowRequestCode.put(1, REQUEST_ADD_MATERIAL);
    }

    /**
     * The previous page's result becomes the next page's arguments. The cut material is saved
     * as a material, not next to its source picture.
     */
    @Nonnull
    @Override
    protected Bundle buildArgs(int flowIndex, @Nullable Bundle arg) {
        final Bundle args = arg != null ? new Bundle(arg) : new Bundle();
        if (flowIndex == 1) {
            args.putBoolean(SaveMaterialPage.KEY_SAVE_BACKGROUND, false);
        }
        return args;
    }
}
