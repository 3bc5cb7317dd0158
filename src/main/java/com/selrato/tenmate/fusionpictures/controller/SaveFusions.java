/*
 * Collects save options from a dialog, runs an image-saving job on the activity's thread pool, and
 * reports the outcome to the page through Handler messages. showSaveDialog stores the title,
 * description and three save flags in fields, and on OK calls onSaving, which submits
 * FusionImage.ImageSaverJob with this object as its listener. onFutureDone reads the same flags
 * and either posts MSG_SAVE_COMPLETE at once or first uploads the file to Google Drive and records
 * the Drive id. pause and destroy cancel the job held in future.
 */
package com.selrato.tenmate.fusionpictures.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;

import com.selrato.common.data.MyBundleWrapper;
import com.selrato.common.task.Future;
import com.selrato.common.task.FutureListener;
import com.selrato.common.util.LogUtil;
import com.selrato.common.widget.OkCancelDialog;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.app.TutorialMode;
import com.selrato.tenmate.fusionpictures.data.FusionInfo;
import com.selrato.tenmate.fusionpictures.data.io.FusionImage;
import com.selrato.tenmate.fusionpictures.data.net.GoogleDriveData;
import com.selrato.tenmate.fusionpictures.state.FusionPage;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;
import com.selrato.tenmate.ui.SaveFusionDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class SaveFusions implements FutureListener<Intent> {
  /**
   * Supplies the fusion being saved; this class reads only the material count, getMaterials for
   * the save job and base-image visibility.
   */
  public interface MaterialFusionInterface {
    int getHeight();
    int getWidth();
    int getMaterialCount();
    MaterialView getMaterial(int index);
    ArrayList<FusionInfo.MaterialInfo> getFusionInformation();
    Bitmap draw(Canvas c, boolean force);
    boolean isBaseImageVisible();
    MediaItem getMediaItem();
    MaterialFusionInterface getMaterials();
    RectF getUnionRect();
    int getImageWidth();
    int getImageHeight();
  }
  private final AbstractGalleryActivity activity;
  private final Handler handler;
  private final MaterialFusionInterface materialFusion;
  private final FusionImage fusionImage;
  private String title;
  private String description;
  /**
   * The three flags default to false, so calling onSaving without the dialog runs the job with
   * saveFusion false and skips the Drive upload.
   */
  private boolean saveGoogleDrive = false;
  private boolean saveFusion = false;
  private boolean isClosed = false;
  private Bundle bundle;
  private boolean isLocal;
  private Future<Intent> future;
 
  /**
   * Defaults isLocal to true; the flag is only passed on to the save job.
   */
  public SaveFusions(AbstractGalleryActivity activity, Handler handler, 
      MaterialFusionInterface mfi, FusionImage image, Bundle b)
  {
    this(activity, handler, mfi, image, b, true);
  }
 
  public SaveFusions(AbstractGalleryActivity activity, Handler handler, 
      MaterialFusionInterface mfi, FusionImage image, Bundle b, boolean isLocal) {
    this.activity = activity;
    this.handler = handler;
    materialFusion = mfi;
    fusionImage = image;
    bundle = b;
    this.isLocal = isLocal;
  }

  public void showSaveDialog(MediaItem.HasTitleDesc info) {
    // A null info is replaced by one with empty title and description, so the dialog always has
    // text to show.
    info = (info == null)? new MediaItem.HasTitleDesc() {
      @Override
      public String getTitle() {
        return "";
      }
      @Override
      public String getDescription() {
        return "";
      }
    } : info;
    final SaveFusionDialog dialog = new SaveFusionDialog(activity, info);
    dialog.setOnClickListener(new OkCancelDialog.OkCancelClickListener() {
      @Override
      public boolean onOkClicked(DialogInterface di) {
        title = dialog.getTitleInput();
        // An absent title falls back to a timestamp: the quoted IMG literal plus the pattern gives
        // a name shaped like IMG_yyyyMMdd_HHmmss in the default time zone.
        if(title == null) {
          long now = System.currentTimeMillis();
          title = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss").format(
              new Date(now));
        }
        description = dialog.getDescriptionInput();
        if(description == null) {
          description = "";
        }
        saveGoogleDrive = dialog.getSaveGoogleDrive();
        saveFusion = dialog.getSaveFusion();
        isClosed = dialog.getIsClosed();
        // The label is chosen in order: saveFusion false gives only_gallery whatever the other
        // flags are; otherwise Drive off gives local; otherwise isClosed picks closed or publish.
        // For example, saveFusion true, Drive true and isClosed false give publish.
        activity.sendEvent("save_material", "saving",
            (!saveFusion)? "only_gallery" : (!saveGoogleDrive)?
                "local" : isClosed? "closed" : "publish",
                materialFusion.getMaterialCount());
        activity.endTutorial();
        onSaving();
        return true;
      }
      @Override
      public boolean onCancelClicked(DialogInterface di) {
        // Cancel still captures the flags, then leaves the current state when in a state flow; no
        // save is started.
        saveGoogleDrive = dialog.getSaveGoogleDrive();
        saveFusion = dialog.getSaveFusion();
        isClosed = dialog.getIsClosed();
        if(activity.isInStateFlow()) {
          activity.getStateFlow().onBackPressed();
        }
        return true;
      }
      @Override
      public void onDismiss(DialogInterface di) {
        saveGoogleDrive = dialog.getSaveGoogleDrive();
        saveFusion = dialog.getSaveFusion();
        isClosed = dialog.getIsClosed();
        if(activity.isInStateFlow()) {
          activity.getStateFlow().onBackPressed();
        }
      }
    });
    dialog.show();
    dialog.setFusionInformationEnabled(
        materialFusion.getMaterialCount() > 0);
    activity.showTutorial(TutorialMode.TUTORIAL_STEP_SAVE_MATERIAL(activity));
  }
  
  public Future<Intent> onSaving() {
    // Copies the caller's bundle so the title and description added below leave it unchanged; a
    // null bundle starts empty. The title and description are whatever onOkClicked stored, or null
    // if the dialog was never confirmed.
    Bundle b = (bundle == null)? new Bundle() : new Bundle(bundle); 
    handler.sendMessage(
        handler.obtainMessage(FusionPage.MSG_SET_STATE, FusionPage.STATE_SAVING));
    // The set-as-wallpaper flag only switches the progress text between the wallpaper and saving
    // strings.
    final int message = (b.getBoolean(
        "set-as-wallpaper"))? R.string.wallpaper : R.string.saving_image;
    activity.showProgressDialog(0, message, true, false);
    b.putString("title", title);
    b.putString("description", description);
    FusionImage.ImageSaverJob job = fusionImage.new ImageSaverJob(b, 
        materialFusion.getMaterials(),
        saveFusion, isLocal);
    job.setBackgroundVisibility(materialFusion.isBaseImageVisible());
    job.setRequestFormat(b.getString("outputFormat"));
    // The future is kept so pause and destroy can cancel it; onFutureDone clears it when the job
    // finishes.
    future = activity.getThreadPool().submit(job, this);
    return future;
  }
  
  public void pause() {
    // Reads the field into a local because onFutureDone can set it to null meanwhile. pause
    // cancels without waiting, while destroy also blocks in waitDone.
    Future<Intent> future = this.future;
    if(future != null && !future.isDone()) { future.cancel(); }
  }

  public void destroy() {
    Future<Intent> future = this.future;
    if(future != null && !future.isDone()) { future.cancel(); future.waitDone(); }
  }

  @Override
  public void onFutureDone(final Future<Intent> future) {
    // 0: not saved to drive, 1: closed, 2: shared
    final int operationCode = (!saveGoogleDrive)? 0 :
      (isClosed)? 1 :
      2;
    // Cleared before the checks so that later pause or destroy calls ignore a finished job. A
    // cancelled job posts no message at all.
    this.future = null;
    if(future.isCancelled()) { return; }
    final Intent result = future.get();
    if(result == null) {
      handler.sendMessage(handler.obtainMessage(FusionPage.MSG_SHOW_SAVE_ERROR, result));
      return;
    }
    // A boot-action extra set by the job becomes the intent's action, and the save flags are added
    // so that receivers of the result can see which options were chosen.
    final String bootAction = result.getStringExtra("boot-action");
    if(bootAction != null) { result.setAction(bootAction); }
    final File f = (File)result.getSerializableExtra("KEY_SAVE_MATERIAL_FILE");
    result.putExtra("saved_to_share", saveGoogleDrive);
    result.putExtra("saved_only_drive", isClosed);
    result.putExtra("saved_fusion_info", saveFusion);
    // Read as an int with -1 when absent; it names the database row updated after the upload.
    final long recordId = result.getIntExtra("KEY_RECORD_ID", -1);
    // Upload only when the job wrote a file and Drive was chosen; otherwise the result goes out at
    // once as MSG_SAVE_COMPLETE.
    if(f != null && saveGoogleDrive) {
      try {
        final GalleryApp app = (GalleryApp)activity.getApplication();
        final Bundle b = MyBundleWrapper.getBundle(
            "output_title", title,
            "output_description", description,
            "output_file", f,
            "output_is_shared", Boolean.valueOf(!isClosed));
        // output_is_shared is the inverse of isClosed. On success the record gets operationCode (1
        // or 2 in this branch), the Drive file id and the operation-account value, and only then
        // is MSG_SAVE_COMPLETE posted. On failure the Drive-specific error is posted with the
        // result.
        app.getGoogleDrive().saveToGoogleDrive(b, new GoogleDriveData.OnResultHandler() {
          
          @Override
          public void onResult(Map<String, Object> properties) {
            final com.google.api.services.drive.model.File file =
                (com.google.api.services.drive.model.File)properties;
            app.getContentDatabase().updateGoogleDriveProperties(
                recordId, (short) operationCode, 
                file.getId(), (String)file.get("operation-account"));
            handler.sendMessage(
                handler.obtainMessage(FusionPage.MSG_SAVE_COMPLETE, result));
          }

          @Override
          public void onErrorResult(Map<String, Object> properties) {
            LogUtil.w(TAG, "save error:"+ properties);
            handler.sendMessage(
                handler.obtainMessage(FusionPage.MSG_SHOW_SAVE_ERROR_ON_GOOGLEDRIVE, result));
          }

        });
        
      } catch (Exception ex) {
        // An exception while starting the upload is logged, reported through the activity and
        // turned into the same Drive error message.
        LogUtil.e(TAG, "onSaving::FutureDone", ex);
        activity.sendException("SaveFUsions::onSaving::FutureDone", ex, true);
        handler.sendMessage(
            handler.obtainMessage(FusionPage.MSG_SHOW_SAVE_ERROR_ON_GOOGLEDRIVE, result));
      }
    }
    else {
      handler.sendMessage(
          handler.obtainMessage(FusionPage.MSG_SAVE_COMPLETE, result));
    }
  }
  private static final String TAG = "SaveFUsions";

}
