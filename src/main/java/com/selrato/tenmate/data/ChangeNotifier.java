package com.selrato.tenmate.data;

import android.database.ContentObserver;
import android.net.Uri;

import com.selrato.tenmate.app.GalleryApp;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches a content uri for a media set: a change marks the set dirty and tells its listeners.
 * isDirty() reports and clears the mark, so a set reloads once per change.
 */
public class ChangeNotifier {
    private final MediaSet mMediaSet;
    // Starts dirty so the first reload loads the content.
    private final AtomicBoolean mContentDirty = new AtomicBoolean(true);

    public ChangeNotifier(MediaSet set, Uri uri, GalleryApp app) {
        mMediaSet = set;
        if (uri != null) {
            app.getContentResolver().registerContentObserver(uri, true, new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    ChangeNotifier.this.onChange();
                }
            });
        }
    }

    public boolean isDirty() {
        return mContentDirty.compareAndSet(true, false);
    }

    /**
     * Marks the set changed without a notification from the content resolver.
     */
    public void fakeChange() {
        onChange();
    }

    protected void onChange() {
        if (mContentDirty.compareAndSet(false, true)) {
            mMediaSet.notifyContentChanged();
        }
    }
}
