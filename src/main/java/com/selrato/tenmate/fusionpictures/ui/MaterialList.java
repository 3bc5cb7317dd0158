/*
 * Keeps a list of media items picked as materials, each checked when added, and shows them in a
 * side panel laid over the gallery root layout. addItem fills mItems and mChecked and starts a
 * thumbnail load on the activity's thread pool; its result reaches mThumbnails on the UI thread,
 * and the adapter draws rows from these three collections. Tapping a row flips its check. The OK
 * button collects the checked items in list order, empties the list with releaseList, hides the
 * panel and then calls the listener. The panel is built on the first toggle and reused until
 * destroy.
 */
package com.selrato.tenmate.fusionpictures.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.task.Future;
import com.selrato.common.task.FutureListener;
import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Side panel over the page listing material items with thumbnails and check boxes. Its OK button
 * hands the checked items, in list order, to the listener and closes the panel.
 */
public class MaterialList {
    private static final String TAG = "MaterialList";

    /**
     * Receives the checked items when OK is pressed; it is not called when none are checked.
     */
    public interface OnSelectedItemsListener {
        void onSelectedItems(MyArrayList<MediaItem> items);
    }

    private final AbstractGalleryActivity mActivity;
    /**
     * Items in the order they were added; this order gives the row positions and the order of the
     * delivered selection.
     */
    private final ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
    /**
     * Checked subset of mItems; an item is checked when added, and each row tap toggles it.
     */
    private final HashSet<MediaItem> mChecked = new HashSet<MediaItem>();
    /**
     * Thumbnails by item, filled on the UI thread once a load finishes; an item with no entry
     * draws as a dark grey box. The bitmaps belong to this class and are recycled by releaseList.
     */
    private final HashMap<MediaItem, Bitmap> mThumbnails = new HashMap<MediaItem, Bitmap>();
    /**
     * Loads still running; each one removes itself when its result reaches the UI thread, and
     * releaseList cancels the rest.
     */
    private final ArrayList<Future<Bitmap>> mTasks = new ArrayList<Future<Bitmap>>();
    private final ItemAdapter mAdapter = new ItemAdapter();
    private OnSelectedItemsListener mListener;
    private LinearLayout mPanel;
    private int mThumbSize;

    public MaterialList(AbstractGalleryActivity activity) {
        mActivity = activity;
        // Longest thumbnail side and row image height in pixels: 120 dp, e.g. 240 px at density
        // 2.0.
        mThumbSize = Math.round(120 * activity.getResources().getDisplayMetrics().density);
    }

    public void setSelectedItemsListener(OnSelectedItemsListener l) {
        mListener = l;
    }

