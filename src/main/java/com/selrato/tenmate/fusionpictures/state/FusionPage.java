/*
 * Runs the picture-fusion editing screen. It resolves a base image and any saved materials from
 * its launch bundle or from picker results, loads them in the background through a FusionImage
 * loader, and places them into a FusionView that serves as the content pane. Loader results come
 * back as handler messages for the background, the base bitmap, and intermediate and final
 * materials. The same handler also drives pickers, save completion, error display and finishing.
 * An integer state gates three things: loading in onResume, the flow-help hint in setStateLoaded,
 * and whether back exits at once or asks for confirmation. onCreate builds the handler and
 * material list, and onCreateDrawerNavigation creates the FusionView and drawer checkbox; onResume
 * uses all of these.
 */
package com.selrato.tenmate.fusionpictures.state;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selrato.common.data.MediaObject;
import com.selrato.common.data.MyArrayList;
import com.selrato.common.data.Path;
import com.selrato.common.data.Tuple;
import com.selrato.common.task.Future;
import com.selrato.common.ui.OrientationManager;
import com.selrato.common.util.DialogUtil;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.common.util.Widget;
import com.selrato.common.widget.OkCancelDialog;
import com.selrato.common.widget.swipeablelistview.SwipeableListView;
import com.selrato.glview.app.AbstractGLActivity;
import com.selrato.glview.gl.GLRoot;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.media.MediaItem;
import com.selrato.glview.texture.BitmapScreenNail;
import com.selrato.glview.texture.ScreenNail;
import com.selrato.glview.ui.SynchronizedHandler;
import com.selrato.tenmate.GarageActivity;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.app.Constant;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.data.DataManager;
import com.selrato.tenmate.data.LocalImage;
import com.selrato.tenmate.data.LocalMediaItem;
import com.selrato.tenmate.fusionpictures.controller.SaveFusions;
import com.selrato.tenmate.fusionpictures.data.FusionInfo;
import com.selrato.tenmate.fusionpictures.data.FusionInformation;
import com.selrato.tenmate.fusionpictures.data.LocalMaterial;
import com.selrato.tenmate.fusionpictures.data.LocalMaterialAlbum;
import com.selrato.tenmate.fusionpictures.data.RemoteMaterial;
import com.selrato.tenmate.fusionpictures.data.io.FusionImage;
import com.selrato.tenmate.fusionpictures.ui.ActionBarManager;
import com.selrato.tenmate.fusionpictures.ui.FusionView;
import com.selrato.tenmate.fusionpictures.ui.MaterialList;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;
import com.selrato.tenmate.state.GalleryActivityState;
import com.selrato.tenmate.state.PhotoPageBottomControls;
import com.selrato.tenmate.ui.BitmapTileProvider;
import com.selrato.tenmate.ui.TileImageViewAdapter;
import com.selrato.tenmate.ui.view.TileImageView;
import com.selrato.tenmate.util.GalleryUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * FusionView receives this page as a constructor argument, so the overridden background callbacks
 * further down (set base item, save bitmap or material as background, update the base checkbox)
 * can be reached from the view as well as from this class.
 */
public class FusionPage extends GalleryActivityState implements HasBackground {
    /**
     * Keys read from the launch bundle mData. KEY_MEDIA_ITEM_URL is also written back into mData
     * when a new base is picked, and onSaveState stores the page state under KEY_STATE.
     */
    public static final String KEY_ASPECT_X = "aspectX";
    public static final String KEY_ASPECT_Y = "aspectY";
    public static final String KEY_RETURN_DATA = "return-data";
    public static final String KEY_DATA = "data";
    public static final String KEY_OUTPUT_FORMAT = "outputFormat";
    public static final String KEY_MEDIA_ITEM_PATH = "media-item-path";
    public static final String KEY_PARENT_ID = "parent-id";
    public static final String KEY_MEDIA_ITEM_URL = "media-item-url";
    public static final String KEY_EDIT_MODE_MATERIAL_PATH = "edit-mode-material-path";
    public static final String KEY_EDIT_CONTENT = "edit-content";
    public static final String KEY_SET_AS_WALLPAPER = "set-as-wallpaper";
    public static final String KEY_MEDIA_ITEM_FILE_PATH = "media-item-file-path";
    public static final String KEY_SCALE = "scale";
    public static final String KEY_SCALE_UP_IF_NEEDED = "scaleUpIfNeeded";
    public static final String KEY_EDIT_MODE_MATERIAL_URI = "edit-mode-material-uri";
    public static final String KEY_STATE = "state";
    public static final String KEY_EASY_MODE = "easy-mode-enabled";
    public static final String KEY_CREATE_NEW = "create-new-fusion";

    /**
     * Handler message ids and result request codes are separate numberings. A request code arrives
     * in onStateResult and a message id in handleMessage, so equal values such as
     * MSG_MATERIAL_LIST and REQUEST_GET_MATERIAL (both 8) never meet in the same switch.
     */
    public static final int REQUEST_EDIT_PAGE = 16;
    public static final int MSG_BACKGROUND_BITMAP = 1;
    public static final int MSG_BITMAP = 2;
    private static final int MSG_FINISH = 7;
    private static final int MSG_MATERIAL_LIST = 8;
    /**
     * Message for the last material of a batch. MSG_MATERIAL + 1 (10) is posted for every earlier
     * material and only adds that material, while this one also rebuilds the drawer adapter and
     * refreshes the bottom controls.
     */
    private static final int MSG_MATERIAL = 9;
    private static final int MSG_REFRESH_BOTTOM_CONTROLS = 16;
    public static final int REQUEST_GET_MATERIAL = 8;
    public static final int MSG_SAVE_COMPLETE = 3;
    public static final int MSG_SHOW_SAVE_ERROR_ON_GOOGLEDRIVE = 4;
    public static final int STATE_SAVING = 4;
    public static final int MSG_SHOW_SAVE_ERROR = 5;
    public static final int MSG_CANCEL_DIALOG = 6;
    public static final int MSG_SET_STATE = 128;
    private static final int MSG_DISMISS_PROGRESS = 17;
    private static final int MSG_DISCARD_ACTION_MODES = 18;
    private static final int MSG_FINISH_ACTION_MODES = 19;
    private static final String TAG = "FusionPage";
    public static final int MATERIAL_LIMIT = 10;
    private static final int MSG_ADD_MATERIAL_LOCAL = 33;
    private static final int MSG_ADD_MATERIAL_CAMERA = 34;
    private static final int MSG_ADD_MATERIAL_SIDEBAR = 32;
    public static final String DRAWER_FOOTER_TAG = "drawer_footer_tag";
    private static final int REQUEST_PICK_PHOTO = 4;

    /**
     * Values of the state field. STATE_SAVING (4) sits with the public constants above.
     * STATE_NORMAL is the starting value and the only one in which onResume loads data, so any
     * later state keeps a resumed page from reloading.
     */
    private static final int STATE_FINISHED = 0;
    private static final int STATE_NORMAL = 1;
    private static final int STATE_LOADED = 3;
    private static final int STATE_SAVED = 5;
    private static final int STATE_DISCARDED = 6;
    private static final int STATE_CANCELED = 7;

