/*
 * Drives a gallery editing screen that loads a base image, lets the user pick one or more material
 * images from the system picker or a material album, and turns a loaded image into a MaterialView
 * handed to subclasses through attachMaterial. Loads run on FusionImage's image loader and report
 * back as messages to MessageHandler, whose MSG_MATERIAL path ends in onMaterialAvailable. The
 * shared field mState steers onResume and onBackPressed: from STATE_INIT the page prompts for a
 * material, while STATE_SAVED or STATE_CANCELED lets back leave without a discard confirmation.
 * Results go back to the caller through setResult, whose extras feed the state flow's goNext on
 * save.
 */
package com.selrato.tenmate.fusionpictures.state;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.selrato.common.data.MediaObject;
import com.selrato.common.data.MyArrayList;
import com.selrato.common.data.Path;
import com.selrato.common.data.Tuple;
import com.selrato.common.task.Future;
import com.selrato.common.ui.OrientationManager;
import com.selrato.common.util.DialogUtil;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.gl.GLRoot;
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
import com.selrato.tenmate.fusionpictures.data.FusionInfo;
import com.selrato.tenmate.fusionpictures.data.FusionInformation;
import com.selrato.tenmate.fusionpictures.data.LocalMaterialAlbum;
import com.selrato.tenmate.fusionpictures.data.io.FusionImage;
import com.selrato.tenmate.fusionpictures.ui.ActionBarManager;
import com.selrato.tenmate.fusionpictures.ui.MaterialList;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;
import com.selrato.tenmate.state.GalleryActivityState;
import com.selrato.tenmate.state.PhotoPageBottomControls;
import com.selrato.tenmate.ui.view.TileImageView;
import com.selrato.tenmate.util.GalleryUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply the bottom control layout, whether the material album may be offered, whether
 * more material can be loaded and how a MaterialView is attached; they may also override
 * getLayoutScale and saveBackgroundImage.
 */
public abstract class SimpleProcessBasePage extends GalleryActivityState {

    /***
     * STATE
     */
    protected static final int STATE_NONE = 0;
    /**
     * Page states kept in mState. STATE_NONE is set only after MSG_ON_BACK has left the page.
     * STATE_SAVED is only compared here and can arrive only through MSG_SET_STATE.
     */
    protected static final int STATE_INIT = 1;
    protected static final int STATE_LOADING = 2;
    protected static final int STATE_LOADED = 3;
    protected static final int STATE_SAVED = 4;
    protected static final int STATE_CANCELED = 5;
    /**
     * Starts at STATE_INIT so that onResume can prompt for a material. onCreate moves it to
     * STATE_LOADED when a material arrives in the bundle, and MSG_SET_STATE can overwrite it with
     * any integer.
     */
    protected int mState = STATE_INIT;


    /***
     * MESSAGE
     */
    public static final int MSG_CANCEL_DIALOG = 6;
    /**
     * Message codes dispatched by MessageHandler. MSG_BITMAP_FOR_MATERIAL_LIST is instead used as
     * the request code for the material album. MSG_CANCEL_DIALOG and MSG_SET_STATE are public and
     * can be sent from outside this class.
     */
    protected static final int MSG_ON_BACK = 7;
    protected static final int MSG_BITMAP_FOR_MATERIAL_LIST = 8;
    protected static final int MSG_MATERIAL = 9;
    protected static final int MSG_LOADING_MATERIAL = 10;
    protected static final int MSG_CALL_MATERIAL_ALBUM = 32;
    protected static final int MSG_CALL_GALLERY = 33;
    protected static final int MSG_CALL_CAMERA = 34;
    protected static final int MSG_DISMISS_DIALOG = 17;
    protected static final int MSG_REFRESH_BOTTOM_CONTROLS = 16;
    public static final int MSG_SET_STATE = 128;

    /**
     * Read from "index-hint" in onCreate and echoed back as "return-index-hint" in every result
     * intent.
     */
    protected int mCurrentIndex;

    protected Menu mMenu;
    protected MaterialList mMaterialListPanel;
    protected MediaItem mMediaItem;
    protected MaterialView mMaterial;
    protected PhotoPageBottomControls.Delegate mMainDelegate;
    protected PhotoPageBottomControls mMainBottomControls;
    protected Handler mMainHandler;
    protected ActionBarManager mActionBarManager;
    /**
     * Created lazily by whichever path first needs the image loader, and replaced by every
     * initializeData call that finds a base item. onDestroy releases it and clears the field.
     */
    protected FusionImage mFusionImage;
    /**
     * Base image load started by initializeData. onPause cancels it and waits for it if it is
     * still running, and does the same for mLoadMaterialTask.
     */
    protected Future mLoadTask;
    protected Future mLoadMaterialTask;
    /**
     * Extras of the last intent built by setResult. They are passed to the state flow's goNext
     * when the user saves.
     */
    protected Bundle mBundleResult;

