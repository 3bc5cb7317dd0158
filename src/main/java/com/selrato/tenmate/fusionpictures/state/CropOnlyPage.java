/*
 * Lets the user crop one material. The material sits in a Materials container with a
 * FreeDivideMaterialView on top, set to easy mode with autofit selected. The result is then passed
 * to the next state through the activity's state flow. onCreate builds the container. onResume
 * sets the container as the content pane, re-attaches a material once loaded, and resumes the
 * container and crop view under the GL render-thread lock; onPause pauses them under the same
 * lock. Touches on the container go to the crop view's listener, and the HasBackground methods do
 * nothing except return fixed values.
 */
package com.selrato.tenmate.fusionpictures.state;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.selrato.common.util.LogUtil;
import com.selrato.glview.gl.GLRoot;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.fusionpictures.ui.FreeDivideMaterialView;
import com.selrato.tenmate.fusionpictures.ui.HasPreviewIcon;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;
import com.selrato.tenmate.fusionpictures.ui.Materials;

import de.keyboardsurfer.android.widget.crouton.Style;

import javax.annotation.Nonnull;

public class CropOnlyPage extends SimpleProcessBasePage implements HasBackground, HasPreviewIcon {
  static {
    // Loads the native image-processing library once, when the class is initialised; an Exception
    // thrown here is logged, not rethrown.
    try {
      System.loadLibrary("jni_image_processor");
    } catch (Exception e) {
      LogUtil.e("CropOnlyPage", "static loadLibrary:", e);
    }
  }
  private Materials materials;
  private FreeDivideMaterialView freeDivideView;

  @Override
  protected int getBottomControlLayoutResId(final boolean showImageView) {
    return 0;
  }

  @Override
  public void onCreate(Bundle data, Bundle restoreState) {
    super.onCreate(data, restoreState);
    // Built once per page; attachMaterial, onResume and onPause skip all container work while this
    // is null, and onDestroy sets it back to null.
    materials = new Materials((AbstractGalleryActivity) mActivity, this, null);
  }

  @Override
  final void attachMaterial(final MaterialView material) {
    if (materials != null) {
      // A negative index means the material is absent; only then is it added and mMaterial
      // replaced by the returned view, so repeated onResume calls do not add it twice.
      if (materials.indexOfComponent(material) < 0) {
        mMaterial = materials.addItem(material);
      }
      materials.setTargetMode(true);
      if (freeDivideView == null) {
        // The crop view is bound to mMaterial as it is at first attach; later calls reuse the same
        // instance.
        freeDivideView = new FreeDivideMaterialView(this, materials, mMaterial);
        freeDivideView.setEasyMode(true);
        freeDivideView.setSelectedMode(R.id.crop_menu_autofit);
      }
      // Both checks keep the crop view from being added twice when onResume re-attaches the same
      // material.
      if (!freeDivideView.hasParent() &&
              mMaterial.indexOfComponent(freeDivideView) < 0) {
        mMaterial.addComponent(freeDivideView);
      }
      materials.setOnTouchMaterialListener(freeDivideView.getTouchMaterialListener());

    }
  }

  @Override
  protected void onSaveState(Bundle bundle) {
    super.onSaveState(bundle);
  }

  @Override
  protected boolean onCreateActionBar(Menu menu) {
    mActionMenuResId = R.menu.crop_only_page;
    super.onCreateActionBar(menu);
    return true;
  }

  @Override
  protected boolean isSelectableFromMaterialAlbum() {
    return false;
  }

  @Override
  protected boolean canLoadMaterialMore() {
    // True only while no material has been set yet.
    return mMaterial == null;
  }

