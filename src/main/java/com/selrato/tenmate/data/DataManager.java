package com.selrato.tenmate.data;

import android.net.Uri;

import com.selrato.common.data.MediaObject;
import com.selrato.common.data.Path;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.data.source.LocalMaterialSource;
import com.selrato.tenmate.data.source.LocalSource;
import com.selrato.tenmate.data.source.MediaSource;
import com.selrato.tenmate.data.source.UriSource;
import com.selrato.tenmate.fusionpictures.data.LocalMaterialAlbum;
import com.selrato.tenmate.fusionpictures.data.RemoteMaterialAlbum;
import com.selrato.tenmate.fusionpictures.data.source.GarageSource;
import com.selrato.tenmate.fusionpictures.data.source.RemoteMaterialSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Resolves media paths ("/prefix/...") to media objects through the source of the prefix, and
 * keeps each created object while it is in use, so one path gives one object.
 */
public class DataManager {
    private static final String TAG = "DataManager";

    /** Held while a lookup and a creation must go together. */
    public static final Object LOCK = new Object();

    /** Type bits of getTopSetPath. */
    public static final int INCLUDE_LOCAL_ONLY = 4;
    public static final int INCLUDE_MATERIAL = 16;
    public static final int INCLUDE_REMOTE_MATERIAL = 32;

    private final GalleryApp mApplication;
    // Sources in the order findPathByUri asks them; UriSource takes any content or file uri, so
    // it comes last.
    private final LinkedHashMap<String, MediaSource> mSourceMap = new LinkedHashMap<String, MediaSource>();
    private final HashMap<String, WeakReference<MediaObject>> mObjects =
            new HashMap<String, WeakReference<MediaObject>>();
    private int mActiveCount = 0;

    public DataManager(GalleryApp application) {
        mApplication = application;
        addSource(new LocalSource(application));
        addSource(new LocalMaterialSource(application));
        addSource(new GarageSource(application));
        addSource(new RemoteMaterialSource(application));
        addSource(new UriSource(application));
    }

    private void addSource(MediaSource source) {
        mSourceMap.put(source.getPrefix(), source);
    }

    public MediaSource getSource(String prefix) {
        return mSourceMap.get(prefix);
    }

    /**
     * Path of the top media set for the type bits: the remote list for INCLUDE_REMOTE_MATERIAL,
     * otherwise the album of all local materials.
     */
    public String getTopSetPath(int typeBits) {
        if ((typeBits & INCLUDE_REMOTE_MATERIAL) != 0) {
            return String.valueOf(RemoteMaterialAlbum.getDefaultMediaPath());
        }
        return LocalMaterialAlbum.getDefaultMediaPath(mApplication.getAndroidContext());
    }

    /**
     * The object already created for the path, or null.
     */
    public MediaObject peekMediaObject(Path path) {
        if (path == null) {
            return null;
        }
        synchronized (LOCK) {
            WeakReference<MediaObject> ref = mObjects.get(path.toString());
            return (ref == null) ? null : ref.get();
        }
    }

    /**
     * Keeps an object made outside getMediaObject (the remote album makes its items), so its path
     * gives that object.
     */
    public void register(MediaObject object) {
        synchronized (LOCK) {
            mObjects.put(object.getPath().toString(), new WeakReference<MediaObject>(object));
        }
    }

    /**
     * Returns null for a null path, a path of no known source, or one its source cannot create.
     */
    public MediaObject getMediaObject(Path path) {
        if (path == null) {
            return null;
        }
        synchronized (LOCK) {
            MediaObject object = peekMediaObject(path);
            if (object != null) {
                return object;
            }
            MediaSource source = mSourceMap.get(getPrefix(path.toString()));
            if (source == null) {
                LogUtil.w(TAG, "cannot find media source for path: " + path);
                return null;
            }
            try {
                object = source.createMediaObject(path);
            } catch (Throwable t) {
                LogUtil.w(TAG, "exception in creating media object: " + path, t);
                object = null;
            }
            if (object != null) {
                mObjects.put(path.toString(), new WeakReference<MediaObject>(object));
            }
            return object;
        }
    }

    /**
     * A media path, or else the path of a local file (as fusion info lists materials); null when
     * it is neither.
     */
    public MediaObject getMediaObject(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        if (mSourceMap.containsKey(getPrefix(s))) {
            return getMediaObject(Path.fromString(s));
        }
        if (new File(s).isFile()) {
            return getMediaObject(findPathByUri(Uri.fromFile(new File(s)), null));
        }
        return null;
    }

    public MediaObject getMediaObject(Uri uri) {
        return (uri == null) ? null : getMediaObject(findPathByUri(uri, null));
    }

    /**
     * Asks each source in turn; null when none knows the uri.
     */
    public Path findPathByUri(Uri uri, String type) {
        if (uri == null) {
            return null;
        }
        for (MediaSource source : new ArrayList<MediaSource>(mSourceMap.values())) {
            try {
                Path path = source.findPathByUri(uri, type);
                if (path != null) {
                    return path;
                }
            } catch (Exception e) {
                LogUtil.w(TAG, "findPathByUri: " + source.getPrefix() + ", " + uri, e);
            }
        }
        return null;
    }

    public void resume() {
        if (++mActiveCount == 1) {
            for (MediaSource source : mSourceMap.values()) {
                source.resume();
            }
        }
    }

    public void pause() {
        if (--mActiveCount == 0) {
            for (MediaSource source : mSourceMap.values()) {
                source.pause();
            }
        }
    }

    /**
     * First segment of "/prefix/...".
     */
    private static String getPrefix(String path) {
        if (!path.startsWith("/")) {
            return "";
        }
        int end = path.indexOf('/', 1);
        return (end < 0) ? path.substring(1) : path.substring(1, end);
    }
}