    private OrientationManager mOrientationManager;
    /**
     * Requests a layout of the GL content pane whenever the orientation compensation changes. It
     * is registered in onCreate and removed in onDestroy.
     */
    OrientationManager.Listener mOrientationListener = new OrientationManager.Listener() {
        @Override
        public void onOrientationCompensationChanged() {
            mActivity.getGLRoot().requestLayoutContentPane();
        }
    };

    /**
     * Restores the index hint and any serialized material from the start bundle, builds the bottom
     * controls, hooks up orientation, and wires the material list so that selected items are
     * loaded in order.
     */
    @Override
    public void onCreate(final Bundle data, final Bundle restoreState) {
        super.onCreate(data, restoreState);
        // A material passed in "key-material" is attached at once and the page is marked
        // STATE_LOADED.
        if (data != null) {
            this.mCurrentIndex = data.getInt("index-hint", 0);
            this.mMaterial =  (MaterialView) data.getSerializable("key-material");
            if (null != this.mMaterial) {
                this.attachMaterial(this.mMaterial);
                this.mState = SimpleProcessBasePage.STATE_LOADED;
            }
        }

        // Bottom controls are built only when the activity has a gallery_root layout and the
        // subclass returns a non-zero layout id. Otherwise mMainBottomControls stays null and
        // every refresh of it is skipped.
        final RelativeLayout galleryRoot = (RelativeLayout) this.mActivity.findViewById(R.id.gallery_root);
        if (galleryRoot != null) {
            final int controlLayout = getBottomControlLayoutResId(((GarageActivity)mActivity).shouldShowBottomControlLabel());
            if (controlLayout != 0) {
                mMainBottomControls = new PhotoPageBottomControls(this.mMainDelegate, this.mActivity, galleryRoot, controlLayout);
            }
        }

        // The GL root takes its orientation from the same manager that the listener watches.
        mOrientationManager = mActivity.getOrientationManager();
        mOrientationManager.addListener(mOrientationListener);
        mActivity.getGLRoot().setOrientationSource(mOrientationManager);

        // Fires when the user picks entries from the material list panel, which
        // loadMaterialSidebar fills.
        mMaterialListPanel = new MaterialList((AbstractGalleryActivity) mActivity);
        mMaterialListPanel.setSelectedItemsListener(
            new MaterialList.OnSelectedItemsListener() {
                @Override
                public void onSelectedItems(MyArrayList<MediaItem> items) {
                    // mMainHandler is read when a selection arrives, by which time the last line
                    // of onCreate has set it, so the FusionImage posts its results to
                    // MessageHandler.
                    if (mFusionImage == null) {
                        mFusionImage =
                                new FusionImage((AbstractGalleryActivity) mActivity, mMediaItem, mMainHandler, saveBackgroundImage());
                    }
                    for (Iterator<MediaItem> i = items.iterator(); i.hasNext();) {
                        MediaItem item = i.next();
                        // Every item but the last is loaded with MSG_LOADING_MATERIAL and waited
                        // for, so materials arrive one by one in list order. With three items, the
                        // first two block in turn; only the third runs in the background and,
                        // through MSG_MATERIAL, also dismisses the progress dialog.
                        if (i.hasNext()) {
                            mLoadMaterialTask = mFusionImage.getImageLoader().loadMaterialBitmap(item, MSG_LOADING_MATERIAL, null, 4);
                            mLoadMaterialTask.waitDone();
                        } else {
                            // last material is loaded without waiting
                            mLoadMaterialTask = mFusionImage.getImageLoader().loadMaterialBitmap(item, MSG_MATERIAL, null, 4);
                        }
                    }
                }
            }
        );

        mMainHandler = new MessageHandler(mActivity.getGLRoot());
    }

    /**
     * Hands a ready MaterialView to the subclass. It is called from onCreate for a restored
     * material and from onMaterialAvailable for a freshly loaded one.
     */
    abstract void attachMaterial(MaterialView material);

