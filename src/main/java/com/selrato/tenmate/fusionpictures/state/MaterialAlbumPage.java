/*
 * Lists the items of a material album in a three-column grid. startLoad runs a thread-pool job
 * that resolves the media set, can start a list refresh behind a progress dialog, reloads the set,
 * and posts the items and then each thumbnail to mHandler. The handler applies them to AlbumView
 * and also takes grid taps, reloads and dialog cancels. Picking another garage entry changes
 * mMediaPath and loads again. The mLoaded and mListUpdateRequested flags limit how often loading
 * and the list refresh happen across resume and album changes.
 */
package com.selrato.tenmate.fusionpictures.state;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.selrato.common.task.Future;
import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.gl.GLCanvas;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.media.MediaItem;
import com.selrato.glview.texture.BitmapTexture;
import com.selrato.glview.ui.SynchronizedHandler;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.app.Constant;
import com.selrato.tenmate.app.GalleryActionBar;
import com.selrato.tenmate.app.TenMateActionBar;
import com.selrato.tenmate.app.TutorialMode;
import com.selrato.tenmate.data.DataManager;
import com.selrato.tenmate.data.MediaSet;
import com.selrato.tenmate.fusionpictures.data.LocalMaterialAlbum;
import com.selrato.tenmate.fusionpictures.data.RemoteMaterialAlbum;
import com.selrato.tenmate.fusionpictures.data.source.GarageSource;
import com.selrato.tenmate.fusionpictures.data.source.RemoteMaterialSource;
import com.selrato.tenmate.fusionpictures.ui.ActionBarManager;
import com.selrato.tenmate.state.GalleryActivityState;
import com.selrato.tenmate.state.PhotoPage;

import java.util.ArrayList;

/**
 * Grid of the items of a material album ("media-path"). With "get-content" a tap returns the item
 * as RESULT_OK with its path under "edit-mode-material-path"; otherwise it opens the item in
 * RemoteMaterialPage. The garage filter of the action bar (list and dialog) switches the album.
 */
public class MaterialAlbumPage extends GalleryActivityState implements GalleryActionBar.ClusterRunner {
    private static final String TAG = "MaterialAlbumPage";
    public static final String KEY_MEDIA_PATH = "media-path";
    public static final String KEY_GET_CONTENT = "get-content";
    public static final String KEY_PARENT_MEDIA_PATH = "parent-media-path";

    /**
     * Message codes for mHandler. Background work and taps talk to the page only through these.
     */
    private static final int MSG_ITEMS_LOADED = 1;
    private static final int MSG_THUMBNAIL = 2;
    private static final int MSG_CLICK = 3;
    private static final int MSG_RELOAD = 4;
    private static final int MSG_CANCEL_LIST = 5;
    private static final int COLUMNS = 3;
    // garage actions of TenMateActionBar: all, local, private Drive, public Drive, new
    private static final int[] GARAGE_ACTIONS = {1, 2, 4, 8, 32};

    private String mMediaPath;
    private boolean mGetContent;
    /**
     * Written by the load job on the pool thread and read on the handler and action bar.
     */
    private volatile String mTitle;
    private ActionBarManager mActionBarManager;
    private TenMateActionBar mGarageBar;
    /**
     * Garage action of the album shown. It stays 1 when the start path matches no action.
     */
    private int mGarageAction = 1;
    private AlbumView mAlbumView;
    private Handler mHandler;
    private Future<Void> mLoadTask;
    /**
     * True once a load has started. onPause clears it only when that load was unfinished, so
     * onResume starts it again.
     */
    private boolean mLoaded = false;
    /**
     * Makes the remote list refresh happen once per album. doCluster clears it when switching
     * albums.
     */
    private boolean mListUpdateRequested = false;
    // the progress dialog stays until the list comes (dismissDialog) or is cancelled
    private volatile boolean mListLoading = false;

