/*
 * Lets the user apply filters to a single material shown in a plain GLView, then hands the result
 * to the next state on the OK action. onCreate makes the GLView. onResume, under the GL
 * render-thread lock, attaches the material once loaded, resumes the filter show and ensures the
 * material is a child of the GLView. onPause pauses the filter show, and onDestroy finishes it and
 * detaches and frees the material. Menu items not handled here go to the filter show before the
 * base class, and the HasBackground methods do nothing except return fixed values.
 */
package com.selrato.tenmate.fusionpictures.state;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.glview.gl.GLRoot;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.fusionpictures.editor.MaterialFilterShow;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;

import javax.annotation.Nonnull;

public class FilterOnlyPage extends SimpleProcessBasePage implements HasBackground {
  static {
    try {
      System.loadLibrary("jni_image_processor");
    } catch (Exception e) {
      LogUtil.e("FilterOnlyPage", "static loadLibrary:", e);
    }
  }

  private MaterialFilterShow filterShow;
  private GLView glView;


  @Override
  protected int getBottomControlLayoutResId(final boolean showImageView) {
    return 0;
  }

  @Override
  public void onCreate(Bundle data, Bundle restoreState) {
    super.onCreate(data, restoreState);
    // Created once here; attachMaterial, onResume and onDestroy all use it without a null check,
    // so they rely on onCreate having run.
    glView = new GLView();
  }

  @Override
  protected boolean onCreateActionBar(Menu menu) {
    mActionMenuResId = R.menu.filter_only_page;
    super.onCreateActionBar(menu);
    return true;
  }

  @Override
  protected boolean isSelectableFromMaterialAlbum() {
    return false;
  }

  @Override
  protected boolean canLoadMaterialMore() {
    return mMaterial == null;
  }

  @Override
  protected boolean onItemSelected(final MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case R.id.okButton:
        setResult();
        // setResult is expected to have filled mBundleResult before it is handed to goNext.
        MyDebugUtils.assertTrue(mBundleResult != null);

        ((AbstractGalleryActivity) mActivity)
                .getStateFlow().goNext(mBundleResult);
        result = true;
        break;
      case R.id.help:
        ((AbstractGalleryActivity) mActivity).showContextualHelp();
        result = true;
        break;
      default:
        // The filter show gets the item first; the base class sees it only when there is no filter
        // show or it returns false.
        if (filterShow == null || !filterShow.onSelectActionItem(item)) {
          result = super.onItemSelected(item);
        } else {
          result = true;
        }
        break;
    }
    return result;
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
    // The intent carries mData's extras, so a cancelled result still holds the incoming data.
    Intent intent = new Intent();
    if (mData != null) {
      intent.putExtras(mData);
    }
    if (withResult) {
      try {
        if (filterShow != null) {
          // With withResult true, finishFilterShow receives false; if it throws, the state result
          // becomes RESULT_CANCELED with the intent. In both branches the base setResult follows.
          filterShow.finishFilterShow(!withResult);
        }
      } catch (Exception e) {
        LogUtil.e("FilterOnlyPage", "setResult", e);
        setStateResult(Activity.RESULT_CANCELED, intent);
      }
    } else {
      // Cancel case
      setStateResult(Activity.RESULT_CANCELED, intent);
    }
    super.setResult(withResult);
  }

  @Override
  protected void onResume() {
    super.onResume();

    GLRoot root = mActivity.getGLRoot();
    root.lockRenderThread();
    try {
      // Only STATE_LOADED with a material attaches. The later check still adds the material to glView
      // in other states.
      if (mState == STATE_LOADED && mMaterial != null) {
        attachMaterial(mMaterial);
      }
      if (filterShow != null) {
        filterShow.resume();
      }
      // This runs in any state, so mMaterial joins glView even when attachMaterial was skipped.
      if (mMaterial != null && !glView.hasComponent(mMaterial)) {
        glView.addComponent(mMaterial);
      }
    } finally {
      root.unlockRenderThread();
    }
  }

  @Override
  protected void onPause() {
    GLRoot root = mActivity.getGLRoot();
    root.lockRenderThread();
    try {
      if (filterShow != null) {
        filterShow.pause();
      }
    } finally {
      root.unlockRenderThread();
      // super.onPause sits in the finally block, so it runs even if pausing the filter show
      // throws.
      super.onPause();
    }
  }

  @Override
  protected void onDestroy() {
    GLRoot root = mActivity.getGLRoot();
    root.lockRenderThread();
    try {
      if (this.filterShow != null) {
        // Finished with true here, unlike the false passed from setResult.
        this.filterShow.finishFilterShow(true);
        this.filterShow = null;
      }
      if (mMaterial != null) {
        // Removed and detached only if it is a child of glView; textures are freed and the field
        // nulled either way.
        if (glView.hasComponent(mMaterial)) {
          glView.removeComponent(mMaterial);
          mMaterial.detachFromRoot();
        }
        mMaterial.freeTextures(true);
        mMaterial = null;
      }
    } catch (Exception e) {
      // Ignore this error
    } finally {
      // Unlocking and the base onDestroy always run, even after an ignored exception.
      mActivity.getGLRoot().unlockRenderThread();
      super.onDestroy();
    }
  }

  @Override
  final void attachMaterial(final MaterialView material) {
    GLRoot root = mActivity.getGLRoot();
    setContentPane(glView);
    // glView is sized to fill the whole GL root before the material is added.
    glView.layout(0, 0, root.getWidth(), root.getHeight());

    if (!glView.hasComponent(mMaterial)) {
      glView.addComponent(mMaterial);
    }
    if (filterShow == null) {
      filterShow = new MaterialFilterShow((AbstractGalleryActivity) mActivity);
    }
    filterShow.setMaterial(mMaterial);
    filterShow.startFilterShow(mMenu);

    root.requestLayoutContentPane();
  }
}
