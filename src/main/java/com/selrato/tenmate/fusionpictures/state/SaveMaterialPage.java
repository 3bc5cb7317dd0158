/*
 * Saves one material view and then moves to the next step of the activity's state flow. onCreate
 * reads a serialized MaterialView from the data bundle, wraps it in SingleMaterialFusion and
 * builds a FusionImage. Both that FusionImage and the SaveFusions built in onResume receive
 * mMainHandler. Messages on that handler set mState, set the state result and move the flow
 * forward or back. mState decides what onResume starts, what finishWithResult reports and whether
 * onDestroy frees the textures. onPause cancels a running save and pauses SaveFusions, and
 * onDestroy removes the orientation listener and any handler messages still queued.
 */
package com.selrato.tenmate.fusionpictures.state;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.task.Future;
import com.selrato.common.ui.OrientationManager;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.gl.GLRoot;
import com.selrato.glview.media.MediaItem;
import com.selrato.glview.ui.SynchronizedHandler;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.app.Constant;
import com.selrato.tenmate.fusionpictures.controller.SaveFusions;
import com.selrato.tenmate.fusionpictures.data.FusionInfo;
import com.selrato.tenmate.fusionpictures.data.io.FusionImage;
import com.selrato.tenmate.fusionpictures.ui.ActionBarManager;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;
import com.selrato.tenmate.state.GalleryActivityState;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

/**
 * 保存画面ステートです。
 *
 */
public class SaveMaterialPage extends GalleryActivityState
{

    /**
     * Data-bundle key for whether saving runs in the background; when absent, onCreate uses true.
     */
    public static final String KEY_SAVE_BACKGROUND = "save-background";
    public static final String KEY_DATA = "data";
    /**
     * This is a value of mState, not a message code, even though
     * MSG_SHOW_SAVE_ERROR_ON_GOOGLEDRIVE has the same number.
     */
    public static final int STATE_SAVING = 4;
    protected static final int MSG_BITMAP_FOR_MATERIAL_LIST = 8;
    public static final int MSG_SHOW_SAVE_ERROR = 5;
    public static final int MSG_SHOW_SAVE_ERROR_ON_GOOGLEDRIVE = 4;
    public static final int MSG_SAVE_COMPLETE = 3;
    public static final int MSG_CANCEL_DIALOG = 6;
    protected static final int MSG_ON_BACK = 7;
    /**
     * For this message, obj must hold an Integer, which becomes mState; a null obj leaves mState
     * as it was.
     */
    public static final int MSG_SET_STATE = 128;

    /**
     * The starting value 1 makes onResume create SaveFusions and show the save dialog.
     */
    protected int mState = 1;

    /**
     * Sent back as "return-index-hint" in the result intent from finishWithResult.
     */
    private int indexHint;

    private MaterialView materialView;
    private MediaItem mediaItem;
    private SaveFusions.MaterialFusionInterface materialFusions;
    protected String mBootAction;

    protected Handler mMainHandler;

    private boolean saveBackground;

    private SaveFusions saveFusions;
    private Future<Intent> saveFuture;
    private ActionBarManager actionBarManager;
    private OrientationManager orientationManager;
    private Menu menu;
    private FusionImage fusionImage;

    /**
     * コンストラクタ
     */
    public SaveMaterialPage() {
    }

    /**
     * Message 17 has no named constant, and its handler only dismisses the progress dialog.
     */
    public void sendDismissProgressMessage() {
        mMainHandler.sendEmptyMessage(17);
    }

