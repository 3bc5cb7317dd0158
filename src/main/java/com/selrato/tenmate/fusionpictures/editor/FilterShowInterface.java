package com.selrato.tenmate.fusionpictures.editor;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.selrato.glview.gl.GLView;
import com.selrato.tenmate.fusionpictures.editor.cache.ImageLoader;

/**
 * The host of the filter editor, as seen by the categories, the controller and the image loader.
 */
public interface FilterShowInterface {
    public void completeSaveImage(Uri uri);

    /** Called by the image loader when it is given no bitmap. */
    public void cannotLoadImage();

    public void exit();

    public View findViewById(int id);

    public Context getContext();

    public ImageLoader getImageLoader();

    public GLView getImageView();

    public UIController getUIController();

    public void runOnUiThread(Runnable r);
}
