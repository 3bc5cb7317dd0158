package com.selrato.tenmate.data.source;

import android.net.Uri;

import com.selrato.common.data.MediaObject;
import com.selrato.common.data.Path;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.data.MediaSet;

import java.util.ArrayList;

/**
 * Creates the media objects of the paths under one prefix ("/prefix/..."). DataManager picks the
 * source by the first segment of a path.
 */
public abstract class MediaSource {
    private final String mPrefix;

    protected MediaSource(String prefix) {
        mPrefix = prefix;
    }

    public String getPrefix() {
        return mPrefix;
    }

    /**
     * Returns null when the path names nothing this source knows.
     */
    public abstract MediaObject createMediaObject(Path path);

    /**
     * Returns null when the uri does not belong to this source.
     */
    public Path findPathByUri(Uri uri, String type) {
        return null;
    }

    /**
     * Hands each listed item to the consumer under its id; items that cannot be created are
     * skipped.
     */
    public void mapMediaItems(ArrayList<PathId> list, MediaSet.ItemConsumer consumer) {
        for (PathId pid : list) {
            MediaObject object = createMediaObject(pid.path);
            if (object instanceof MediaItem) {
                consumer.consume(pid.id, (MediaItem) object);
            }
        }
    }

    public void resume() {
    }

    public void pause() {
    }

    /**
     * A path with the index the caller gave it.
     */
    public static class PathId {
        public PathId(Path path, int id) {
            this.path = path;
            this.id = id;
        }

        public Path path;
        public int id;
    }
}