    @Override
    public void onCreate(Bundle data, Bundle state) {
        super.onCreate(data, state);

        orientationManager = mActivity.getOrientationManager();
        // The listener added here is removed in onDestroy, which also clears the GL root's
        // orientation source.
        orientationManager.addListener(orientationListener);
        mActivity.getGLRoot().setOrientationSource(orientationManager);

        // Every save outcome is applied here. It is built on the GL root, and onDestroy drops its
        // pending messages.
        mMainHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
            @Override
            public final void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_SET_STATE:
                        Integer state = (Integer) message.obj;
                        if (state != null) mState = state;
                        break;
                    // Success records RESULT_OK with the intent from obj, closes the dialog and
                    // passes the same intent to the state flow's goNext.
                    case MSG_SAVE_COMPLETE:
                        mState = STATE_SAVING;
                        Intent result = (Intent) message.obj;
                        setStateResult(Activity.RESULT_OK, result);
                        // 保存ダイアログをクローズ
                        mActivity.dismissProgressDialogIfShown();
                        // 保存後は次の画面へ遷移
                        ((AbstractGalleryActivity)mActivity).getStateFlow().goNext(result);
                        break;
                    case MSG_CANCEL_DIALOG:
                        mActivity.dismissProgressDialogIfShown();
                        onBackPressed();
                        mState = STATE_SAVING;
                        break;
                    // Both error codes share this handling and differ only in the message shown:
                    // MSG_SHOW_SAVE_ERROR uses save_error, and the other code uses
                    // save_error_to_net. Setting mState to 3 makes a later cancel in
                    // finishWithResult report RESULT_OK.
                    case MSG_SHOW_SAVE_ERROR_ON_GOOGLEDRIVE:
                    case MSG_SHOW_SAVE_ERROR:
                        setStateResult(Activity.RESULT_CANCELED, (Intent) message.obj);
                        mActivity.dismissProgressDialogIfShown();
                        ((AbstractGalleryActivity) mActivity).showCrouton(Style.ALERT,
                                message.what == MSG_SHOW_SAVE_ERROR ?
                                        R.string.save_error : R.string.save_error_to_net);
                        mState = 3;
                        break;
                    case 17:
                        mActivity.dismissProgressDialogIfShown();
                        break;
                    // Calls the base onBackPressed directly, which skips this class's override, so
                    // no index-hint result is set and the state flow does not step back.
                    case MSG_ON_BACK:
                        SaveMaterialPage.super.onBackPressed();
                        System.gc();
                        mState = 0;
                        break;
                }
            }
        };

        // With no data nothing is set up; materialFusions stays null, so onResume returns to the
        // previous screen.
        if (data != null ) {

            indexHint = data.getInt("index-hint", 0);
            mBootAction = data.getString("boot-action");
            materialView = (MaterialView) data.getSerializable("key-material");
            if (materialView != null) {
                materialFusions = new SingleMaterialFusion(materialView);
                mediaItem = materialView.getMediaItem();

                saveBackground = data.getBoolean(KEY_SAVE_BACKGROUND, true);
                // 保存クラスの初期化
                fusionImage = new FusionImage((AbstractGalleryActivity) mActivity, mediaItem, mMainHandler, saveBackground);

            } else {
                // Without a material there is nothing to save, so the page goes back at once.
                LogUtil.e("SaveMaterialPage", "MaterialFusion is null");
                onBackPressed();
            }
        }
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // Keeps the state and the material view so both can be put back later.
        outState.putInt("state", mState);
        outState.putSerializable("key-material", materialView);
    }

    /**
     * Asks the GL root for a new layout of the content pane whenever the orientation compensation
     * changes.
     */
    OrientationManager.Listener orientationListener =
            new OrientationManager.Listener() {
                @Override
                public final void onOrientationCompensationChanged() {
                    // 向きの変更を通知
                    mActivity.getGLRoot().requestLayoutContentPane();
                }
            };

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        // Set before setupActionBar, which inflates this resource.
        mActionMenuResId = R.menu.crop_only_page;
        setupActionBar(menu);
        return true;
    }

    private boolean setupActionBar(Menu menu) {
        // Showing the bars unlocks the screen orientation, and hiding them does nothing.
        actionBarManager = new ActionBarManager((AbstractGalleryActivity) mActivity, new ActionBarManager.Callback() {
            @Override
            public void onShowBars() {
                orientationManager.unlockOrientation();
            }

            @Override
            public void onHideBars() {
            }
        });

        getSupportMenuInflater().inflate(mActionMenuResId, menu);
        Constant.Features.setHelpVisibility(mActivity, menu);

        actionBarManager.setTitle(mActivity.getString(R.string.save));
        this.menu = menu;

        return true;
    }

    @Override
    protected boolean onItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // Runs in this order: onBackPressed, which already sets a canceled result, then
            // finishWithResult(true), then a canceled result with no intent. Home also falls
            // through to super.onItemSelected, while help returns early.
            case R.id.cancel:
            {
                onBackPressed();
                finishWithResult(true);
                setStateResult(Activity.RESULT_CANCELED, null);
                break;
            }
            case R.id.help:
                ((AbstractGalleryActivity)mActivity).showContextualHelp();
                return true;
        }
        return super.onItemSelected(item);
    }

    @Override
    protected void onStateResult(int requestCode, int resultCode, Intent data) {
        super.onStateResult(requestCode, resultCode, data);
    }

    /**
     * The intent always carries the index hint. The result is RESULT_OK only when cancel is true
     * and mState is 3 (for example a cancel after a save error); every other case gives
     * RESULT_CANCELED.
     */
    private void finishWithResult(boolean cancel) {
        Intent result = new Intent();
        result.putExtra("return-index-hint", indexHint);

        if (cancel && mState == 3) {
            setStateResult(Activity.RESULT_OK, result);
        } else {
            setStateResult(Activity.RESULT_CANCELED, result);
        }
    }

    /**
     * Sets a canceled result, steps the state flow back if the activity is in one, and then runs
     * the base back handling.
     */
    @Override
    public synchronized void onBackPressed() {
        finishWithResult(false);
        if (((AbstractGalleryActivity)mActivity).isInStateFlow()) {
            ((AbstractGalleryActivity)mActivity).getStateFlow().goBack();
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 素材がない場合は生成されていないので終了し、前画面に戻る
        if (materialFusions == null || materialFusions.getMaterialCount() == 0) {
            finishWithResult(false);
            onBackPressed();
            return;
        }

        // contentPaneの作成
        if (materialView != null  && !materialView.hasParent()) {
            materialView.prepareTextures();
            setContentPane(materialView);
        }
        // State 1 starts a new save and shows the dialog, passing the item's title and description
        // if it has them and null otherwise. STATE_SAVING resumes saving, and the future is kept
        // so onPause can cancel it.
        if (mState == 1) {
            saveFusions = new SaveFusions((AbstractGalleryActivity) mActivity, mMainHandler, materialFusions, fusionImage, mData, saveBackground);
            MediaItem.HasTitleDesc detail = mediaItem instanceof MediaItem.HasTitleDesc ?
                    (MediaItem.HasTitleDesc)mediaItem : null;
            saveFusions.showSaveDialog(detail);
        } else if (mState == STATE_SAVING && saveFusions != null) {
            saveFuture = saveFusions.onSaving();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When ads are enabled, the ad view is shown again as the page leaves.
        if (Constant.SHOW_ADS) {
            View adView = mActivity.findViewById(R.id.ad_view);
            if (adView != null) adView.setVisibility(View.VISIBLE);
        }

        // An unfinished save is cancelled and waited on before SaveFusions is paused, so no save
        // work is still running when the pause happens.
        if (saveFuture != null && !saveFuture.isDone()) {
            saveFuture.cancel();
            saveFuture.waitDone();
        }

        if (saveFusions != null) saveFusions.pause();

        // The pause also runs with the render thread locked, and the unlock in finally runs even
        // if the pause throws.
        GLRoot root = mActivity.getGLRoot();
        root.lockRenderThread();
        try {
            if (saveFusions != null) saveFusions.pause();
        } finally {
            root.unlockRenderThread();
        }

        mActivity.dismissProgressDialogIfShown();
    }

    @Override
    protected void onDestroy() {
        try {
            if (fusionImage != null) fusionImage.onDestroy();
            if (saveFusions != null) saveFusions.destroy();
            // Textures are freed only when mState is STATE_SAVING.
            if (materialView != null && mState == STATE_SAVING) materialView.freeTextures(true);

            if (null != orientationManager && orientationListener != null)
                orientationManager.removeListener(orientationListener);
            mActivity.getGLRoot().setOrientationSource(null);
            // Removes queued messages, so no save result reaches this page after it is destroyed.
            mMainHandler.removeCallbacksAndMessages(null);
            mActivity.dismissProgressDialogIfShown();
            super.onDestroy();
        } catch (Exception e) {
        }
    }

    /**
     * Presents one MaterialView as a set of materials: the count is 1, getMaterials returns the
     * adapter itself, getMaterial ignores its index, and the base image is never shown. Size,
     * rect, media item and material info all come from the wrapped view.
     */
    final class SingleMaterialFusion implements SaveFusions.MaterialFusionInterface {
        SingleMaterialFusion(MaterialView view) {
            material = view;
        }

        MaterialView material;


        @Override
        public int getMaterialCount() {
            return 1;
        }

        @Override
        public SaveFusions.MaterialFusionInterface getMaterials() {
            return this;
        }

        @Override
        public int getImageWidth() {
            return material.getImageWidth();
        }

        @Override
        public int getImageHeight() {
            return material.getImageHeight();
        }

        @Override
        public int getWidth() {
            return material.getWidth();
        }

        @Override
        public int getHeight() {
            return material.getHeight();
        }

        @Override
        public boolean isBaseImageVisible() {
            return false;
        }


        @Override
        public MaterialView getMaterial(int index) {
            return material;
        }

        @Override
        public RectF getUnionRect() {
            return material.getRect();
        }

        /**
         * Ignores both the canvas and the indicator flag and returns the view's own bitmap.
         */
        @Override
        public Bitmap draw(Canvas canvas, boolean showIndicator) {
            return material.getBitmapToDraw();
        }

        @Override
        public ArrayList<FusionInfo.MaterialInfo> getFusionInformation() {
            // Returns a new MyArrayList built from the view's material info.
            return new MyArrayList<>(material.getMaterialInfo());
        }

        @Override
        public MediaItem getMediaItem() {
            return material.getMediaItem();
        }


    }

}
