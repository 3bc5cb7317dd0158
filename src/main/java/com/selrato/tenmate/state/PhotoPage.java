/*
 * Loads the items of a media set, or a single item, on the thread pool and shows them one at a
 * time in a PhotoView, decoding the current item's image in the background. Worker results and
 * PhotoView callbacks become messages on mHandler, so list updates, photo swaps and bar toggling
 * all run in that handler. ListModel holds the list and the current index behind synchronized
 * methods. showCurrentPhoto starts a decode for whatever item is current, and onPhotoLoaded keeps
 * the result only if that item is still current. While the page is active, the bars hide after a
 * timeout.
 */
package com.selrato.tenmate.state;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.Menu;

import com.selrato.common.task.Future;
import com.selrato.common.task.FutureListener;
import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.media.MediaItem;
import com.selrato.glview.texture.BitmapScreenNail;
import com.selrato.glview.texture.ScreenNail;
import com.selrato.glview.ui.SynchronizedHandler;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.data.MediaSet;
import com.selrato.tenmate.fusionpictures.data.LocalMaterial;
import com.selrato.tenmate.fusionpictures.state.FusionPage;
import com.selrato.tenmate.ui.TileImageViewAdapter;
import com.selrato.tenmate.ui.view.PhotoView;

import java.util.ArrayList;

/**
 * Shows the items of a media set one at a time, starting at "index-hint"; a swipe moves to the
 * next or previous item and a tap shows or hides the bars. Args: "media-set-path", or a single
 * "media-item-path", and "index-hint".
 */
