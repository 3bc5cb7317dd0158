package com.selrato.common.cache;

import android.content.Context;

import com.selrato.common.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Hands out one BlobCache per directory: the name under the context's cache directory.
 */
public class CacheManager {
    private static final String TAG = "CacheManager";
    private static final HashMap<String, BlobCache> sCacheMap = new HashMap<String, BlobCache>();

    private CacheManager() {
    }

    /** The cache called name, or null when it cannot be opened. */
    public static BlobCache getCache(Context context, String name, int maxEntries, int maxBytes,
            int version) {
        synchronized (sCacheMap) {
            File dir = new File(context.getCacheDir(), "blobcache/" + name);
            BlobCache cache = sCacheMap.get(dir.getPath());
            if (cache == null) {
                try {
                    cache = new BlobCache(dir, maxEntries, maxBytes, version);
                    sCacheMap.put(dir.getPath(), cache);
                } catch (IOException e) {
                    LogUtil.e(TAG, "cannot open cache " + name, e);
                }
            }
            return cache;
        }
    }
}