    /**
     * Base (background) item. It is set from the launch bundle, a change-base picker result or
     * setBaseMediaItem, and its rotation is read when a loaded model is applied.
     */
    private MediaItem mediaItem;
    private Handler handler;
    private BitmapTileProvider mTileProvider;
    private Bitmap initialBitmap;
    /**
     * Material opened for editing on its own, resolved in onResume from KEY_EDIT_MODE_MATERIAL_URI
     * or KEY_EDIT_MODE_MATERIAL_PATH. It is the fusion-info source when the base is not a
     * LocalMaterial and the fallback title source when saving.
     */
    private MediaItem materialItem;
    /**
     * Taken from the "index-hint" extra and handed back as "return-index-hint" by
     * returnIndexHintResult.
     */
    private int indexHint;

    private int state = STATE_NORMAL;
    private ActionBarManager actionBarManager;
    private FusionImage fusionImage;
    private CheckBox baseCheckbox;
    private MaterialList materialList;
    /**
     * Loader futures kept so onPause can cancel any that is still running and wait for it to stop
     * before the view pauses.
     */
    private Future backgroundTask;
    private Future materialTask;
    private Future pendingTask;
    private SaveFusions saveFusions;
    private String bootAction;
    private PhotoPageBottomControls bottomControls;
    FusionView fusionView;
    private boolean easyMode = false;
    private boolean createNewFusion = false;
    private OrientationManager orientationManager;
    /**
     * When orientation compensation changes, the GL content pane is asked to lay out again so the
     * fusion view follows the new compensation. The listener is registered in onCreate and removed
     * in onDestroy.
     */
    OrientationManager.Listener orientationListener = new OrientationManager.Listener() {
        @Override
        public void onOrientationCompensationChanged() {
            mActivity.getGLRoot().requestLayoutContentPane();
        }
    };

    /**
     * Decides which bottom controls appear and what a tap on each does. Refresh requests go
     * through the handler as MSG_REFRESH_BOTTOM_CONTROLS rather than being carried out on the
     * spot.
     */
    private PhotoPageBottomControls.Delegate bottomControlsDelegate = new PhotoPageBottomControls.Delegate() {

        @Override
        public boolean canDisplayBottomControls() {
            // Controls are hidden while the FusionView is in an action mode and whenever the page
            // is not resumed or is paused.
            return !fusionView.isInActionMode() && isResumed() && !isPaused();
        }

        @Override
        public boolean canDisplayBottomControl(int control) {
            // Easy mode offers copy and delete, and normal mode offers edit and crop. Each of
            // these four needs at least one material, a selected one, and no camera mode. Any
            // unlisted id yields false.
            boolean ret = false;
            switch (control) {
                case R.id.fusion_bottom_control_copy:
                case R.id.fusion_bottom_control_delete:
                    // Worked example: easy mode, camera off, two materials with one selected. Copy
                    // and delete are true, while edit and crop are false because they need easy
                    // mode off. Draw shows whenever camera mode is off, and add always shows.
                    ret = easyMode && !fusionView.isInCameraMode() && fusionView.getMaterialCount() > 0
                            && fusionView.selectedMaterial();
                    break;
                case R.id.fusion_bottom_control_edit:
                case R.id.fusion_bottom_control_crop:
                    ret = !easyMode && !fusionView.isInCameraMode() && fusionView.getMaterialCount() > 0
                            && fusionView.selectedMaterial();
                    break;
                case R.id.fusion_bottom_control_draw:
                    ret = !fusionView.isInCameraMode();
                    break;
                case R.id.fusion_bottom_control_add:
                    ret = true;
                    break;

            }
            return ret;
        }

        @Override
        public boolean onBottomControlClicked(int control) {
            // Returns the FusionView's result for copy, crop, edit and draw. Delete and add return
            // false, even when the delete is later confirmed.
            boolean ret = false;
            switch (control) {
                case R.id.fusion_bottom_control_copy:
                    ret = fusionView.copyMaterial();
                    break;
                case R.id.fusion_bottom_control_delete:
                    // Delete asks for confirmation first and removes the selected material only on
                    // OK. With nothing selected, an alert crouton appears instead.
                    if (fusionView.getMaterialCount() > 0 && fusionView.selectedMaterial()) {
                        new OkCancelDialog(mActivity, 0, R.string.delete_confirm)
                                .setOnClickListener(new OkCancelDialog.OkCancelClickListener() {

                                    @Override
                                    public boolean onOkClicked(DialogInterface dialog) {
                                        fusionView.removeSelectedMaterial();
                                        return true;
                                    }

                                    @Override
                                    public boolean onCancelClicked(DialogInterface dialog) {
                                        return true;
                                    }

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                })
                                .setTitle(R.string.delete)
                                .show();
                    } else {
                        ((AbstractGalleryActivity) mActivity).showCrouton(Style.ALERT, R.string.fail_no_select);
                    }
                    break;
                case R.id.fusion_bottom_control_crop:
                    // The progress dialog is shown before the possibly slow crop toggle. Its
                    // dismissal is posted to the handler instead of being done inline, so it runs
                    // on a later pass of the handler's queue after toggleCropMode has returned.
                    mActivity.showProgressDialog(R.string.loading, 0, false, true);
                    ret = fusionView.toggleCropMode();
                    sendDismissProgressMessage();
                    break;
                case R.id.fusion_bottom_control_edit:
                    ret = fusionView.toggleEditMode();
                    break;
                case R.id.fusion_bottom_control_draw:
                    ret = fusionView.toggleDrawMode();
                    break;
                case R.id.fusion_bottom_control_add:
                    // Adding a material opens a source chooser; the picked material arrives later
                    // through onStateResult.
                    startAddMaterialActivity();
                    break;
            }
            return ret;
        }

        @Override
        public void refreshBottomControlsWhenReady() {
            // Does nothing until bottomControls exists, which needs the gallery_root layout found
            // in onCreate.
            if (bottomControls != null) {
                handler.sendEmptyMessage(MSG_REFRESH_BOTTOM_CONTROLS);
            }
        }
    };

    /**
     * Posts the dismissal, so the progress dialog closes when the handler processes the message
     * rather than right away.
     */
    public void sendDismissProgressMessage() {
        handler.sendEmptyMessage(MSG_DISMISS_PROGRESS);

    }

    protected int getBottomControlLayoutResId(boolean labeled) {
        return labeled ? R.layout.fusionpage_labeled_bottom_controls : R.layout.fusionpage_bottom_controls;
    }

    private boolean pendingRefresh = false;

    public void setEasyMode(boolean easyMode) {
        this.easyMode = easyMode;
    }

    static {
        try {
            System.loadLibrary("jni_image_processor");
        } catch (Exception e) {
            LogUtil.e(TAG, "static loadLibrary:", e);
        }
    }

