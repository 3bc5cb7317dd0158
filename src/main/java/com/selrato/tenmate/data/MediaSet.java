package com.selrato.tenmate.data;

import com.selrato.common.data.MediaObject;
import com.selrato.common.data.Path;
import com.selrato.glview.media.MediaItem;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A set of media items. reload() checks for changes and returns the data version, which moves on
 * whenever the content has changed.
 */
public abstract class MediaSet extends MediaObject {

    public interface ItemConsumer {
        void consume(int index, MediaItem item);
    }

    /**
     * Told when the content of the set may have changed; the listener then calls reload().
     */
    public interface ContentListener {
        void onContentDirty();
    }

    private final CopyOnWriteArrayList<ContentListener> mListeners =
            new CopyOnWriteArrayList<ContentListener>();

    public MediaSet(Path path, long version) {
        super(path, version);
    }

    public int getMediaItemCount() {
        return 0;
    }

    /**
     * Items from start, at most count of them.
     */
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        return new ArrayList<MediaItem>();
    }

    public abstract String getName();

    public boolean isCameraRoll() {
        return false;
    }

    public boolean isLeafAlbum() {
        return false;
    }

    public abstract long reload();

    public void addContentListener(ContentListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeContentListener(ContentListener listener) {
        mListeners.remove(listener);
    }

    public void notifyContentChanged() {
        for (ContentListener listener : mListeners) {
            listener.onContentDirty();
        }
    }
}
