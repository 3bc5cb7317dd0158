/*
 * Reuses the zoom view as it is and only gives it the sharpen label as its name.
 */
package com.selrato.tenmate.fusionpictures.editor.imageshow;

import android.content.Context;

import com.selrato.tenmate.R;
import com.selrato.tenmate.fusionpictures.editor.process.ImageProcessZoom;

/**
 * The magnifier used while sharpening.
 */
public class ImageZoom extends ImageProcessZoom {

    public ImageZoom(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        // The name is read from string resources, so it follows the app's locale.
        return getContext().getString(R.string.sharpen);
    }
}