    @Override
    public void onCreate(Bundle data, Bundle restoreState) {
        super.onCreate(data, restoreState);
        if (data != null) {
            mMediaPath = data.getString(KEY_MEDIA_PATH);
            mGetContent = data.getBoolean(KEY_GET_CONTENT, false);
        }
        for (int action : GARAGE_ACTIONS) {
            // Matches the start path against each action's path to preselect it.
            if (getGaragePath(action).equals(mMediaPath)) mGarageAction = action;
        }
        mAlbumView = new AlbumView();
        mHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_ITEMS_LOADED:
                        @SuppressWarnings("unchecked")
                        ArrayList<MediaItem> items = (ArrayList<MediaItem>) message.obj;
                        mAlbumView.setItems(items);
                        if (mActionBarManager != null && mTitle != null) mActionBarManager.setTitle(mTitle);
                        // While the remote list is still coming, the dialog stays up even though
                        // items arrived.
                        if (!mListLoading) mActivity.dismissProgressDialogIfShown();
                        break;
                    case MSG_THUMBNAIL:
                        // arg1 is the item's index. The object is the {item, bitmap} pair posted
                        // by the load job.
                        mAlbumView.setThumbnail(message.arg1, (MediaItem) ((Object[]) message.obj)[0],
                                (Bitmap) ((Object[]) message.obj)[1]);
                        break;
                    case MSG_CLICK:
                        onItemClicked(message.arg1);
                        break;
                    case MSG_RELOAD:
                        startLoad();
                        break;
                    case MSG_CANCEL_LIST:
                        mListLoading = false;
                        // Passes the cancel on to the listener of RemoteMaterialSource, with no
                        // dialog argument.
                        RemoteMaterialSource.getOnCanceledListener().onCancel(null);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        mActionBarManager = new ActionBarManager((AbstractGalleryActivity) mActivity, null);
        mActionBarManager.setTitle(mTitle == null ? "" : mTitle);
        mActionMenuResId = R.menu.material_album;
        getSupportMenuInflater().inflate(mActionMenuResId, menu);
        Constant.Features.setHelpVisibility(mActivity, menu);
        // Drive and the shared list need sharing; picked for a result, only the sets on this device
        boolean share = Constant.Features.enableShare(mActivity);
        mGarageBar = new TenMateActionBar((AbstractGalleryActivity) mActivity);
        for (int action : GARAGE_ACTIONS) {
            // Action 32 is disabled when picking for a result. Only actions 1 and 2 are shown when
            // sharing is off.
            mGarageBar.setGarageItemEnabled(action, !mGetContent || action != 32);
            mGarageBar.setGarageItemVisibility(action, share || action <= 2);
        }
        // the spinner lists every set: it is left out then
        if (!mGetContent) mGarageBar.enableGarageMenu(mGarageAction, this);
        return true;
    }

