package com.selrato.tenmate.fusionpictures.editor;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.R;
import com.selrato.tenmate.fusionpictures.editor.presets.ImagePreset;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The list of presets the user went through, with undo and redo over it, and the history and
 * image-state panels of the editor layout. Entries are kept oldest first.
 */
public class History {
    private final Context mContext;
    private final HistoryAdapter mAdapter;
    private MenuItem mUndoItem;
    private MenuItem mRedoItem;
    private MenuItem mResetItem;

    public History(Context context) {
        mContext = context;
        mAdapter = new HistoryAdapter(context);
        // The menu follows every change of the adapter (made here or by the panel controller).
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateMenuItems();
            }
        });
        ListView list = getHistoryList();
        if (list != null) {
            list.setAdapter(mAdapter);
        }
    }

    private View findPanel(int id) {
        return (mContext instanceof Activity) ? ((Activity) mContext).findViewById(id) : null;
    }

    /** The history panel is a list, or holds one. */
    private ListView getHistoryList() {
        return findList(findPanel(R.id.historyPanel));
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView list = findList(group.getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    public HistoryAdapter getAdapter() {
        return mAdapter;
    }

    public void addItem(ImagePreset preset) {
        mAdapter.addHistoryItem(preset);
    }

    /** The entry shown now (the last one unless undone). */
    public ImagePreset getLast() {
        return mAdapter.getLast();
    }

    public int undo() {
        return mAdapter.undo();
    }

    public int redo() {
        return mAdapter.redo();
    }

    /** Keeps only the entry shown now, as the new start of the history. */
    public void reset() {
        mAdapter.reset();
    }

    public void setMenuItems(MenuItem undo, MenuItem redo, MenuItem reset) {
        mUndoItem = undo;
        mRedoItem = redo;
        mResetItem = reset;
        updateMenuItems();
    }

    private void updateMenuItems() {
        if (mUndoItem != null) {
            mUndoItem.setEnabled(mAdapter.canUndo());
        }
        if (mRedoItem != null) {
            mRedoItem.setEnabled(mAdapter.canRedo());
        }
        if (mResetItem != null) {
            mResetItem.setEnabled(mAdapter.getHistoryCount() > 1);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        ListView list = getHistoryList();
        if (list != null) {
            list.setOnItemClickListener(l);
        }
    }

    public boolean isShowingHistoryPanel() {
        return isShown(R.id.historyPanel);
    }

    public boolean isShowingImageStatePanel() {
        return isShown(R.id.imageStatePanel);
    }

    private boolean isShown(int id) {
        View panel = findPanel(id);
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    public void toggleHistoryPanel(int offset) {
        togglePanel(R.id.historyPanel, R.id.imageStatePanel, offset);
    }

    public void toggleImageStatePanel(int offset) {
        togglePanel(R.id.imageStatePanel, R.id.historyPanel, offset);
    }

    /**
     * Shows or hides a side panel. The two panels share one place, so showing one hides the other.
     * A negative offset means the panel would cover the image: the main view is then moved by it
     * while the panel is shown.
     */
    private void togglePanel(int id, int otherId, int offset) {
        View panel = findPanel(id);
        if (panel == null) {
            LogUtil.w("History", "no panel to toggle");
            return;
        }
        boolean show = panel.getVisibility() != View.VISIBLE;
        View other = findPanel(otherId);
        if (show && other != null) {
            other.setVisibility(View.GONE);
        }
        panel.setVisibility(show ? View.VISIBLE : View.GONE);
        View mainImage = findPanel(R.id.mainView);
        if (mainImage != null && !isInside(panel, mainImage)) {
            mainImage.setTranslationX(show ? offset : 0);
        }
    }

    private static boolean isInside(View view, View group) {
        for (Object p = view; p instanceof View; p = ((View) p).getParent()) {
            if (p == group) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adapter over the history entries; it marks the entry shown now. Presets may be added from a
     * worker thread, so the list view sees a copy that is refreshed on the UI thread.
     */
    public static class HistoryAdapter extends BaseAdapter {
        private final Context mContext;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final Vector<ImagePreset> mItems = new Vector<ImagePreset>();
        private ArrayList<ImagePreset> mShown = new ArrayList<ImagePreset>();
        private int mCurrentPresetPosition = -1;

        public HistoryAdapter(Context context) {
            mContext = context;
        }

        /** Entries after the current one (undone ones) are dropped before a new one is added. */
        synchronized void addHistoryItem(ImagePreset preset) {
            if (preset == null) {
                return;
            }
            while (mItems.size() > mCurrentPresetPosition + 1) {
                mItems.remove(mItems.size() - 1);
            }
            mItems.add(preset);
            mCurrentPresetPosition = mItems.size() - 1;
            changed();
        }

        /** Publishes the entries to the list view, on the UI thread. */
        private void changed() {
            Runnable publish = new Runnable() {
                @Override
                public void run() {
                    mShown = new ArrayList<ImagePreset>(mItems);
                    notifyDataSetChanged();
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                publish.run();
            } else {
                mHandler.post(publish);
            }
        }

        @Override
        public int getCount() {
            return mShown.size();
        }

        /** Number of entries, including those not yet shown in the list. */
        public int getHistoryCount() {
            return mItems.size();
        }

        @Override
        public ImagePreset getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public synchronized ImagePreset getLast() {
            if (mCurrentPresetPosition < 0 || mCurrentPresetPosition >= mItems.size()) {
                return null;
            }
            return mItems.get(mCurrentPresetPosition);
        }

        public synchronized void setCurrentPreset(int position) {
            if (position >= 0 && position < mItems.size()) {
                mCurrentPresetPosition = position;
                changed();
            }
        }

        synchronized boolean canUndo() {
            return mCurrentPresetPosition > 0;
        }

        synchronized boolean canRedo() {
            return mCurrentPresetPosition < mItems.size() - 1;
        }

        /** Steps back one entry (never before the first) and returns its position. */
        public synchronized int undo() {
            if (canUndo()) {
                mCurrentPresetPosition--;
                changed();
            }
            return Math.max(mCurrentPresetPosition, 0);
        }

        /** Steps forward one undone entry and returns its position. */
        public synchronized int redo() {
            if (canRedo()) {
                mCurrentPresetPosition++;
                changed();
            }
            return Math.max(mCurrentPresetPosition, 0);
        }

        synchronized void reset() {
            ImagePreset current = getLast();
            mItems.clear();
            mCurrentPresetPosition = -1;
            if (current != null) {
                mItems.add(current);
                mCurrentPresetPosition = 0;
            }
            changed();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text = (convertView instanceof TextView) ? (TextView) convertView
                    : (TextView) LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
            ImagePreset preset = mShown.get(position);
            text.setText(preset.historyName());
            // Undone entries are greyed, the current one is marked.
            text.setTextColor(position > mCurrentPresetPosition ? Color.GRAY : Color.WHITE);
            text.setSelected(position == mCurrentPresetPosition);
            return text;
        }
    }
}