    /**
     * Returns the bottom control layout for the given label setting, or 0 for no bottom controls.
     */
    protected abstract int getBottomControlLayoutResId(boolean shouldShowLabel);

    @Override
    protected void onSaveState(Bundle outState) {
        outState.putInt("state", mState);
    }

    /**
     * Builds the action bar manager, inflates the menu resource mActionMenuResId, blanks the title
     * and keeps the menu in mMenu.
     */
    @Override
    protected boolean onCreateActionBar(Menu menu) {
        mActionBarManager = new ActionBarManager(
                (AbstractGalleryActivity) mActivity,
                new ActionBarManager.Callback() {
                    @Override
                    public void onShowBars() {
                        // Showing the bars releases any orientation lock.
                        mOrientationManager.unlockOrientation();
                    }

                    @Override
                    public void onHideBars() {
                    }
                }
        );

        getSupportMenuInflater().inflate(mActionMenuResId, menu);
        Constant.Features.setHelpVisibility(mActivity, menu);
        // Disable Action bar title
        mActionBarManager.setTitle("");
        mMenu = menu;
        Constant.Features.setHelpVisibility(mActivity, menu);
        return true;
    }

    /**
     * When this returns false, startAddMaterialActivity goes straight to the system picker without
     * asking.
     */
    protected abstract boolean isSelectableFromMaterialAlbum();

    /**
     * When this returns false, startAddMaterialActivity only logs and returns.
     */
    protected abstract boolean canLoadMaterialMore();