    @Override
    public void onCreate(Bundle data, Bundle restoreState) {
        super.onCreate(data, restoreState);

        mActivity.setEnableDrawer(true);

        RelativeLayout galleryRoot = (RelativeLayout) mActivity.findViewById(R.id.gallery_root);
        if (galleryRoot != null) {
            // The label layout choice comes from the activity. bottomControls stays null when the
            // layout has no gallery_root.
            bottomControls = new PhotoPageBottomControls(bottomControlsDelegate, mActivity, galleryRoot,
                    getBottomControlLayoutResId(((GarageActivity) mActivity).shouldShowBottomControlLabel()));
        }

        if (data != null) {
            indexHint = data.getInt("index-hint", 0);
            bootAction = data.getString("boot-action");
        }

        // The GL root takes its orientation from the same manager whose listener is registered
        // here. onDestroy clears both.
        orientationManager = mActivity.getOrientationManager();
        orientationManager.addListener(orientationListener);
        mActivity.getGLRoot().setOrientationSource(orientationManager);

        materialList = new MaterialList((AbstractGalleryActivity) mActivity);
        materialList.setSelectedItemsListener(new MaterialList.OnSelectedItemsListener() {

            @Override
            public void onSelectedItems(MyArrayList<MediaItem> items) {
                // Picked materials are loaded one by one. Each item except the last is loaded with
                // MSG_MATERIAL + 1, and waitDone blocks until it finishes, so the messages are
                // posted in list order. For three items this gives two intermediate messages and
                // then one MSG_MATERIAL. An empty list starts no task.
                Iterator<MediaItem> iterator = items.iterator();

                while (iterator.hasNext()) {
                    MediaItem mediaItem = iterator.next();
                    if (iterator.hasNext()) {
                        // more items follow, wait for this one
                        materialTask = fusionImage.getImageLoader().loadMaterialBitmap(mediaItem, MSG_MATERIAL + 1, null, 4);
                        materialTask.waitDone();
                    } else {
                        // last item
                        materialTask = fusionImage.getImageLoader().loadMaterialBitmap(mediaItem, MSG_MATERIAL, null, 4);
                    }
                }
            }
        });
        // Every loader result and UI step posted by this page and its helpers passes through this
        // handler, which is tied to the GL root. Objects in message.obj are cast according to the
        // message id.
        handler = new SynchronizedHandler(mActivity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    // Result of runBackgroundLoadTask. loadMaterial is false, so only the
                    // background is replaced, the materials already placed stay, and nothing is
                    // reread from fusion info.
                    case MSG_BACKGROUND_BITMAP:
                        onLoadImageTaskDone(message.obj, false);
                        mActivity.sendEvent("edit", "add_background", "from_gallery", 1l);
                        updateBaseCheckbox();
                        break;
                    // Result of the first base load in onResume. loadMaterial is true, so the
                    // materials recorded in the base's fusion info are loaded after the base is
                    // set.
                    case MSG_BITMAP:
                        onLoadImageTaskDone(message.obj, true);
                        updateBaseCheckbox();
                        break;
                    case MSG_MATERIAL_LIST:
                        // Here obj is a Tuple whose first element is a material Path.
                        // applyLoadedImage skips setting the base model and opens the material
                        // sidebar for that path.
                        applyLoadedImage(message.obj, true, true);
                        break;
                    case MSG_MATERIAL + 1:
                        onMaterialAvailable(message.obj);
                        break;
                    // Final material of a batch. The drawer list gets a fresh adapter so its rows
                    // follow the material order, and a failure here is logged instead of stopping
                    // the bottom-control refresh below.
                    case MSG_MATERIAL:
                        try {
                            onMaterialAvailable(message.obj);
                            // refresh list keep order
                            ListAdapter adapter = fusionView.getMaterialAdapter();
                            if (mNavigationList != null) {
                                mNavigationList.setAdapter(adapter);
                            }
                            updateBaseCheckbox();

                        } catch (Exception e) {
                            LogUtil.e(TAG, "MSG_MATERIAL", e);
                        }
                        bottomControlsDelegate.refreshBottomControlsWhenReady();
                        break;
                    case MSG_REFRESH_BOTTOM_CONTROLS:
                        if (bottomControls != null) {
                            bottomControls.refresh();
                        }
                        break;
                    case MSG_DISMISS_PROGRESS:
                        mActivity.dismissProgressDialogIfShown();
                        break;
                    case MSG_ADD_MATERIAL_SIDEBAR: {
                        // Opens the material album for a result under REQUEST_GET_MATERIAL,
                        // starting at the default material path. The chosen path comes back in the
                        // KEY_EDIT_MODE_MATERIAL_PATH extra.
                        DataManager manager = getDataManager();
                        Bundle data = new Bundle();
                        data.putString("media-path",
                                        LocalMaterialAlbum.getDefaultMediaPath(mActivity));
                        data.putBoolean("get-content", true);
                        data.putString("parent-media-path", manager.getTopSetPath(DataManager.INCLUDE_LOCAL_ONLY | DataManager.INCLUDE_MATERIAL));
                        mActivity.sendEvent("edit", "add_material", "from_material", 1l);
                        mActivity.getStateManager().startStateForResult(MaterialAlbumPage.class, REQUEST_GET_MATERIAL, data);
                        bottomControls.refresh(mActivity);
                        mActivity.dismissProgressDialogIfShown();

                    }
                    break;
                    case MSG_ADD_MATERIAL_LOCAL: {
                        // The system picker for any image type returns under REQUEST_PICK_PHOTO,
                        // and onStateResult then loads the chosen image as a material.
                        mActivity.dismissProgressDialogIfShown();
                        mActivity.sendEvent("edit", "add_material", "from_gallery", 1l);
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        mActivity.startActivityForResult(intent, REQUEST_PICK_PHOTO);
                    }
                    break;
                    case MSG_ADD_MATERIAL_CAMERA: {
                        mActivity.sendEvent("edit", "add_material", "from_camera", 1l);
                        mActivity.dismissProgressDialogIfShown();
                        GalleryUtils.startCameraActivity(mActivity.getAndroidContext());
                    }
                    break;
                    case MSG_SAVE_COMPLETE:
                        // State becomes SAVED before onBackPressed runs. That makes back exit
                        // without the discard prompt and stops returnIndexHintResult from
                        // replacing the RESULT_OK intent set here.
                        state = STATE_SAVED;
                        setStateResult(Activity.RESULT_OK, (Intent) message.obj);
                        mActivity.dismissProgressDialogIfShown();
                        // move out and finish
                        onBackPressed();
                        break;

                    case MSG_SHOW_SAVE_ERROR_ON_GOOGLEDRIVE:
                    case MSG_SHOW_SAVE_ERROR:
                        // Both save errors set a canceled result and pick the crouton text by
                        // message id. setStateLoaded then moves state from DISCARDED on to LOADED,
                        // and because state is no longer NORMAL, no flow help appears.
                        setStateResult(Activity.RESULT_CANCELED, (Intent) message.obj);
                        mActivity.dismissProgressDialogIfShown();
                        ((AbstractGalleryActivity) mActivity)
                                .showCrouton(Style.ALERT,
                                        message.what == MSG_SHOW_SAVE_ERROR ? R.string.save_error : R.string.save_error_to_net);
                        state = STATE_DISCARDED;
                        setStateLoaded();

                        break;
                    case MSG_CANCEL_DIALOG:
                        // Sent when the loading progress dialog set up in onResume is canceled.
                        // Back runs first, and state becomes CANCELED afterwards.
                        mActivity.dismissProgressDialogIfShown();
                        onBackPressed();
                        // the progress dialog was cancelled during loading
                        state = STATE_CANCELED;
                        break;
                    case MSG_FINISH:
                        // Calls the superclass back handling directly, skipping this class's
                        // action-mode and unsaved-change checks. This is how a confirmed discard
                        // or an unreadable base actually leaves the page.
                        FusionPage.super.onBackPressed();
                        System.gc();
                        state = STATE_FINISHED;
                        break;
                    case MSG_DISCARD_ACTION_MODES:
                        // true discards the edits in the current action mode, while
                        // MSG_FINISH_ACTION_MODES below passes false to end the mode without
                        // discarding.
                        fusionView.finishActionModes(true);
                        System.gc();
                        break;
                    case MSG_FINISH_ACTION_MODES:
                        fusionView.finishActionModes(false);
                        System.gc();
                        break;
                    case MSG_SET_STATE: {
                        // Lets any code holding this handler, such as SaveFusions which receives
                        // it, set the page state. A null payload leaves the state unchanged.
                        Integer newState = (Integer) message.obj;
                        if (newState != null) {
                            FusionPage.this.state = newState;
                        }
                    }
                    break;
                }
            }

        };
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // Only the state is stored, so a resumed page whose state is past STATE_NORMAL does not
        // load again in onResume.
        outState.putInt(KEY_STATE, state);

    }

    @Override
    public void updateBaseCheckbox() {
        try {
            if (baseCheckbox == null) {
                return;
            }
            if (fusionView.hasBaseImage()) {
                baseCheckbox.setVisibility(View.VISIBLE);
                baseCheckbox.setChecked(fusionView.isBaseImageVisible());
            } else {
                baseCheckbox.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "updateBaseCheckbox:", e);
        }
        mActivity.dismissProgressDialogIfShown();
    }

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        // Builds the action bar manager before inflating the fusion menu. Its callbacks unlock
        // orientation when the bars show and post a bottom-control refresh on both show and hide.
        mActionMenuResId = R.menu.fusion;

        actionBarManager = new ActionBarManager((AbstractGalleryActivity) mActivity, new ActionBarManager.Callback() {
            @Override
            public void onShowBars() {
                orientationManager.unlockOrientation();
                // refresh through the handler
                bottomControlsDelegate.refreshBottomControlsWhenReady();
            }

            @Override
            public void onHideBars() {
                // refresh through the handler
                bottomControlsDelegate.refreshBottomControlsWhenReady();
            }
        });

        getSupportMenuInflater().inflate(mActionMenuResId, menu);
        Constant.Features.setHelpVisibility(mActivity, menu);

        actionBarManager.setTitle("");
        return true;
    }

    /**
     * Tutorial type that was active when the drawer opened. It is restored on close, so the
     * drawer's own tutorial step does not replace it.
     */
    private int tutorialType = 0;

    @Override
    public boolean onCreateDrawerNavigation(DrawerLayout drawer) {
        try {
            // Locked closed, the drawer is not opened by swiping; the image_list menu item opens
            // it in code.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mActivity.setDrawerListener(new AbstractGLActivity.DrawerStateListener() {
                @Override
                public void onDrawerClosed(View view) {
                    ((GarageActivity)mActivity).setTutorialType(tutorialType);
                }

                @Override
                public void onDrawerOpened(View view) {
                    tutorialType = ((GarageActivity)mActivity).getTutorialType();
                    ((GarageActivity)mActivity).showTutorial(R.string.tutorial_step_navigation_drawer);
                }
            });
            drawer.setFocusableInTouchMode(false);
            mNavigationList = (SwipeableListView) drawer.findViewById(R.id.left_drawer);
            setDrawerTitle(R.string.image_list);
            ((SwipeableListView) mNavigationList).enableSwipe(false);
            mNavigationList.setOnCreateContextMenuListener(mActivity);

            // The footer checkbox is found by its tag first, so building the navigation again
            // reuses it instead of adding a second footer.
            baseCheckbox = (CheckBox) mNavigationList.findViewWithTag(DRAWER_FOOTER_TAG);
            if (baseCheckbox == null) {
                baseCheckbox = new CheckBox(mActivity);
                baseCheckbox.setTag(DRAWER_FOOTER_TAG);
                baseCheckbox.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                baseCheckbox.setText(R.string.show_background);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);
                baseCheckbox.setLayoutParams(params);

                mNavigationList.addFooterView(baseCheckbox, null, true);
            }

            // a click toggles the base image and marks the next check change as handled
            baseCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();
                    fusionView.setBaseImageVisibility(checked ? GLView.INVISIBLE : GLView.VISIBLE);
                    baseCheckboxClicked = true;
                    ((CheckBox) v).setChecked(!checked);
                }
            });
            // Any check change not caused by the click above is undone by setting the box back to
            // the base's actual visibility, so the box cannot drift from the view.
            baseCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    if (!baseCheckboxClicked) {
                        checkBox.setChecked(fusionView.isBaseImageVisible());
                    } else {
                        baseCheckboxClicked = false;
                    }
                }
            });
            mNavigationList.invalidate();

            // The FusionView shares the drawer list with this page, which later sets that list's
            // adapter to the view's material adapter.
            fusionView = new FusionView((AbstractGalleryActivity) mActivity, this, (SwipeableListView) mNavigationList, false);
            if (mData != null) {
                int aspectX = mData.getInt(KEY_ASPECT_X, 0);
                int aspectY = mData.getInt(KEY_ASPECT_Y, 0);
                // The aspect ratio is applied only when both extras are nonzero, which also avoids
                // dividing by zero. For aspectX 16 and aspectY 9 the ratio is 16 / 9 ≈ 1.78.
                if (aspectX != 0 && aspectY != 0) {
                    fusionView.setAspectRatio((float) aspectX / aspectY);
                }
            }
            fusionView.setActionBarManager(actionBarManager);
            fusionView.setBottomControl(bottomControls);
            bottomControls.refresh();
        } catch (Exception e) {
            LogUtil.e(TAG, "onCreateDrawerNavigation", e);
        }
        return true;
    }

    /**
     * Shows a two-entry chooser. Each choice is posted to the handler instead of being acted on
     * inside the dialog callback, and the negative button does nothing.
     */
    protected void startAddMaterialActivity() {

        final MyArrayList<String> items = new MyArrayList<String>(
                mActivity.getString(R.string.from_material)
                , mActivity.getString(R.string.from_gallery)
        );
        DialogUtil.showSelectDialog(mActivity, mActivity.getString(R.string.title_select_where_to_load_from)
                , items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into items: 0 is the material album (sidebar message)
                        // and 1 is the system gallery picker.
                        switch (which) {
                            case 0:
                                // material
                                handler.sendEmptyMessage(MSG_ADD_MATERIAL_SIDEBAR);
                                break;
                            case 1:
                                // gallery
                                handler.sendEmptyMessage(MSG_ADD_MATERIAL_LOCAL);
                                break;
                            case 2:
                                // camera
                                handler.sendEmptyMessage(MSG_ADD_MATERIAL_CAMERA);
                                break;
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

    }



    @Override
    protected boolean onItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.help:
                ((AbstractGalleryActivity)mActivity).showContextualHelp();
                return true;
            case R.id.image_list:
                mActivity.getDrawerLayout().openDrawer(GravityCompat.START, false);
                break;
            case R.id.cancel:
                // Back handling runs first. Then the index-hint result and a canceled result are
                // set in that order, the canceled one last.
                onBackPressed();
                returnIndexHintResult();
                setStateResult(Activity.RESULT_CANCELED, null);
                break;
            case R.id.save:
                // Camera mode is turned off before saving starts. The save dialog's title source
                // is the base item if it has a title and description, otherwise the edited
                // material.
                if (fusionView.isInCameraMode()) {
                    fusionView.setCameraMode(false);
                }


                saveFusions = new SaveFusions((AbstractGalleryActivity) mActivity, handler,
                        fusionView, fusionImage, mData);
                MediaItem.HasTitleDesc hasTitleDesc = null;
                if (mediaItem instanceof MediaItem.HasTitleDesc) {
                    hasTitleDesc = (MediaItem.HasTitleDesc) mediaItem;
                } else if (materialItem instanceof MediaItem.HasTitleDesc) {
                    hasTitleDesc = (MediaItem.HasTitleDesc) materialItem;
                }
                saveFusions.showSaveDialog(hasTitleDesc);
                break;
            case R.id.changeBase: {
                // Changing the base either opens the gallery picker (result under request code 2)
                // or switches the view into camera mode with a hint.
                final MyArrayList<String> items = new MyArrayList<String>(
                        mActivity.getString(R.string.from_gallery), mActivity.getString(R.string.by_camera)
                );
                DialogUtil.showSelectDialog(mActivity, mActivity.getString(R.string.load_background), items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                launchChangeBasePicker();
                                break;
                            case 1:
                                // camera
                                fusionView.setCameraMode(true);
                                ((AbstractGalleryActivity) mActivity).showCrouton(Style.INFO, R.string.camera_mode_info);
                                break;
                        }
                    }
                });
            }
            break;
            default:
                break;
        }
        return super.onItemSelected(item);
    }

    /**
     * Resolves a content URI to a media item and loads it as a material, whose result arrives as
     * MSG_MATERIAL. An unknown URI is only logged; an unreadable item shows an alert.
     */
    private void loadMaterialFromUri(Uri uri) {
        DataManager manager = getDataManager();

        Path path = manager.findPathByUri(uri, null);
        if (path == null) {
            LogUtil.e(TAG, "loadMaterialFromUri: path not found by uri:" + uri);
            return;
        }
        MediaItem item = null;
        try {
            item = (MediaItem) manager.getMediaObject(path);
        } catch (Exception e) {
            item = null;
            LogUtil.e(TAG, "Error: uri" + uri + ", path:" + path);
        }
        if (item == null) {
            ((AbstractGalleryActivity) mActivity).showCrouton(Style.ALERT, R.string.cant_read_material_image);
        } else {
            // FusionImage is created on first use with the current base, which may still be null,
            // so a material can load before any base.
            if (fusionImage == null) {
                this.fusionImage = new FusionImage((AbstractGalleryActivity) mActivity, mediaItem, handler, false);
            }
            // the result comes back as MSG_MATERIAL
            materialTask = fusionImage.getImageLoader().loadBitmapData(item, MSG_MATERIAL);
        }
    }

    @Override
    protected void onStateResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PICK_PHOTO:
                // open from local
                if (data != null) {
                    // Only an OK result with a data URI loads a material; a canceled pick leaves
                    // the page as it is.
                    if (resultCode == Activity.RESULT_OK && null != data.getData()) {
                        mActivity.showProgressDialog(R.string.processing, R.string.loading_image, true, false);
                        loadMaterialFromUri(data.getData());
                    }
                } else {
                    return;
                }
                break;
            case 2: {
                // change base; once loaded, a picker left without a choice keeps the base
                final boolean picked = data != null && data.getData() != null && resultCode == Activity.RESULT_OK;
                // Worked cases: a new fusion still in STATE_NORMAL whose picker is backed out of
                // finishes this page, since there is no base to edit. After loading
                // (STATE_LOADED), the same cancel keeps the current base.
                if (STATE_NORMAL == state && !picked) {
                    mActivity.getStateManager().finishState(this);
                    return;
                } else if (picked) {
                    Bundle bundle = new Bundle();
                    if (data != null && data.getData() != null) {
                        bundle.putString(KEY_MEDIA_ITEM_URL, data.getData().toString());
                        // The URL goes into a fresh bundle for resolveBaseMediaItem and into
                        // mData, so the launch bundle now points at the new base.
                        mData.putString(KEY_MEDIA_ITEM_URL, data.getData().toString());
                    }

                    // turn off camera mode
                    fusionView.setCameraMode(false);

                    MediaItem baseMediaItem = resolveBaseMediaItem(bundle);
                    runBackgroundLoadTask(baseMediaItem);
                }
            }
            break;
            case REQUEST_GET_MATERIAL:
                // material picked in the material album
                if (data != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        // The album returns a path string that is resolved into its fusion info to
                        // fill the material sidebar.
                        String path = data.getStringExtra(KEY_EDIT_MODE_MATERIAL_PATH);
                        loadMaterialSidebar(Path.fromString(path));
                    }
                } else {
                    return;
                }
                break;
            default:
                LogUtil.w(TAG, "onStateResult: case not found. extra:" + (data != null ? data.getExtras() : null));
                super.onStateResult(requestCode, resultCode, data);
                return;
        }
        super.onStateResult(requestCode, resultCode, data);
    }

    /**
     * Shows progress, makes baseMediaItem the base and loads it. The result arrives as
     * MSG_BACKGROUND_BITMAP, which replaces only the background.
     */
    public void runBackgroundLoadTask(MediaItem baseMediaItem) {
        mActivity.showProgressDialog(R.string.processing, R.string.loading_image, true, false);
        mediaItem = baseMediaItem;
        if (fusionImage == null) {
            // The first call creates the FusionImage with a flag that is true when a base exists;
            // later calls switch the existing one to the new item.
            fusionImage = new FusionImage((AbstractGalleryActivity) mActivity, mediaItem, handler, mediaItem != null);
        } else {
            fusionImage.setMediaItem(mediaItem, true);
        }
        backgroundTask = fusionImage.getImageLoader().loadBitmapData(mediaItem,
                MSG_BACKGROUND_BITMAP);
    }

    @Override
    public boolean saveBitmapAndSetBackground(Bitmap bitmap) {
        // set a bitmap as new background
        boolean ret;
        if (fusionImage == null) {
            LogUtil.e(TAG, "saveMaterialAndSetBackground: fusionImage is null");
            ret = false;
        } else {
            try {
                mActivity.showProgressDialog(R.string.processing, R.string.loading_image, true, false);
                runBackgroundLoadTask(mActivity.getThreadPool()
                        .submit(fusionImage.getSaveBitmapJob(bitmap)).get());
                ret = true;
            } catch (Exception e) {
                LogUtil.e(TAG, "saveMaterialAndSetBackground", e);
                ret = false;
            }

        }
        return ret;
    }

    @Override
    public boolean saveMaterialAndSetBackground(MaterialView view) {
        // save a material as a new background
        boolean ret;
        if (fusionImage == null) {
            LogUtil.e(TAG, "saveMaterialAndSetBackground: fusionImage is null");
            ret = false;
        } else {
            try {
                mActivity.showProgressDialog(R.string.processing, R.string.loading_image, true, false);
                runBackgroundLoadTask(mActivity.getThreadPool()
                        .submit(fusionImage.getSaveMaterialJob(view)).get());
                ret = true;
            } catch (Exception e) {
                LogUtil.e(TAG, "saveMaterialAndSetBackground", e);
                ret = false;
            }

        }
        return ret;
    }

    /**
     * A saved or discarded page keeps its own result. Otherwise an OK result carrying the index
     * hint is set, so a caller gets the hint back even when the page is just left.
     */
    private void returnIndexHintResult() {
        if (state == STATE_SAVED || state == STATE_DISCARDED) {
            return;
        }
        Intent result = new Intent();
        result.putExtra("return-index-hint", indexHint);
        setStateResult(Activity.RESULT_OK, result);
    }

    @Override
    public synchronized void onBackPressed() {
        returnIndexHintResult();
        if (materialList.isShowingMaterialListPanel()) {
            materialList.releaseList();
            materialList.hide();
        } else if (fusionView.isInActionMode()) {
            if (fusionView.isEditingInActionMode()) {
                DialogUtil.showConfirmDialog(mActivity, R.string.confirm, R.string.confirm_discard_edited,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    handler.sendEmptyMessage(MSG_DISCARD_ACTION_MODES);
                                }
                            }
                        });
            } else {
                handler.sendEmptyMessage(MSG_FINISH_ACTION_MODES);
            }
        } else if (state == STATE_SAVED || state == STATE_CANCELED
                || state == STATE_FINISHED || !fusionView.isModified()) {
            System.gc();
            super.onBackPressed();
        } else {

            // Unsaved changes need confirmation. The positive button posts MSG_FINISH, which exits
            // through the superclass without repeating these checks.
            DialogUtil.showConfirmDialog(mActivity, R.string.confirm, R.string.confirm_discard,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                handler.sendEmptyMessage(MSG_FINISH);
                            }
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setContentPane(fusionView);
        // Each found source breaks out of this labeled block, skipping the fallback that waits for
        // a base image.
        loadData:
        if (state == STATE_NORMAL) {
            if (mData != null) {
                this.easyMode = mData.getBoolean(KEY_EASY_MODE, false);
                createNewFusion = mData.getBoolean(KEY_CREATE_NEW, false);

                mediaItem = resolveBaseMediaItem(mData);

                // Edit-content mode loads the URL as a material. The base resolved above stays as
                // mediaItem.
                if (mData.getBoolean(KEY_EDIT_CONTENT, false)) {
                    Uri uri = Uri.parse(mData.getString(KEY_MEDIA_ITEM_URL));
                    loadMaterialFromUri(uri);
                    break loadData;
                }
                // An inline bitmap under KEY_DATA becomes the base at once through a tile
                // provider, and the page counts as loaded with no further loading.
                initialBitmap = mData.getParcelable(KEY_DATA);
                if (initialBitmap != null) {
                    mTileProvider = new BitmapTileProvider(initialBitmap, 320);
                    fusionView.setDataModel(mTileProvider, 0, true);
                    setStateLoaded();
                    break loadData;
                }
                // edit via uri?
                Path path = null;
                // A material URI takes precedence over the material path string.
                Uri fileUri = mData.getParcelable(KEY_EDIT_MODE_MATERIAL_URI);
                if (fileUri != null) {
                    path = getDataManager().findPathByUri(fileUri, null);
                } else {
                    path = Path.fromString(mData.getString(KEY_EDIT_MODE_MATERIAL_PATH));
                }

                if (path == null) {
                    LogUtil.w(TAG, "material path not found." + mData + ", mediaItem:" + mediaItem);
                } else {
                    materialItem = (MediaItem) getDataManager().getMediaObject(path);

                    // The base item must not be a material itself.
                    MyDebugUtils.assertTrue(!(mediaItem instanceof LocalMaterial));

                    // With no base item, the material is opened on its own. A background is loaded
                    // only for a LocalMaterial whose backgroundPath is non-empty, and its
                    // materials come from its fusion info. A material that no longer exists
                    // waits for an image like a path not found.
                    if (mediaItem == null && materialItem != null) {
                        mActivity.showProgressDialog(0, R.string.loading_image, true, true);
                        mActivity.setProgressDialogParameters(false, handler.obtainMessage(MSG_CANCEL_DIALOG));
                        MyDebugUtils.checkNotNull(materialItem);
                        // A background is loaded only for a LocalMaterial whose backgroundPath is
                        // non-empty. The materials then come from the fusion info of materialItem.
                        boolean hasBg = materialItem != null
                                && materialItem instanceof LocalMaterial &&
                                ((LocalMaterial) materialItem).backgroundPath.length() > 0;
                        // set media item and load info via fusion info.
                        fusionImage = new FusionImage((AbstractGalleryActivity) mActivity, materialItem, handler, hasBg);
                        loadMaterialsFromFusionInfo();
                        break loadData;
                    }
                }
            }
            // or wait for an image
            mActivity.showProgressDialog(0, R.string.loading_image, true, true);
            mActivity.setProgressDialogParameters(false, handler.obtainMessage(MSG_CANCEL_DIALOG));

            // Without a base, a new fusion opens the change-base picker. Outside a tutorial the
            // page shows an alert and finishes, and in a tutorial it keeps waiting. With a base,
            // the base loads and answers with MSG_BITMAP.
            if (mediaItem == null) {
                if (createNewFusion) {
                    startSetBaseActivity();
                } else if (!((AbstractGalleryActivity) mActivity).isInTutorial()) {
                    // not create and not in tutorial
                    ((AbstractGalleryActivity) mActivity).showCrouton(Style.ALERT, R.string.cant_read_media);
                    handler.sendEmptyMessage(MSG_FINISH);
                }

            } else {
                fusionImage = new FusionImage((AbstractGalleryActivity) mActivity, mediaItem, handler);
                backgroundTask = fusionImage.getImageLoader().loadBitmapData(mediaItem, MSG_BITMAP);
            }
        }
        // A page resumed while saving tells the saver to carry on showing its progress.
        if (state == STATE_SAVING && saveFusions != null) {
            saveFusions.onSaving();
        }
        bottomControls.refresh();

        GLRoot root = mActivity.getGLRoot();
        // The render thread is locked while the view resumes, so the GL thread does not draw it in
        // between.
        root.lockRenderThread();
        try {
            fusionView.resume();
        } finally {
            root.unlockRenderThread();
        }
    }

    @Override
    protected void onPause() {
        // Pausing refreshes the controls and shows the ad view when ads are enabled. It then stops
        // all loaders, pauses the saver and the view, and dismisses any progress dialog before the
        // superclass pause.
        bottomControls.refresh();

        if (Constant.SHOW_ADS) {
            View adView = mActivity.findViewById(R.id.ad_view);
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
            }
        }

        // cancel running load tasks
        if (backgroundTask != null && !backgroundTask.isDone()) {
            // Each unfinished loader is cancelled and then waited on, so none is still running
            // when the view is paused below.
            backgroundTask.cancel();
            backgroundTask.waitDone();
        }
        if (materialTask != null && !materialTask.isDone()) {
            materialTask.cancel();
            materialTask.waitDone();
        }
        if (pendingTask != null && !pendingTask.isDone()) {
            pendingTask.cancel();
            pendingTask.waitDone();
        }
        if (saveFusions != null) {
            saveFusions.pause();
        }

        GLRoot root = mActivity.getGLRoot();
        root.lockRenderThread();
        try {
            // Paused under the render-thread lock, like the resume in onResume.
            fusionView.pause();
        } finally {
            root.unlockRenderThread();
        }
        mActivity.dismissProgressDialogIfShown();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // errors during teardown are ignored
        try {
            if(fusionImage != null){
                fusionImage.onDestroy();
            }
            if (fusionView != null) {
                fusionView.destroy();
                fusionView.removeAllMaterials();
            }
            if (saveFusions != null) {
                saveFusions.destroy();
            }
            if (orientationManager != null && orientationListener != null)
                orientationManager.removeListener(orientationListener);
            mActivity.getGLRoot().setOrientationSource(null);
            if (bottomControls != null)
                bottomControls.cleanup();
            // A null token removes every pending callback and message, so no queued load result
            // reaches the destroyed view.
            handler.removeCallbacksAndMessages(null);
            materialList.destroy();
            super.onDestroy();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Applies a base or background result. loadMaterial says whether the materials in the fusion
     * info should be loaded afterwards.
     */
    public void onLoadImageTaskDone(Object obj, boolean loadMaterial) {
        applyLoadedImage(obj, loadMaterial, false);
    }

    /**
     * For a base result, obj is a tile model: camera mode is turned off and the model is set with
     * the base item's rotation. For a material-list result, obj is a Tuple holding a path and no
     * model is set. Either way the page ends in STATE_LOADED.
     */
    private void applyLoadedImage(Object obj, boolean loadMaterial, boolean loadMaterialList) {
        // set data
        if (obj != null && !loadMaterialList) {
            TileImageView.Model model = (TileImageView.Model) obj;
            fusionView.setCameraMode(false);

            fusionView.setMediaItem(mediaItem);
            // A TileImageViewAdapter model uses the full image's rotation, and any other model
            // uses the item's rotation.
            if (model instanceof TileImageViewAdapter) {
                // the full image orientation should be used
                fusionView.setDataModel(model, mediaItem.getFullImageRotation(), loadMaterial);
            } else {
                fusionView.setDataModel(model, mediaItem.getRotation(), loadMaterial);
            }
        }
        // With materials requested, a list result opens the sidebar and a base result loads from
        // fusion info. Without them, easy mode on a page with no materials offers flow help that
        // leads to the add-material chooser.
        if (loadMaterial) {
            if (loadMaterialList) {
                // loadMaterial sidebar
                Tuple value = (Tuple) obj;
                loadMaterialSidebar((Path) value.first);
            } else {
                loadMaterialsFromFusionInfo();
            }
        } else if (easyMode && fusionView.getMaterialCount() == 0) {
            ((AbstractGalleryActivity) mActivity)
                    .showFlowHelp(R.string.flow_help_add_material, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startAddMaterialActivity();
                        }
                    });
        }
        setStateLoaded();
    }

    /**
     * Opens the system image picker under request code 2, handled in onStateResult, and shows a
     * hint about changing the background.
     */
    final void launchChangeBasePicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        mActivity.startActivityForResult(intent, 2);
        Toast.makeText(mActivity.getAndroidContext(), mActivity.getString(R.string.hint_change_bg), Toast.LENGTH_LONG).show();
    }

    @Override
    public void setBaseMediaItem(@Nonnull MediaItem item) {
        this.mediaItem = item;
        if (fusionImage != null) {
            fusionImage.setMediaItem(mediaItem, mediaItem != null);
        }
    }

    /**
     * Reads the fusion info stored with the item's file and adds each listed material to the
     * material list. A filename not known to the data manager is tried as a local image file, and
     * one that cannot be found is skipped.
     */
    private void loadMaterialSidebar(Path path) {
        LocalMediaItem item = (LocalMediaItem) getDataManager().getMediaObject(path);
        FusionInfo fusionInfo = FusionInformation.loadFusionInformation(mActivity, new File(item.filePath));
        ArrayList<FusionInfo.MaterialInfo> list = fusionInfo == null ? null : fusionInfo.getMaterialInfo();

        if (list != null && list.size() != 0) {
            for (FusionInfo.MaterialInfo materialInfo : list) {
                MediaObject mediaObject = getDataManager().getMediaObject(materialInfo.filename);
                if (mediaObject == null) {
                    mediaObject = LocalImage.getInstanceFromFilePath((GalleryApp) mActivity.getApplication(),
                            materialInfo.filename, true);
                }
                if (mediaObject != null) {
                    materialList.addItem((MediaItem) mediaObject);
                }
            }
            // The panel is toggled with an offset of a third of the view's width, negated. For a
            // 1080-pixel wide view this passes -360.
            materialList.toggleMaterialListPanel(-fusionView.getWidth() / 3);
        } else {
            // Without fusion info or materials the sidebar is not shown, and only the progress
            // dialog is closed.
            LogUtil.w(TAG, "loadMaterialSidebar: no fusion info found:" + path);

            mActivity.dismissProgressDialogIfShown();
        }
    }

    /**
     * Loads the materials recorded in the fusion info of the base, when it is a LocalMaterial, or
     * else of the edited material, when it is a local or remote material with a file path. Each
     * material is fitted to the current image size.
     */
    private void loadMaterialsFromFusionInfo() {
        FusionInfo fusionInfo = null;
        // read the fusion info of the base image or of the edited material
        if (mediaItem instanceof LocalMaterial) {
            fusionInfo = FusionInformation.loadFusionInformation(mActivity, new File(mediaItem.getFilePath()));
        } else if (materialItem != null && (materialItem instanceof LocalMaterial || materialItem instanceof RemoteMaterial) && materialItem.getFilePath() != null) {
            fusionInfo = FusionInformation.loadFusionInformation(mActivity, new File(materialItem.getFilePath()));
        }

        ArrayList<FusionInfo.MaterialInfo> list = fusionInfo == null ? null : fusionInfo.getMaterialInfo();
        // Without fusion info the version falls back to the fixed value 4, the same value the
        // material-list loader passes.
        int version = fusionInfo == null ? 4 : fusionInfo.getVersion();

        if (list != null && list.size() != 0) {
            // show the material from the fusion info.
            for (Iterator<FusionInfo.MaterialInfo> iterator = list.iterator(); iterator.hasNext(); ) {
                FusionInfo.MaterialInfo materialInfo = iterator.next();
                // Size fallback: the image size first, then the view size, then the display size,
                // each taken when the previous width is -1. For example, a view not yet laid out
                // and with no image uses the display size.
                int width = fusionView.getImageWidth();
                int height = fusionView.getImageHeight();
                if (width == -1) {
                    width = fusionView.getWidth();
                    height = fusionView.getHeight();
                }
                if (width == -1) {
                    Point point = Widget.getDisplaySize(mActivity);
                    width = point.x;
                    height = point.y;
                }
                // The stored material parameters are adjusted to the size found above before the
                // material is loaded.
                FusionInformation.fixParameter(materialInfo.parameter, fusionInfo, width, height);

                MediaObject mediaObject = getDataManager().getMediaObject(materialInfo.filename);
                if (mediaObject == null) {
                    mediaObject = LocalImage.getInstanceFromFilePath((GalleryApp) mActivity.getApplication(),
                            materialInfo.filename, true);
                }

                // As in the material-list loader, each material except the last is awaited and
                // posts MSG_MATERIAL + 1. The last posts MSG_MATERIAL, so the drawer adapter is
                // rebuilt once, after every material is added.
                if (iterator.hasNext()) {
                    // has more item
                    materialTask = fusionImage.getImageLoader().loadMaterialBitmap((MediaItem) mediaObject, MSG_MATERIAL + 1, materialInfo, version);
                    materialTask.waitDone();
                } else {
                    materialTask = fusionImage.getImageLoader().loadMaterialBitmap((MediaItem) mediaObject, MSG_MATERIAL, materialInfo, version);
                }
            }
        } else {
            LogUtil.w(TAG, "no fusion info found");

            mActivity.dismissProgressDialogIfShown();
        }
    }

    /**
     * obj is a Tuple of the material path, its tile model and its fusion MaterialInfo, which is
     * null for a newly picked material. A missing path or model shows an alert; otherwise the page
     * is marked loaded and the material is added to the view.
     */
    private void onMaterialAvailable(Object obj) {
        Tuple info = (Tuple) obj;
        Path path = (Path) info.first;
        TileImageView.Model model = (TileImageView.Model) info.second;
        if (path == null || model == null) {
            ((AbstractGalleryActivity) mActivity).showCrouton(Style.ALERT, R.string.fail_to_load_image);
        } else {
            setStateLoaded();

            int rotation = 0;
            // materials are drawn as non-opaque
            ScreenNail screenNail = model.getScreenNail();
            // Material textures are marked non-opaque so transparent areas show what lies beneath
            // them.
            if (screenNail != null && screenNail instanceof BitmapScreenNail) {
                ((BitmapScreenNail) screenNail).setOpaque(false);
                Bitmap bitmap = ((BitmapScreenNail) screenNail).getBitmapTexture().getBitmap();
                bitmap.hasAlpha();
            }


            MediaObject mediaObject = getDataManager().getMediaObject(path);
            // Only a LocalImage supplies a rotation; any other material is added unrotated.
            if (mediaObject instanceof LocalImage) {
                rotation = ((LocalImage) mediaObject).getRotation();
            }

            fusionView.addMaterial((MediaItem) mediaObject, model, (FusionInfo.MaterialInfo) info.third, rotation);
            bottomControls.refresh();

            // Show tutorial message in this page if required.
            ((AbstractGalleryActivity)mActivity).showTutorial(R.string.tutorial_step_position, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((AbstractGalleryActivity)mActivity).showTutorial(R.string.tutorial_step_cut_mode_pre);
                }
            });
        }
    }

    /**
     * Flow help appears only on the first load of an existing fusion in easy mode, since later
     * calls find state past STATE_NORMAL. Every call ends in STATE_LOADED.
     */
    private void setStateLoaded() {
        if (easyMode && !createNewFusion && state == STATE_NORMAL) {
            ((AbstractGalleryActivity) mActivity).showFlowHelp(R.string.flow_help_material_loaded,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }
        state = STATE_LOADED;
    }

    /**
     * Set by the checkbox click so the checked-change listener lets the click's own setChecked
     * through once and then clears the flag.
     */
    boolean baseCheckboxClicked = false;

    /**
     * Choosing a base for a new fusion uses the same image picker as changing the background.
     */
    protected void startSetBaseActivity() {
        launchChangeBasePicker();
    }

    /**
     * Finds the base item in order: a media path string, then a URL resolved with the activity
     * intent's MIME type, then a raw file path. Returns null when none applies.
     */
    private MediaItem resolveBaseMediaItem(Bundle bundle) {
        Path path = null;
        String str = bundle.getString(KEY_MEDIA_ITEM_PATH);
        if (!StringUtils.isEmpty(str)) {
            path = Path.fromString(str);
        }
        if (path == null) {
            str = bundle.getString(KEY_MEDIA_ITEM_URL);
            path = StringUtils.isEmpty(str) ? null : getDataManager().findPathByUri(
                    Uri.parse(str), mActivity.getIntent().getType());
            if (path == null) {
                // A file-path key that is present but empty gives null. A non-empty file path
                // becomes a local image created from the file.
                if (bundle.containsKey(KEY_MEDIA_ITEM_FILE_PATH)) {
                    if (StringUtils.isEmpty(bundle.getString(KEY_MEDIA_ITEM_FILE_PATH))) {
                        LogUtil.w(TAG, "get empty path for data: " + bundle);
                        // give up
                        return null;
                    } else {
                        // create a local image
                        return LocalImage.getInstanceFromFilePath((GalleryApp) mActivity.getApplication(),
                                bundle.getString(KEY_MEDIA_ITEM_FILE_PATH), false);
                    }
                } else {
                    return null;
                }
            }
        }
        // A path from either of the first two steps is resolved through the data manager and cast
        // to a media item.
        return (MediaItem) getDataManager().getMediaObject(path);
    }


}