  @Override
  protected boolean onItemSelected(final MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case R.id.menu_item_preview:
        // The boolean returned by the toggle is the new preview state, and the action-bar icon is
        // made to match it.
        if (freeDivideView.togglePreviewMode()) {
          setPreviewIcon(true);
        } else {
          setPreviewIcon(false);
        }
        result = true;
        break;
      case R.id.save:
        // Saving in preview mode while a mask exists is refused: an alert and contextual help are
        // shown, and the item is consumed without leaving the page.
        if (freeDivideView.isInPreviewMode() && freeDivideView.hasMask()) {
          ((AbstractGalleryActivity) mActivity)
                  .showCrouton(Style.ALERT, R.string.notice_save_in_preview);
          ((AbstractGalleryActivity) mActivity).showContextualHelp();
          result = true;
          break;
        }
        // setResult runs first, so mMaterial is updated before mBundleResult is passed to goNext.
        setResult();
        ((AbstractGalleryActivity) mActivity).getStateFlow().goNext(mBundleResult);
        result = true;
        break;
      case R.id.help:
        ((AbstractGalleryActivity) mActivity).showContextualHelp();
        result = true;
        break;
      default:
        result = super.onItemSelected(item);
        break;
    }
    return result;
  }

  @Override
  public void setPreviewIcon(final boolean isPreview) {
    // Before the action bar exists mMenu is null, and both checks then make this a no-op.
    if (mMenu != null) {
      MenuItem item = mMenu.findItem(R.id.menu_item_preview);
      if (item != null) {
        if (isPreview) {
          item.setIcon(R.drawable.ic_action_preview_selected);
        } else {
          item.setIcon(R.drawable.ic_action_preview);
        }
      }
    }
  }

  @Override
  protected void onStateResult(final int requestCode, final int resultCode, final Intent data) {
    super.onStateResult(requestCode, resultCode, data);
  }

  @Override
  public void updateBaseCheckbox() {
  }

  @Override
  public boolean saveMaterialAndSetBackground(final MaterialView materialView) {
    return true;
  }

  @Override
  public boolean saveBitmapAndSetBackground(final Bitmap bitmap) {
    return false;
  }

  @Override
  public void setBaseMediaItem(@Nonnull final MediaItem baseMediaItem) {
  }

  @Override
  protected void setResult() {
    setResult(true);
  }

  @Override
  protected void setResult(final boolean withResult) {
    // When the container holds a non-null first material, that material becomes mMaterial. For
    // example, with mMaterial A and first material B, A's textures are freed and mMaterial becomes
    // B before the base class builds the result.
    if (materials != null &&
            materials.getMaterialCount() > 0 &&
            materials.getMaterial(0) != null) {
      if (!mMaterial.equals(materials.getMaterial(0))) {
        mMaterial.freeTextures(true);
      }
      mMaterial = materials.getMaterial(0);
    }
    super.setResult(withResult);
  }

  @Override
  public synchronized void onBackPressed() {
    // The crop view gets the back press first; the base class handles it only when the crop view
    // is missing or does not consume it.
    if (freeDivideView == null || !freeDivideView.onBackPressed()) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (materials != null) {
      // The container is made the content pane on every resume, before any material is
      // re-attached.
      setContentPane(materials);
      // Re-attach only in STATE_LOADED. The first loaded material is preferred, then mMaterial; with
      // neither, an error is shown.
      if (mState == STATE_LOADED) {
        if (materials.getMaterialCount() > 0) {
          attachMaterial(materials.getMaterial(0));
        } else if (mMaterial != null) {
          attachMaterial(mMaterial);
        } else {
          LogUtil.e("CropOnlyPage", "state is strange: material is not ready");
          ((AbstractGalleryActivity) mActivity)
                  .showCrouton(Style.ALERT, R.string.error_cant_load_file);
        }
        ((AbstractGalleryActivity) mActivity)
                .setTutorialType(R.string.tutorial_step_cut_easy);
      }
    }

    GLRoot root = mActivity.getGLRoot();
    // The container and crop view are resumed while holding the render-thread lock, the same lock
    // onPause takes to pause them.
    root.lockRenderThread();
    try {
      if (materials != null) {
        materials.resume();
      }
      if (freeDivideView != null) {
        freeDivideView.resume();
      }
    } finally {
      root.unlockRenderThread();
    }
    ((AbstractGalleryActivity) mActivity)
            .setTutorialType(R.string.tutorial_step_cut);
  }

  @Override
  protected void onPause() {
    GLRoot root = mActivity.getGLRoot();
    root.lockRenderThread();
    try {
      if (materials != null) {
        materials.pause();
      }
      if (freeDivideView != null) {
        freeDivideView.pause();
      }
    } finally {
      root.unlockRenderThread();
    }
    // Any progress dialog still shown is dismissed after the views are paused and before the base
    // pause runs.
    mActivity.dismissProgressDialogIfShown();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // The crop view is destroyed first, then the container is destroyed and emptied. Both fields
    // are nulled, and any exception, including one from super.onDestroy, is swallowed.
    try {
      if (freeDivideView != null) {
        freeDivideView.destroy();
        freeDivideView = null;
      }
      if (this.materials != null) {
        this.materials.destroy();
        this.materials.removeAllMaterials();
        this.materials = null;
      }
      super.onDestroy();
    } catch (Exception e) {
      // ignore this error
    }
  }
}