    @Override
    protected boolean onItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_group_by:
                mGarageBar.showGarageDialog(this);
                return true;
            case R.id.help:
                ((AbstractGalleryActivity) mActivity).showContextualHelp();
                return true;
            default:
                return super.onItemSelected(item);
        }
    }

    /** Shows the album of the garage action (called with the render thread locked). */
    @Override
    public void doCluster(int action) {
        String path = getGaragePath(action);
        // Picking the album already shown does nothing.
        if (path.equals(mMediaPath)) return;
        mGarageAction = action;
        mMediaPath = path;
        // Lets the new album ask for its own list refresh.
        mListUpdateRequested = false;
        // for a result the bar is not in list navigation: there is no spinner to select in
        if (mGarageBar != null && !mGetContent) mGarageBar.setSelectedAction(action);
        setHelp();
        startLoad();
    }

    private String getGaragePath(int action) {
        switch (action) {
            case 2:
                return LocalMaterialAlbum.getMediaPath(mActivity, GarageSource.PATH_LOCAL);
            case 4:
                return LocalMaterialAlbum.getMediaPath(mActivity, GarageSource.PATH_DRIVE_PRIVATE);
            case 8:
                return LocalMaterialAlbum.getMediaPath(mActivity, GarageSource.PATH_DRIVE_PUBLIC);
            case 32:
                return getDataManager().getTopSetPath(DataManager.INCLUDE_REMOTE_MATERIAL);
            default:
                // Action 1, and any code not listed, maps to the default album.
                return LocalMaterialAlbum.getDefaultMediaPath(mActivity);
        }
    }

    /** The help of the shown album, for the help item. */
    private void setHelp() {
        ((AbstractGalleryActivity) mActivity).setTutorialType(
                TutorialMode.TUTORIAL_HELP_MATERIAL_ALBUM(mActivity).get(mGarageAction));
    }

    @Override
    protected void onResume() {
        super.onResume();
        setContentPane(mAlbumView);
        setHelp();
        // Avoids reloading on every resume. A load cut short by onPause is redone.
        if (!mLoaded) startLoad();
    }

    @Override
    protected void onPause() {
        if (mLoadTask != null && !mLoadTask.isDone()) {
            mLoadTask.cancel();
            mLoaded = false;
        }
        mActivity.dismissProgressDialogIfShown();
        if (mGarageBar != null) mGarageBar.disableGarageMenu(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mLoadTask != null) mLoadTask.cancel();
        // Removes pending item, thumbnail and click messages so none reach the view after this.
        mHandler.removeCallbacksAndMessages(null);
        // The textures are freed while the render thread is locked, since render reads them.
        mActivity.getGLRoot().lockRenderThread();
        try {
            mAlbumView.setItems(new ArrayList<MediaItem>());
        } finally {
            mActivity.getGLRoot().unlockRenderThread();
        }
        super.onDestroy();
    }

    /** Called by RemoteMaterialAlbum when its list was refreshed: closes the dialog, reloads. */
    public void dismissDialog() {
        // Reload goes through the handler, so startLoad runs on the handler's thread.
        // mListUpdateRequested stays true, so this reload does not ask for the list again.
        mListLoading = false;
        mActivity.dismissProgressDialogIfShown();
        mHandler.sendEmptyMessage(MSG_RELOAD);
    }

    /** The items shown. */
    ArrayList<MediaItem> getItems() {
        // A copy, so the caller cannot change the grid's list.
        return new ArrayList<MediaItem>(mAlbumView.mItems);
    }

    /** Reads the album's items, then their thumbnails one by one, on the thread pool. */
    private void startLoad() {
        if (mMediaPath == null) {
            LogUtil.e(TAG, "no media path");
            return;
        }
        // A new load cancels the previous one. Its thumbnails stop once it sees the cancel.
        if (mLoadTask != null) mLoadTask.cancel();
        mLoaded = true;
        // Before layout the cell width is 0, so thumbnails are sized to 240.
        final int size = mAlbumView.getCellSize() > 0 ? mAlbumView.getCellSize() : 240;
        mLoadTask = mActivity.getThreadPool().submit(new ThreadPool.Job<Void>() {
            @Override
            public Void run(ThreadPool.JobContext jc) {
                ArrayList<MediaItem> items = new ArrayList<MediaItem>();
                try {
                    MediaSet set = (MediaSet) getDataManager().getMediaObject(mMediaPath);
                    if (set == null) {
                        LogUtil.e(TAG, "no album for " + mMediaPath);
                    } else {
                        mTitle = set.getName();
                        if (set instanceof RemoteMaterialAlbum && !mListUpdateRequested) {
                            // asks the server for a newer list; dismissDialog reloads when it comes
                            mListUpdateRequested = true;
                            mListLoading = true;
                            mActivity.showProgressDialog(0, R.string.loading, true, true);
                            // Cancelling the dialog posts MSG_CANCEL_LIST.
                            mActivity.setProgressDialogParameters(false, mHandler.obtainMessage(MSG_CANCEL_LIST));
                            ((RemoteMaterialAlbum) set).updateListIfNecessary(MaterialAlbumPage.this);
                        }
                        // The set is reloaded before counting so the count and items match its
                        // current state.
                        set.reload();
                        int count = set.getMediaItemCount();
                        if (count > 0) {
                            for (MediaItem item : set.getMediaItem(0, count)) {
                                // Null items are skipped, so indices in the grid follow this list
                                // and not the set.
                                if (item != null) items.add(item);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure is logged and whatever items were gathered are still posted.
                    LogUtil.e(TAG, "load items", e);
                }
                // A cancelled job posts nothing, leaving the newer load's list in place.
                if (jc.isCancelled()) return null;
                mHandler.obtainMessage(MSG_ITEMS_LOADED, items).sendToTarget();
                // Thumbnails are posted with their item, so setThumbnail can drop any whose slot
                // now holds another item.
                for (int i = 0; i < items.size() && !jc.isCancelled(); i++) {
                    Bitmap thumb = loadThumbnail(jc, items.get(i), size);
                    if (thumb != null) {
                        mHandler.obtainMessage(MSG_THUMBNAIL, i, 0, new Object[] {items.get(i), thumb}).sendToTarget();
                    }
                }
                return null;
            }
        });
    }

    private static Bitmap loadThumbnail(ThreadPool.JobContext jc, MediaItem item, int size) {
        try {
            Bitmap bitmap = item.requestImage(1).run(jc);
            if (bitmap == null) return null;
            // Only shrinks. With size 240, a 960×640 image scales by 0.25 to 240×160, and an image
            // already within 240 is returned as it is.
            float scale = size / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (scale >= 1f) return bitmap;
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // The full image is recycled once the scaled copy exists.
            bitmap.recycle();
            return thumb;
        } catch (Exception e) {
            LogUtil.e(TAG, "thumbnail of " + item, e);
            return null;
        }
    }

    private void onItemClicked(int index) {
        MediaItem item = mAlbumView.getItem(index);
        if (item == null) return;
        if (mGetContent) {
            Intent result = new Intent();
            // The picked item's path is returned to the caller, and this page is closed.
            result.putExtra(FusionPage.KEY_EDIT_MODE_MATERIAL_PATH, item.getPath().toString());
            setStateResult(Activity.RESULT_OK, result);
            mActivity.getStateManager().finishState(this);
        } else {
            Bundle data = new Bundle();
            data.putString(PhotoPage.KEY_MEDIA_SET_PATH, mMediaPath);
            // The page opened gets the album path and the tapped index as its starting hint.
            data.putInt(PhotoPage.KEY_INDEX_HINT, index);
            mActivity.getStateManager().startState(RemoteMaterialPage.class, data);
        }
    }

    /** Square cells in COLUMNS columns, scrolled vertically; a tap reports the cell's index. */
    private final class AlbumView extends GLView {
        /**
         * Parallel to mTextures. A slot stays null until its thumbnail arrives.
         */
        private final ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
        private final ArrayList<BitmapTexture> mTextures = new ArrayList<BitmapTexture>();
        private final int mTouchSlop = ViewConfiguration.get(mActivity).getScaledTouchSlop();
        private int mScrollY = 0;
        private int mScrollStart;
        private float mDownX, mDownY;
        private boolean mMoved;

        int getCellSize() {
            return getWidth() / COLUMNS;
        }

        MediaItem getItem(int index) {
            return index >= 0 && index < mItems.size() ? mItems.get(index) : null;
        }

        void setItems(ArrayList<MediaItem> items) {
            // Textures and their bitmaps are both recycled, because the view owns the thumbnails
            // it was given.
            for (BitmapTexture t : mTextures) {
                if (t != null) {
                    t.recycle();
                    if (t.getBitmap() != null) t.getBitmap().recycle();
                }
            }
            mTextures.clear();
            mItems.clear();
            mItems.addAll(items);
            // Null placeholders keep texture indices aligned with item indices.
            for (int i = 0; i < items.size(); i++) mTextures.add(null);
            // A shorter list pulls the scroll back into range.
            mScrollY = Math.min(mScrollY, maxScroll());
            invalidate();
        }

        void setThumbnail(int index, MediaItem item, Bitmap bitmap) {
            // A thumbnail for a replaced list is recycled and dropped.
            if (getItem(index) != item) {
                bitmap.recycle();
                return;
            }
            BitmapTexture old = mTextures.set(index, new BitmapTexture(bitmap));
            if (old != null) {
                old.recycle();
                old.getBitmap().recycle();
            }
            invalidate();
        }

        private int maxScroll() {
            // Rows are rounded up. With 7 items there are 3 rows; with 360 px cells and an 800 px
            // height, the maximum is 1080 - 800 = 280.
            int rows = (mItems.size() + COLUMNS - 1) / COLUMNS;
            return Math.max(0, rows * getCellSize() - getHeight());
        }

        @Override
        public void render(GLCanvas canvas) {
            int cell = getCellSize();
            if (cell <= 0) return;
            // Gap around each cell, about 1/40 of it and at least 1 px. A 360 px cell gives 9.
            int pad = Math.max(1, cell / 40);
            for (int i = 0; i < mItems.size(); i++) {
                int x = (i % COLUMNS) * cell;
                int y = (i / COLUMNS) * cell - mScrollY;
                // Rows fully above or below the view are not drawn.
                if (y + cell < 0 || y > getHeight()) continue;
                BitmapTexture t = mTextures.get(i);
                if (t == null) {
                    // A grey square stands in until the thumbnail arrives.
                    canvas.fillRect(x + pad, y + pad, cell - 2 * pad, cell - 2 * pad, 0xFF303030);
                } else {
                    // fitted into the cell, centred
                    int inner = cell - 2 * pad;
                    // Scales the longer side to the inner size and centres the shorter one, so the
                    // aspect ratio is kept.
                    float s = inner / (float) Math.max(t.getWidth(), t.getHeight());
                    int w = Math.round(t.getWidth() * s), h = Math.round(t.getHeight() * s);
                    canvas.drawTexture(t, x + pad + (inner - w) / 2, y + pad + (inner - h) / 2, w, h);
                }
            }
        }

        @Override
        protected boolean onTouch(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getX();
                    mDownY = event.getY();
                    mScrollStart = mScrollY;
                    mMoved = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Movement past the touch slop on either axis makes the gesture a scroll, and
                    // it will not count as a tap.
                    if (Math.abs(event.getY() - mDownY) > mTouchSlop
                            || Math.abs(event.getX() - mDownX) > mTouchSlop) mMoved = true;
                    if (mMoved) {
                        // Dragging up scrolls down, starting from the scroll at touch-down and
                        // clamped to [0, maxScroll].
                        mScrollY = Math.max(0, Math.min(maxScroll(),
                                mScrollStart - Math.round(event.getY() - mDownY)));
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    int cell = getCellSize();
                    if (!mMoved && cell > 0) {
                        // The column is clamped for x at the right edge. With 360 px cells, a tap
                        // at (700, 500) and scroll 280 gives column 1, row 780 / 360 = 2, so index
                        // 7. With 7 items that tap is ignored.
                        int col = Math.min(COLUMNS - 1, (int) event.getX() / cell);
                        int index = ((int) event.getY() + mScrollY) / cell * COLUMNS + col;
                        if (index < mItems.size()) {
                            mHandler.obtainMessage(MSG_CLICK, index, 0).sendToTarget();
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