    /** Adds an item, checked, and loads its thumbnail in the background. */
    public void addItem(final MediaItem item) {
        // Null and already listed items are ignored, so an item appears at most once and gets one
        // load.
        if (item == null || mItems.contains(item)) return;
        mItems.add(item);
        mChecked.add(item);
        mAdapter.notifyDataSetChanged();
        // The job requests the item's image and shrinks it so its longer side is mThumbSize: a
        // 4000x3000 bitmap with mThumbSize 240 gets scale 0.06 and becomes 240x180, and the full
        // bitmap is recycled. Bitmaps that are already small enough are returned as they are.
        Future<Bitmap> task = mActivity.getThreadPool().submit(new ThreadPool.Job<Bitmap>() {
            @Override
            public Bitmap run(ThreadPool.JobContext jc) {
                Bitmap bitmap = item.requestImage(1).run(jc);
                if (bitmap == null || jc.isCancelled()) return null;
                float scale = Math.min(1f, mThumbSize / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
                if (scale >= 1f) return bitmap;
                // Each side is kept at 1 pixel or more so a very thin image still scales to a
                // valid bitmap.
                Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                bitmap.recycle();
                return thumb;
            }
        }, new FutureListener<Bitmap>() {
            @Override
            public void onFutureDone(final Future<Bitmap> future) {
                // This listener runs off the UI thread; the lists are touched only on the UI
                // thread, so the result is posted there.
                final Bitmap thumb = future.isCancelled() ? null : future.get();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removed even when the result is null, so mTasks holds only loads still
                        // pending.
                        mTasks.remove(future);
                        if (thumb == null) return;
                        // If releaseList emptied the list while this load ran, the late thumbnail
                        // has no row, so it is recycled instead of kept.
                        if (mItems.contains(item)) {
                            mThumbnails.put(item, thumb);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            thumb.recycle();
                        }
                    }
                });
            }
        });
        mTasks.add(task);
    }

    public boolean isShowingMaterialListPanel() {
        // Shown means built and VISIBLE; hide leaves the panel attached but GONE.
        return mPanel != null && mPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the panel when hidden, hides it otherwise. A negative offset docks it to the right edge,
     * a positive one to the left, with a width of |offset| pixels (a third of the screen for 0).
     */
    public void toggleMaterialListPanel(int offset) {
        if (isShowingMaterialListPanel()) {
            hide();
            return;
        }
        // The panel needs the activity's RelativeLayout with id gallery_root; without it nothing
        // is shown.
        RelativeLayout root = (RelativeLayout) mActivity.findViewById(R.id.gallery_root);
        if (root == null) {
            LogUtil.e(TAG, "no root layout for the material list");
            return;
        }
        if (mPanel == null) {
            mPanel = createPanel();
        }
        // Example: offset -400 gives a 400 px panel on the right; offset 0 on a 1080 px wide
        // screen gives 360 px, also on the right, since 0 counts as right-docked.
        int width = offset != 0 ? Math.abs(offset)
                : mActivity.getResources().getDisplayMetrics().widthPixels / 3;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(offset <= 0 ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
        // A view can have only one parent, so the panel is moved into root if it sits elsewhere;
        // when it is already in root only its layout params are replaced, so width and side can
        // change between toggles.
        if (mPanel.getParent() != root) {
            if (mPanel.getParent() != null) ((ViewGroup) mPanel.getParent()).removeView(mPanel);
            root.addView(mPanel, params);
        } else {
            mPanel.setLayoutParams(params);
        }
        mPanel.setVisibility(View.VISIBLE);
        // Slides in from the docked edge: it starts width pixels to the right of its place when
        // docked right, to the left when docked left, and ends in place.
        mPanel.startAnimation(new TranslateAnimation(offset <= 0 ? width : -width, 0, 0, 0));
        // Rebinds the rows in case check states or thumbnails changed while the panel was hidden.
        mAdapter.notifyDataSetChanged();
    }

    private LinearLayout createPanel() {
        LinearLayout panel = new LinearLayout(mActivity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Black with alpha 0xCC, about 80% opaque.
        panel.setBackgroundColor(0xCC000000);
        // the panel takes the touches over it, so they don't reach the page below
        panel.setClickable(true);

        ListView list = new ListView(mActivity);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mItems directly because rows map one to one onto it; remove
                // returns false for an unchecked item, which is then added, so each tap flips the
                // state.
                MediaItem item = mItems.get(position);
                if (!mChecked.remove(item)) mChecked.add(item);
                mAdapter.notifyDataSetChanged();
            }
        });
        // Zero height with weight 1 lets the list take all the space above the OK button.
        panel.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button ok = new Button(mActivity);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliverSelection();
            }
        });
        panel.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return panel;
    }

    private void deliverSelection() {
        // Built before releaseList clears mItems and mChecked, and by walking mItems, so the order
        // is the add order and not the hash set's order.
        MyArrayList<MediaItem> selected = new MyArrayList<MediaItem>();
        for (MediaItem item : mItems) {
            if (mChecked.contains(item)) selected.add(item);
        }
        releaseList();
        hide();
        // The listener runs after the list is emptied and the panel hidden, so items it adds start
        // a fresh list; an empty selection only closes the panel.
        if (mListener != null && !selected.isEmpty()) {
            mListener.onSelectedItems(selected);
        }
    }

    public void hide() {
        if (mPanel != null) {
            // Stops a running slide-in so the panel does not keep animating while GONE.
            mPanel.clearAnimation();
            mPanel.setVisibility(View.GONE);
        }
    }

    /** Empties the list, stops thumbnail loads and frees the thumbnails. */
    public void releaseList() {
        // Cancels over a copy, since a finishing load removes itself from mTasks; a cancelled load
        // that still reports gets a null result and only removes itself again.
        for (Future<Bitmap> task : new ArrayList<Future<Bitmap>>(mTasks)) {
            task.cancel();
        }
        mTasks.clear();
        for (Bitmap b : mThumbnails.values()) {
            if (b != null && !b.isRecycled()) b.recycle();
        }
        mThumbnails.clear();
        mItems.clear();
        mChecked.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Unlike hide, this detaches the panel from its parent and drops it, so the next toggle builds
     * a new one.
     */
    public void destroy() {
        releaseList();
        if (mPanel != null && mPanel.getParent() != null) {
            ((ViewGroup) mPanel.getParent()).removeView(mPanel);
        }
        mPanel = null;
    }

    /**
     * Adapter over mItems: the row id is the position, and each row view is built once with the
     * check box at child 0 and the image at child 1, then reused.
     */
    private final class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A reused row already holds the box and image at children 0 and 1; the casts below
            // rely on that layout.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(mActivity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                CheckBox check = new CheckBox(mActivity);
                // the row handles the click; the box only shows the state
                check.setClickable(false);
                check.setFocusable(false);
                row.addView(check);
                ImageView image = new ImageView(mActivity);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The image takes the rest of the row width and mThumbSize of height.
                row.addView(image, new LinearLayout.LayoutParams(0, mThumbSize, 1f));
            }
            MediaItem item = mItems.get(position);
            ((CheckBox) row.getChildAt(0)).setChecked(mChecked.contains(item));
            ImageView image = (ImageView) row.getChildAt(1);
            Bitmap thumb = mThumbnails.get(item);
            // A missing or recycled thumbnail shows as a dark grey box; the background is reset to
            // transparent when a thumbnail is present because a reused row may have shown grey
            // before.
            if (thumb != null && !thumb.isRecycled()) {
                image.setBackgroundColor(Color.TRANSPARENT);
                image.setImageBitmap(thumb);
            } else {
                image.setImageDrawable(null);
                image.setBackgroundColor(Color.DKGRAY);
            }
            return row;
        }
    }
}