    /**
     * Prompts for a material source. It does nothing when no more material may be loaded, opens
     * the gallery picker directly when the album is not offered, and otherwise shows a two-choice
     * dialog. It is also the retry path after every failed load.
     */
    protected void startAddMaterialActivity() {
        // Check if image is already loaded.
        if (!canLoadMaterialMore()) {
            // nothing to do.
            LogUtil.w("SimpleProcessBasePage", "startAddMaterialActivity: material is already loaded" + mMaterial);
            return;
        }

        if (! isSelectableFromMaterialAlbum()) {
            mMainHandler.sendEmptyMessage(MSG_CALL_GALLERY);
            return;
        }

        // The label order matters: choice 0 maps to MSG_CALL_GALLERY and choice 1 to
        // MSG_CALL_MATERIAL_ALBUM in the click handler below.
        final MyArrayList<String> labels = new MyArrayList<String>(
                mActivity.getString(R.string.from_gallery),
                mActivity.getString(R.string.from_material)
        );
        // The dialog is built inside runOnUiThread, so this method can be called from any thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtil.showSelectDialog(mActivity,
                        mActivity.getString(R.string.title_select_where_to_load_from),
                        labels,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // from gallery
                                        mMainHandler.sendEmptyMessage(MSG_CALL_GALLERY);
                                        break;
                                    case 1:
                                        // from material album
                                        mMainHandler.sendEmptyMessage(MSG_CALL_MATERIAL_ALBUM);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            // Cancelling the choice dialog goes through onBackPressed, which asks
                            // for discard confirmation unless mState is already STATE_SAVED or
                            // STATE_CANCELED.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel
                                onBackPressed();
                            }
                        }
                );
            }
        });
    }

    /**
     * Home leaves the page like back. Cancel leaves and marks the result canceled. Help returns
     * true without reaching super. Save stores a success result and advances the state flow with
     * its extras.
     */
    @Override
    protected boolean onItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            // onBackPressed already calls setResult(false), so this second call rebuilds the same
            // canceled result.
            case R.id.cancel:
                onBackPressed();
                setResult(false);
                break;

            case R.id.help:
                ((AbstractGalleryActivity) mActivity).showContextualHelp();
                return true;

            // setResult must run first, because goNext receives the mBundleResult that it writes.
            case R.id.save:
                setResult();
                ((AbstractGalleryActivity) mActivity).getStateFlow()
                        .goNext(this.mBundleResult);
                break;
        }
        return super.onItemSelected(item);
    }

    /**
     * Handles the gallery picker (request 7) and the material album
     * (MSG_BITMAP_FOR_MATERIAL_LIST). A null result intent sets STATE_CANCELED and returns before
     * super.onStateResult, so the next onResume leaves the page.
     */
    @Override
    protected void onStateResult(int request, int result, Intent data) {
        switch (request) {
            case 7: {
                // image picked from gallery
                if (data == null) {
                    mState = SimpleProcessBasePage.STATE_CANCELED;
                    return;
                }
                // A result that is not OK, or that carries no URI, leaves mState unchanged.
                if (result == Activity.RESULT_OK && data.getData() != null) {
                    mState = SimpleProcessBasePage.STATE_LOADING;
                    final Uri uri = data.getData();
                    final Path path = getDataManager().findPathByUri(uri, null);
                    MediaItem item = null;
                    try {
                        // The break below leaves the whole switch, not just the try, so
                        // super.onStateResult still runs and mState stays STATE_LOADING.
                        if (path == null) {
                            LogUtil.e("SimpleProcessBasePage", "loadMaterialFromUri: path not found by uri:" + uri);
                            break;
                        }
                        item = (MediaItem) getDataManager().getMediaObject(path);
                    } catch (Exception e) {
                        LogUtil.e("SimpleProcessBasePage", "Error: uri" + uri + ", path:" + path);
                    }
                    // Covers both a failed lookup and a non-media result. The user sees an alert
                    // and is asked for a material again.
                    if (item == null) {
                        ((AbstractGalleryActivity) mActivity)
                                .showCrouton(Style.ALERT, R.string.cant_read_material_image);
                        startAddMaterialActivity();
                        break;
                    }
                    // The FusionImage may not exist yet if initializeData found no base item. The
                    // four-argument constructor passes the subclass's saveBackgroundImage flag.
                    if (this.mFusionImage == null) {
                        this.mFusionImage =
                                new FusionImage((AbstractGalleryActivity) this.mActivity,
                                        this.mMediaItem, this.mMainHandler,
                                        this.saveBackgroundImage()
                                );
                    }
                    // The progress dialog stays up until the MSG_MATERIAL case in the handler
                    // dismisses it.
                    mActivity.showProgressDialog(R.string.processing, R.string.loading_image, true, false);
                    mLoadMaterialTask = mFusionImage.getImageLoader().loadBitmapData(item, MSG_MATERIAL);
                }
                break;
            }
            // MSG_BITMAP_FOR_MATERIAL_LIST is the request code used when MSG_CALL_MATERIAL_ALBUM
            // starts MaterialAlbumPage.
            case MSG_BITMAP_FOR_MATERIAL_LIST: {
                // material picked from material album
                // STATE_LOADING is set first and replaced by STATE_CANCELED when data is null.
                mState = SimpleProcessBasePage.STATE_LOADING;
                if (data == null) {
                    mState = SimpleProcessBasePage.STATE_CANCELED;
                    return;
                }
                // The album returns a path string under "edit-mode-material-path". It is turned
                // into a Path and expanded through its fusion information.
                if (result == Activity.RESULT_OK) {
                    final String materialFilePath =
                            data.getStringExtra("edit-mode-material-path");
                    final Path materialPath = Path.fromString(materialFilePath);
                    loadMaterialSidebar(materialPath);
                }
                break;
            }
            default:
                LogUtil.w("SimpleProcessBasePage", "onStateResult: case not found. extra:"
                        + (data != null ? data.getExtras() : null));
                break;
        }
        // Reached after album results, after gallery picks whether they succeed or fail, and for
        // unknown codes, but not when the result intent was null.
        super.onStateResult(request, result, data);
    }

    protected void setResult() {
        this.setResult(true);
    }

    /**
     * Builds the result intent, which always carries the index hint. It carries the material with
     * RESULT_OK only when success is requested and mMaterial exists; otherwise the result is
     * RESULT_CANCELED. Any exception while adding the extra also yields RESULT_CANCELED.
     */
    protected void setResult(boolean isSuccess) {
        final Intent intent = new Intent();
        intent.putExtra("return-index-hint", mCurrentIndex);
        if (isSuccess) {
            try {
                if (this.mMaterial != null) {
                    intent.putExtra("key-material", this.mMaterial);
                    setStateResult(Activity.RESULT_OK, intent);
                } else {
                    LogUtil.e("SimpleProcessBasePage", "no material");
                    setStateResult(Activity.RESULT_CANCELED, intent);
                }
            } catch (Exception e) {
                LogUtil.e("SimpleProcessBasePage", "setResult", e);
                setStateResult(Activity.RESULT_CANCELED, intent);
            }
        } else {
            setStateResult(Activity.RESULT_CANCELED, intent);
        }
        // Stored for failures too, so mBundleResult always reflects the latest call.
        mBundleResult = intent.getExtras();
    }

    /**
     * Closes an open material list first. In STATE_SAVED or STATE_CANCELED it leaves directly;
     * otherwise it asks for discard confirmation and, on yes, leaves through MSG_ON_BACK. It
     * synchronizes on the page, as onDestroy does.
     */
    @Override
    public synchronized void onBackPressed() {
        setResult(false);
        // While the list panel is showing, back only releases and hides it, and the page stays.
        if (mMaterialListPanel.isShowingMaterialListPanel()) {
            mMaterialListPanel.releaseList();
            mMaterialListPanel.hide();
        } else if (mState == SimpleProcessBasePage.STATE_SAVED
                || mState == SimpleProcessBasePage.STATE_CANCELED) {
            // no confirm
            System.gc();
            // Inside a state flow, the flow steps back before the page itself is popped.
            if (((AbstractGalleryActivity) mActivity).isInStateFlow()) {
                ((AbstractGalleryActivity) mActivity).getStateFlow().goBack();
            }
            super.onBackPressed();
        } else {
            // Only the positive button acts. Any other answer keeps the page and its state.
            DialogUtil.showConfirmDialog(mActivity,
                    R.string.confirm,
                    R.string.confirm_discard,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    SimpleProcessBasePage.this.mState = STATE_CANCELED;
                                    mMainHandler.sendEmptyMessage(MSG_ON_BACK);
                                    break;
                            }
                        }
                    }
            );
        }
    }

    /**
     * Reloads the base image on every resume, then acts on the state, refreshes the bottom
     * controls and prepares the material's textures.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // initializeData sets STATE_LOADING whenever it resolves a base media item, so the checks
        // below see STATE_INIT only when no item was found.
        this.initializeData();

        // Example: a page whose bundle names no media stays STATE_INIT and prompts for a material,
        // while a page that returns with STATE_CANCELED leaves at once.
        if (this.mState == STATE_INIT) {
            // set initial state
            startAddMaterialActivity();
        } else if (mState == STATE_LOADING) {
            //nothing to do
        } else if (this.mState == STATE_CANCELED) {
            this.onBackPressed();
        }

        if (this.mMainBottomControls != null) {
            this.mMainBottomControls.refresh();
        }
        // Textures are prepared while the GL render thread is locked, and the finally block
        // releases the lock even if preparation throws.
        GLRoot root = mActivity.getGLRoot();
        root.lockRenderThread();
        try {
            if (this.mState == STATE_LOADED && mMaterial != null) {
                mMaterial.prepareTextures();
            }
        } finally {
            root.unlockRenderThread();
        }
    }

    /**
     * Refreshes the bottom controls, shows the ad view when ads are on, and cancels and waits for
     * any running loads so that none completes after the pause. It then closes the progress
     * dialog.
     */
    @Override
    protected void onPause() {
        if (this.mMainBottomControls != null) {
            this.mMainBottomControls.refresh();
        }
        if (Constant.SHOW_ADS) {
            View adLayout = mActivity.findViewById(R.id.ad_view);
            if (adLayout != null) {
                adLayout.setVisibility(View.VISIBLE);
            }
        }
        if (mLoadTask != null && !mLoadTask.isDone()) {
            mLoadTask.cancel();
            mLoadTask.waitDone();
        }
        if (mLoadMaterialTask != null && !mLoadMaterialTask.isDone()) {
            mLoadMaterialTask.cancel();
            mLoadMaterialTask.waitDone();
        }
        mActivity.dismissProgressDialogIfShown();
        super.onPause();
    }

    /**
     * Releases the FusionImage, the material textures, the orientation hooks, the bottom controls,
     * queued handler messages and the list panel. Any exception stops the release, and
     * super.onDestroy always runs.
     */
    @Override
    protected void onDestroy() {
        synchronized (this) {
            try {
                if (this.mFusionImage != null) {
                    this.mFusionImage.onDestroy();
                    this.mFusionImage = null;
                }

                if (this.mMaterial != null) {
                    // The argument is true only when the state flow has no next step.
                    this.mMaterial.freeTextures(
                            !((AbstractGalleryActivity) mActivity).getStateFlow().hasNext()
                    );
                    this.mMaterial = null;
                }

                if (mOrientationManager != null && mOrientationListener != null) {
                    mOrientationManager.removeListener(mOrientationListener);
                }
                mActivity.getGLRoot().setOrientationSource(null);
                if (this.mMainBottomControls != null) {
                    this.mMainBottomControls.cleanup();
                }
                // Dropping queued messages keeps a late MSG_MATERIAL or MSG_ON_BACK from running
                // after destruction.
                this.mMainHandler.removeCallbacksAndMessages(null);
                mMaterialListPanel.destroy();
            } catch (Exception e) {
                // nothing to do.
            } finally {
                super.onDestroy();
            }
        }
    }

    /**
     * Scale passed to each MaterialView that onMaterialAvailable creates.
     */
    protected float getLayoutScale() {
        // override in subclass if need.
        return 1.0f;
    }

    /**
     * Dispatches load results and navigation requests. Codes with no case are ignored.
     */
    final class MessageHandler extends SynchronizedHandler {
        public MessageHandler(GLRoot root) {
            super(root);
        }

        @Override
        public void handleMessage(Message message) {

            switch (message.what) {

                case MSG_REFRESH_BOTTOM_CONTROLS:
                    if (mMainBottomControls != null) {
                        mMainBottomControls.refresh();
                    }
                    break;

                // message.obj must be an Integer; a null obj leaves mState as it is.
                case MSG_SET_STATE:
                    final Integer state = (Integer) message.obj;
                    if (null != state) {
                        mState = state;
                    }
                    break;

                case MSG_DISMISS_DIALOG:
                    mActivity.dismissProgressDialogIfShown();
                    break;

                // Final material result. It builds the material and then dismisses the progress
                // dialog; if building throws, the error is logged and the dialog stays open.
                case MSG_MATERIAL:
                    try {
                        SimpleProcessBasePage.this.onMaterialAvailable(message.obj);
                        mActivity.dismissProgressDialogIfShown();
                    } catch (Exception ex) {
                        LogUtil.e("SimpleProcessBasePage", "MSG_MATERIAL", ex);
                    }
                    break;

                // Intermediate result from a multi-item selection. It is handled like
                // MSG_MATERIAL, but without closing the dialog or catching exceptions.
                case MSG_LOADING_MATERIAL:
                    onMaterialAvailable(message.obj);
                    break;

                // Opens the material album for a content pick, rooted at the default material path
                // with a parent set limited to local and material sources. The pick comes back
                // through onStateResult.
                case MSG_CALL_MATERIAL_ALBUM: {
                    final DataManager dataManager = getDataManager();
                    final Bundle data = new Bundle();
                    final String mediaPath = LocalMaterialAlbum.getDefaultMediaPath(mActivity);
                    data.putString("media-path", mediaPath);
                    data.putBoolean("get-content", true);
                    data.putString("parent-media-path", dataManager.getTopSetPath(DataManager.INCLUDE_LOCAL_ONLY | DataManager.INCLUDE_MATERIAL));
                    mActivity.sendEvent("edit", "add_material", "from_material", 1L);
                    // The result comes back to onStateResult under this request code.
                    mActivity.getStateManager().startStateForResult(MaterialAlbumPage.class,
                            MSG_BITMAP_FOR_MATERIAL_LIST, data);
                    mActivity.dismissProgressDialogIfShown();
                    break;
                }

                // Calls the parent's onBackPressed directly, skipping this class's override and
                // its confirmation, then marks the page STATE_NONE.
                case MSG_ON_BACK:
                    if (((AbstractGalleryActivity) mActivity).isInStateFlow()) {
                        ((AbstractGalleryActivity) mActivity).getStateFlow().goBack();
                    }
                    SimpleProcessBasePage.super.onBackPressed();
                    System.gc();
                    mState = SimpleProcessBasePage.STATE_NONE;
                    break;

                // mState becomes STATE_CANCELED before onBackPressed runs, so that call leaves at
                // once instead of showing the discard confirmation.
                case MSG_CANCEL_DIALOG:
                    mActivity.dismissProgressDialogIfShown();
                    mState = SimpleProcessBasePage.STATE_CANCELED;
                    SimpleProcessBasePage.this.onBackPressed();
                    break;

                // message.obj may carry a request code; null and 0 both mean 7, the material pick.
                // Example: obj 0 becomes 7 and is logged as "add_material", while any other code
                // is logged as "add_background".
                case MSG_CALL_GALLERY: {
                    mActivity.dismissProgressDialogIfShown();
                    // request code 7 picks a material image
                    int requestCode = 7;
                    if (null != message.obj) {
                        requestCode = (Integer) message.obj;
                    }
                    if (requestCode == 0) {
                        requestCode = 7;
                    }
                    mActivity.sendEvent("edit",
                            (requestCode == 7 ? "add_material" : "add_background"),
                            "from_gallery", 1L);
                    // Asks any app that returns image content of any image MIME type. The answer
                    // reaches the activity under requestCode.
                    final Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    mActivity.startActivityForResult(intent, requestCode);
                    break;
                }
                // Starts the camera app; no result is awaited here.
                case MSG_CALL_CAMERA: {
                    mActivity.sendEvent("edit", "add_material", "from_camera", 1L);
                    mActivity.dismissProgressDialogIfShown();
                    GalleryUtils.startCameraActivity(mActivity.getAndroidContext());
                    break;
                }
            }
        }
    }

    /**
     * Flag passed to FusionImage when it is created outside initializeData. It is false unless a
     * subclass overrides it.
     */
    protected boolean saveBackgroundImage() {
        return false;
    }


    /**
     * Expects a Tuple of the image Path and its TileImageView.Model; if either is null, it shows
     * an alert and prompts for a material again. Otherwise it marks the page STATE_LOADED, builds
     * a MaterialView sized to the GL root, hands it to attachMaterial and starts the tutorial.
     */
    protected void onMaterialAvailable(Object obj) {
        Tuple data = (Tuple) obj;
        final Path filePath = (Path) data.first;
        final TileImageView.Model model = (TileImageView.Model) data.second;

        if (filePath == null || model == null) {
            ((AbstractGalleryActivity) mActivity).showCrouton(Style.ALERT, R.string.fail_to_load_image);
            startAddMaterialActivity();
            return;
        }

        mState = SimpleProcessBasePage.STATE_LOADED;
        final ScreenNail nail = model.getScreenNail();
        // A bitmap screen nail is marked non-opaque so that its texture is drawn with alpha.
        if (nail != null && nail instanceof BitmapScreenNail) {
            ((BitmapScreenNail) nail).setOpaque(false);
            ((BitmapScreenNail) nail)
                    .getBitmapTexture().getBitmap().hasAlpha();
        }

        final MediaObject object = getDataManager().getMediaObject(filePath);
        // Only a LocalImage supplies a rotation. Any other media object, or none, is placed at
        // rotation 0.
        int rotation = 0;
        if (object instanceof LocalImage) {
            rotation = ((LocalImage) object).getRotation();
        }

        final GLRoot root = mActivity.getGLRoot();
        this.mMaterial = new MaterialView(
                (AbstractGalleryActivity) mActivity, root.getWidth(), root.getHeight(),
                (MediaItem) object, model, null, rotation, this.getLayoutScale());

        // The tutorial shows the position step and, once its dialog is clicked, the cut-mode step.
        attachMaterial(this.mMaterial);
        ((AbstractGalleryActivity) mActivity).showTutorial(
                R.string.tutorial_step_position,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AbstractGalleryActivity) mActivity).showTutorial(
                                R.string.tutorial_step_cut_mode_pre);
                    }
                }
        );

        if (mMainBottomControls != null) {
            mMainBottomControls.refresh();
        }
    }

    /**
     * 画像素材を一覧に追加する。
     *
     * @param path ファイルパス
     */
    protected void loadMaterialSidebar(final Path path) {
        // Reads the fusion information saved with the album file. If there is no information or it
        // lists no materials, the method logs, closes the dialog and prompts again.
        final LocalMediaItem localItem = (LocalMediaItem) getDataManager().getMediaObject(path);
        final File file = new File(localItem.filePath);
        final FusionInfo fusionInfo =
                FusionInformation.loadFusionInformation(mActivity, file);
        final ArrayList<FusionInfo.MaterialInfo> fi;
        if (null == fusionInfo) {
            fi = null;
        } else {
            fi = fusionInfo.getMaterialInfo();
        }
        if (fi == null || fi.size() == 0) {
            LogUtil.w("SimpleProcessBasePage", "loadMaterialSidebar: no fusion info found:" + path);
            mActivity.dismissProgressDialogIfShown();
            startAddMaterialActivity();
            return;
        }

        mState = STATE_LOADED;
        // Example: with one entry the material loads at once and reaches onMaterialAvailable via
        // MSG_MATERIAL. With three entries all three go into the list panel and wait for the
        // user's selection, which the listener set in onCreate loads.
        if (fi.size() == 1) {
            // 1枚のみの場合には即座に表示する
            if (this.mFusionImage == null) {
                this.mFusionImage =
                        new FusionImage((AbstractGalleryActivity) this.mActivity,
                                this.mMediaItem, this.mMainHandler,
                                this.saveBackgroundImage()
                        );
            }
            // Each entry is looked up by file name in the DataManager first, and is built from the
            // file only when that lookup fails.
            MediaItem mediaItem =
                    (MediaItem) getDataManager().getMediaObject(fi.get(0).filename);
            if (null == mediaItem) {
                // as below: an entry the DataManager does not know is built from the file name
                mediaItem = LocalImage.getInstanceFromFilePath(
                        (GalleryApp) mActivity.getApplication(),
                        fi.get(0).filename,
                        true);
            }
            mLoadMaterialTask = this.mFusionImage
                    .getImageLoader()
                    .loadMaterialBitmap(
                            mediaItem,
                            MSG_MATERIAL,
                            null,
                            4);
        } else {
            // 2枚以上の場合は、素材サイドバーを表示する
            for (FusionInfo.MaterialInfo info : fi) {
                MediaObject item = getDataManager().getMediaObject(info.filename);
                if (null == item) {
                    item = LocalImage.getInstanceFromFilePath(
                            (GalleryApp) mActivity.getApplication(),
                            info.filename,
                            true);
                }
                // Entries that still cannot be resolved are skipped, so the panel may hold fewer
                // items than fi lists.
                if (null != item) {
                    mMaterialListPanel.addItem((MediaItem) item);
                }
            }
            mMaterialListPanel.toggleMaterialListPanel(-300);
        }
    }

    /**
     * Resolves the base media item from mData. When one is found, it creates a fresh FusionImage,
     * shows the progress dialog, sets STATE_LOADING and loads the image, whose result comes back
     * as MSG_MATERIAL. With no item it logs and leaves mState and mFusionImage untouched.
     */
    protected void initializeData() {
        if (this.mData != null) {
            this.mMediaItem = this.getMediaItemFromData(this.mData);
        }

        // When mData is null, the earlier mMediaItem is kept and loaded again.
        if (this.mMediaItem == null) {
            LogUtil.w("SimpleProcessBasePage", "media item is null");
            return;
        }

        // Uses the three-argument constructor, so saveBackgroundImage is not consulted here.
        this.mFusionImage =
                new FusionImage((AbstractGalleryActivity) this.mActivity,
                        this.mMediaItem, this.mMainHandler);

        mActivity.showProgressDialog(0, R.string.loading_image, true, true);
        this.mState = STATE_LOADING;
        mLoadTask =
                mFusionImage
                        .getImageLoader()
                        .loadBitmapData(this.mMediaItem, MSG_MATERIAL);
    }

    /**
     * 画像読み込み用Intentに付加されているメディアアイテムのパスから、MediaItemオブジェクトを取り出す。
     *
     * @param data メディアアイテムのパス、URLまたはファイルパスを含むBundle
     * @return MediaItemオブジェクト。取得できない場合はnull。
     */
    protected MediaItem getMediaItemFromData(Bundle data) {
        // Tries three keys in order: "media-item-path" as a Path string, then "media-item-url"
        // resolved through the DataManager with the activity intent's MIME type, then
        // "media-item-file-path" turned directly into a LocalImage. An empty value counts as
        // missing for the first two keys; an empty file path returns null.
        Path path = null;
        final String mediaItemStringPath = data.getString("media-item-path");
        if (!StringUtils.isEmpty(mediaItemStringPath)) {
            // 編集対象画像のパスを取得する
            path = Path.fromString(mediaItemStringPath);
        }

        if (path == null) {
            final String uriString = data.getString("media-item-url");
            if (!StringUtils.isEmpty(uriString)) {
                path = getDataManager().findPathByUri(
                        Uri.parse(data.getString("media-item-url")),
                        mActivity.getIntent().getType()
                );
            }
            if (path == null) {
                if (data.containsKey("media-item-file-path")) {
                    if (StringUtils.isEmpty(data.getString("media-item-file-path"))) {
                        LogUtil.w("SimpleProcessBasePage", "get empty path for data: " + data);
                        return null;
                    } else {
                        return LocalImage.getInstanceFromFilePath(
                                (GalleryApp) mActivity.getApplication(),
                                data.getString("media-item-file-path"),
                                false);
                    }
                } else {
                    return null;
                }
            }
        }

        // Reached only with a Path from one of the first two keys; the cast requires the stored
        // object to be a MediaItem.
        return (MediaItem) getDataManager().getMediaObject(path);
    }

}
