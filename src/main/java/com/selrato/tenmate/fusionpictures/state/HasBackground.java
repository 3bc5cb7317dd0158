package com.selrato.tenmate.fusionpictures.state;

import android.graphics.Bitmap;

import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;

import javax.annotation.Nonnull;

/**
 * This interface indicates the target class has background material/image.
 */
public interface HasBackground {
  /**
   * Update base background selection checkbox.
   */
  public void updateBaseCheckbox();

  /**
   * Set background material to this image.
   * @param baseMrv background material
   */
  public boolean saveMaterialAndSetBackground(MaterialView baseMrv);

  /**
   * Set background bitmap to this image.
   * @param baseBitmap background bitmap.
   */
  public boolean saveBitmapAndSetBackground(Bitmap baseBitmap);

  /**
   * Set base background.
   */
  public void setBaseMediaItem(@Nonnull MediaItem baseMediaItem);
}