public class PhotoPage extends GalleryActivityState
        implements PhotoView.Listener, PhotoPageBottomControls.Delegate {
    private static final String TAG = "PhotoPage";
    public static final String KEY_MEDIA_SET_PATH = "media-set-path";
    public static final String KEY_MEDIA_ITEM_PATH = "media-item-path";
    public static final String KEY_INDEX_HINT = "index-hint";
    /**
     * Extra holding the final position, written by setResult.
     */
    public static final String KEY_RETURN_INDEX_HINT = "return-index-hint";

    /**
     * Message codes for mHandler; arg1 carries the index hint for MSG_ITEMS_LOADED and the offset
     * for MSG_SWITCH.
     */
    private static final int MSG_HIDE_BARS = 1;
    private static final int MSG_ITEMS_LOADED = 2;
    private static final int MSG_PHOTO_LOADED = 3;
    private static final int MSG_TAP = 4;
    private static final int MSG_SWITCH = 5;
    /**
     * Milliseconds the bars stay up after they are shown or the page resumes.
     */
    private static final int HIDE_BARS_TIMEOUT = 3500;

    /** The items of the page; offset 0 is the current one. */
    public interface Model {
        MediaItem getMediaItem(int offset);
    }

    /** Camera bridge of a capture page; this app has none, so it stays null. */
    protected Object mAppBridge = null;
    protected PhotoPageBottomControls mBottomControls;
    protected MediaItem mCurrentPhoto;
    /**
     * True between onResume and onPause; the hide timer and the bottom controls run only then.
     */
    protected boolean mIsActive = false;
    protected Model mModel;
    protected PhotoView mPhotoView;
    protected GLView mRootPane;
    protected boolean mShowBars = true;
    protected boolean mShowBarTitle = false;
    protected boolean mShowDetails = false;

    private final ListModel mListModel = new ListModel();
    private Handler mHandler;
    /**
     * The list load, cancelled in onDestroy; mPhotoTask is the decode of the current item,
     * cancelled when another decode starts.
     */
    private Future<?> mLoadTask;
    private Future<Bitmap> mPhotoTask;

    /** The page's items in set order, with the current position. */
    private static final class ListModel implements Model {
        private ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
        private int mIndex = 0;

        @Override
        public synchronized MediaItem getMediaItem(int offset) {
            // offset is relative to the current index; a position out of range gives null, e.g.
            // offset 1 on the last item.
            int i = mIndex + offset;
            return i >= 0 && i < mItems.size() ? mItems.get(i) : null;
        }

        synchronized void setItems(ArrayList<MediaItem> items, int index) {
            mItems = items;
            // Clamps the hint into the list: hint 9 on 5 items selects index 4. For an empty list
            // size-1 is -1 and max with 0 leaves index 0, which getMediaItem(0) then reports as
            // null.
            mIndex = Math.max(0, Math.min(index, items.size() - 1));
        }

        synchronized boolean move(int offset) {
            int i = mIndex + offset;
            // An offset past either end leaves the index unchanged and returns false, so the
            // handler loads nothing new.
            if (i < 0 || i >= mItems.size()) return false;
            mIndex = i;
            return true;
        }

        synchronized int getIndex() {
            return mIndex;
        }
    }

    @Override
    public void onCreate(Bundle data, Bundle restoreState) {
        super.onCreate(data, restoreState);
        // The root pane lays each child out over its whole area, so the photo view fills the page.
        mRootPane = new GLView() {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                for (int i = 0; i < getComponentCount(); i++) {
                    getComponent(i).layout(0, 0, right - left, bottom - top);
                }
            }
        };
        // Every state change is made in this handler; the worker jobs and the PhotoView callbacks
        // only post messages to it.
        mHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_HIDE_BARS:
                        setBarsVisible(false);
                        break;
                    case MSG_ITEMS_LOADED:
                        @SuppressWarnings("unchecked")
                        ArrayList<MediaItem> items = (ArrayList<MediaItem>) message.obj;
                        // The whole list is replaced at once, and the photo at the clamped hint is
                        // shown.
                        mListModel.setItems(items, message.arg1);
                        showCurrentPhoto();
                        break;
                    case MSG_PHOTO_LOADED:
                        // obj is the {item, bitmap} pair built in showCurrentPhoto.
                        onPhotoLoaded((MediaItem) ((Object[]) message.obj)[0], (Bitmap) ((Object[]) message.obj)[1]);
                        break;
                    case MSG_TAP:
                        setBarsVisible(!mShowBars);
                        break;
                    case MSG_SWITCH:
                        // Only a move that stays inside the list loads a new photo.
                        if (mListModel.move(message.arg1)) showCurrentPhoto();
                        break;
                    default:
                        break;
                }
            }
        };
        mModel = mListModel;
        setPhotoView();
        initBottomControl();
        // Without arguments no items are loaded and the page stays empty; a set path takes
        // precedence over an item path.
        if (data != null) loadItems(data.getString(KEY_MEDIA_SET_PATH),
                data.getString(KEY_MEDIA_ITEM_PATH), data.getInt(KEY_INDEX_HINT, 0));
    }

    /** Makes the photo view and puts it in the root pane. */
    protected void setPhotoView() {
        mPhotoView = new PhotoView((AbstractGalleryActivity) mActivity);
        mPhotoView.setListener(this);
        mRootPane.addComponent(mPhotoView);
    }

    /** Subclasses create their bottom controls here. */
    protected void initBottomControl() {
    }

    private void loadItems(final String setPath, final String itemPath, final int index) {
        mLoadTask = mActivity.getThreadPool().submit(new ThreadPool.Job<Void>() {
            @Override
            public Void run(ThreadPool.JobContext jc) {
                // On any failure the error is logged and the items gathered so far are still sent,
                // possibly none.
                ArrayList<MediaItem> items = new ArrayList<MediaItem>();
                try {
                    if (setPath != null) {
                        MediaSet set = (MediaSet) getDataManager().getMediaObject(setPath);
                        if (set != null) {
                            // The set is reloaded before its count is read, and all items are
                            // fetched in one call from 0; null entries are dropped, which shifts
                            // the positions that come after them relative to the index hint.
                            set.reload();
                            int count = set.getMediaItemCount();
                            if (count > 0) {
                                for (MediaItem item : set.getMediaItem(0, count)) {
                                    if (item != null) items.add(item);
                                }
                            }
                        }
                    } else if (itemPath != null) {
                        MediaItem item = (MediaItem) getDataManager().getMediaObject(itemPath);
                        if (item != null) items.add(item);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "loadItems", e);
                }
                // A load cancelled by onDestroy posts nothing.
                if (!jc.isCancelled()) {
                    mHandler.obtainMessage(MSG_ITEMS_LOADED, index, 0, items).sendToTarget();
                }
                return null;
            }
        });
    }

    private void showCurrentPhoto() {
        final MediaItem item = mModel.getMediaItem(0);
        // The current item and the controls update at once; the image follows when its decode
        // finishes.
        updateCurrentPhoto(item);
        // Cancels the previous decode so quick swipes do not pile up images; a stale decode that
        // still finishes is dropped in onPhotoLoaded.
        if (mPhotoTask != null) mPhotoTask.cancel();
        if (item == null) return;
        mPhotoTask = mActivity.getThreadPool().submit(item.requestImage(1), new FutureListener<Bitmap>() {
            @Override
            public void onFutureDone(Future<Bitmap> future) {
                // The bitmap of a cancelled decode is recycled here rather than posted.
                Bitmap bitmap = future.get();
                if (future.isCancelled()) {
                    if (bitmap != null) bitmap.recycle();
                    return;
                }
                mHandler.obtainMessage(MSG_PHOTO_LOADED, new Object[] {item, bitmap}).sendToTarget();
            }
        });
    }

    private void onPhotoLoaded(MediaItem item, Bitmap bitmap) {
        // A result for an item that is no longer current, e.g. after a swipe during decoding, is
        // recycled and ignored.
        if (item != mModel.getMediaItem(0) || bitmap == null) {
            if (bitmap != null) bitmap.recycle();
            return;
        }
        // Wraps the bitmap in a new adapter, then frees the old model's screen nail before
        // installing the new one.
        TileImageViewAdapter adapter = new TileImageViewAdapter();
        adapter.setScreenNail(new BitmapScreenNail(bitmap), bitmap.getWidth(), bitmap.getHeight());
        releasePhoto();
        mPhotoView.setModel(adapter, item.getRotation());
    }

    private void releasePhoto() {
        // The view drops its model before the screen nail is recycled, so it no longer holds the
        // recycled nail.
        if (mPhotoView == null || mPhotoView.getModel() == null) return;
        ScreenNail nail = mPhotoView.getModel().getScreenNail();
        mPhotoView.setModel(null, 0);
        if (nail instanceof BitmapScreenNail) {
            ((BitmapScreenNail) nail).recycle(true);
        } else if (nail != null) {
            nail.recycle();
        }
    }

    /** The current item changed; shows its name as the title when mShowBarTitle is set. */
    protected void updateCurrentPhoto(MediaItem photo) {
        mCurrentPhoto = photo;
        if (mShowBarTitle && photo != null) {
            ActionBar bar = mActivity.getSupportActionBar();
            if (bar != null) bar.setTitle(photo.getName());
        }
        refreshBottomControlsWhenReady();
    }

    private void setBarsVisible(boolean show) {
        // Shows or hides the action bar, restarts the hide timer (which runs only while the bars
        // are up) and refreshes the bottom controls.
        mShowBars = show;
        ActionBar bar = mActivity.getSupportActionBar();
        if (bar != null) {
            if (show) bar.show(); else bar.hide();
        }
        refreshHidingMessage();
        refreshBottomControlsWhenReady();
    }

    /** Restarts the timer that hides the bars while they are shown. */
    protected void refreshHidingMessage() {
        if (mHandler == null) return;
        // Any pending hide is dropped first, so each call restarts the full timeout.
        mHandler.removeMessages(MSG_HIDE_BARS);
        if (mIsActive && mShowBars) {
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_BARS, HIDE_BARS_TIMEOUT);
        }
    }

    protected void hideDetails() {
        mShowDetails = false;
    }

    /** Opening from a capture animation needs a camera bridge, which this app has not. */
    protected boolean switchWithCaptureAnimation(int offset) {
        return false;
    }

    /** Returns the current position to the page that started this one. */
    protected void setResult() {
        Intent result = new Intent();
        // The clamped current index, e.g. 4 when a hint of 9 met 5 items.
        result.putExtra(KEY_RETURN_INDEX_HINT, mListModel.getIndex());
        setStateResult(Activity.RESULT_OK, result);
    }

    /** Opens the fusion page on the material, with data as the extra arguments. */
    protected void loadFusion(MediaItem material, Bundle data) {
        // The caller's bundle is written into, not copied.
        Bundle args = data != null ? data : new Bundle();
        // a saved fusion opens with its background, a cut-out material on its own
        boolean fusion = material instanceof LocalMaterial && ((LocalMaterial) material).backgroundPath.length() > 0;
        // Any item other than a LocalMaterial with a non-empty backgroundPath goes in under the
        // edit-mode material key.
        args.putString(fusion ? FusionPage.KEY_MEDIA_ITEM_PATH : FusionPage.KEY_EDIT_MODE_MATERIAL_PATH,
                material.getPath().toString());
        mActivity.getStateManager().startState(FusionPage.class, args);
    }

    protected void onUpPressed() {
        // Up behaves the same as back.
        onBackPressed();
    }

    // ---- PhotoView.Listener (called with the render thread locked; work goes to the handler) ----

    @Override
    public void onSingleTapUp(int x, int y) {
        // Both listener methods only post, so the tap toggle and the index move happen later in
        // the handler.
        mHandler.sendEmptyMessage(MSG_TAP);
    }

    @Override
    public void onSwitchPhoto(int offset) {
        mHandler.obtainMessage(MSG_SWITCH, offset, 0).sendToTarget();
    }

    // ---- PhotoPageBottomControls.Delegate ----

    @Override
    public boolean canDisplayBottomControls() {
        // Bottom controls show only while the page is active and the bars are up; the two methods
        // below keep every single control hidden and unhandled unless a subclass overrides them.
        return mIsActive && mShowBars;
    }

    @Override
    public boolean canDisplayBottomControl(int control) {
        return false;
    }

    @Override
    public boolean onBottomControlClicked(int control) {
        return false;
    }

    @Override
    public void refreshBottomControlsWhenReady() {
        if (mBottomControls != null) mBottomControls.refresh();
    }

    // ---- page life cycle ----

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        // A page with no menu resource still reports its action bar as created, with an empty
        // menu.
        if (mActionMenuResId != 0) {
            getSupportMenuInflater().inflate(mActionMenuResId, menu);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActive = true;
        // The root pane is set as content on each resume, then the hide timer starts again.
        setContentPane(mRootPane);
        refreshHidingMessage();
        refreshBottomControlsWhenReady();
    }

    @Override
    protected void onPause() {
        mIsActive = false;
        // Stops the hide timer so the bars are not hidden while the page is paused.
        mHandler.removeMessages(MSG_HIDE_BARS);
        refreshBottomControlsWhenReady();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pending work is cancelled and queued messages dropped first, so no late result reaches a
        // destroyed page; the photo is then released with the render thread locked, so the release
        // does not overlap a frame being drawn.
        if (mLoadTask != null) mLoadTask.cancel();
        if (mPhotoTask != null) mPhotoTask.cancel();
        mHandler.removeCallbacksAndMessages(null);
        if (mBottomControls != null) mBottomControls.cleanup();
        mActivity.getGLRoot().lockRenderThread();
        try {
            releasePhoto();
        } finally {
            mActivity.getGLRoot().unlockRenderThread();
        }
        super.onDestroy();
    }
}
