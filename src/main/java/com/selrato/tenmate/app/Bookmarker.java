package com.selrato.tenmate.app;

import android.content.Context;
import android.net.Uri;

import com.selrato.common.cache.BlobCache;
import com.selrato.common.cache.CacheManager;
import com.selrato.common.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Reads the playback positions that MoviePlayer stores in the "bookmark" cache: per video the
 * record is its uri (UTF), the position and the duration in ms, keyed by the uri's hash.
 */
public class Bookmarker {
    public final Context context;

    public Bookmarker(Context context) {
        this.context = context;
    }

    /**
     * The stored position in ms, or null when there is none.
     */
    public Integer getBookmark(Uri uri) {
        try {
            final BlobCache cache = CacheManager.getCache(context, "bookmark", 100, 10240, 1);
            final byte[] data = cache.lookup(uri.hashCode());
            if (data == null) {
                return null;
            }
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // Another uri with the same hash.
            if (!uri.toString().equals(dis.readUTF())) {
                return null;
            }
            return dis.readInt();
        } catch (Throwable t) {
            LogUtil.w("Bookmarker", "getBookmark failed", t);
        }
        return null;
    }
}
