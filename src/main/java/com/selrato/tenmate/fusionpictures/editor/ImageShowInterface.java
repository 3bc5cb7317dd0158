/*
 * Declares what the editor expects from a view that shows the picture being edited. Setters wire
 * in a context, an image loader, a panel controller, a material, a seek bar and a size, and
 * getters read back the filtered bitmaps and the geometry. ImageLoader keeps its registered views
 * in a list and calls them back when a new picture is set.
 */
package com.selrato.tenmate.fusionpictures.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.SeekBar;

import com.selrato.tenmate.fusionpictures.editor.cache.ImageLoader;
import com.selrato.tenmate.fusionpictures.editor.imageshow.GeometryMetadata;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;
import com.selrato.tenmate.fusionpictures.ui.Materials;
import com.selrato.tenmate.fusionpictures.ui.UtilityMenu;

/**
 * One view of the image being edited. It gets the touches of the material while it is the current
 * component of the panel controller.
 */
public interface ImageShowInterface extends Materials.OnTouchMaterialListener {
    public Context getContext();

    public void setContext(Context context);

    public Bitmap getFilteredImage();

    public Bitmap getFilteredOriginalImage();

    public GeometryMetadata getGeometry();

    public ImageLoader getImageLoader();

    public void setImageLoader(ImageLoader loader);

    public String getName();

    public PanelController getPanelController();

    public void setPanelController(PanelController controller);

    public UtilityMenu getUtilityMenu(View parent);

    /**
     * ImageLoader.setBitmap calls this on the UI thread for each registered view, after it has
     * swapped in the new full-size and preview bitmaps and cleared its cache of filtered bitmaps.
     */
    public void imageLoaded();

    public void invalidate();

    public void onVisibilityChanged(View changedView, int visibility);

    public void release();

    public void requestFilteredImages();

    public void resetParameter();

    public void select();

    public void unselect();

    public void setMaterial(MaterialView material);

    public void setSeekBar(SeekBar seekBar);

    public void setSize(int w, int h);

    public void updateFilteredImage(Bitmap bitmap);

    public void updateImage();
}
