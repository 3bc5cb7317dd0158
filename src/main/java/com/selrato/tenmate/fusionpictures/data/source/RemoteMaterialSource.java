/*
 * Resolves paths under "remote_material" to remote material albums and items, backed by a JSON
 * list that a shared static JsonListLoader downloads. refreshListIfNeeded cancels any running load
 * and submits a new one on the app thread pool. When the load finishes, it stores the "newList"
 * array and the "created" time in static fields, wakes waiters on the future and calls the
 * caller's listener. createMediaObject and the item-mapping methods read that static array: item
 * paths carry a URL-encoded content URL that is looked up by "contentUrl", and batched mapping
 * indexes the array by path id. findPathByUri and getPathFromUri go the other way, building album
 * paths from URIs whose type is JSON or text.
 */
package com.selrato.tenmate.fusionpictures.data.source;

import android.content.DialogInterface;
import android.net.Uri;
import android.text.format.Time;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.selrato.common.data.MediaObject;
import com.selrato.common.data.Path;
import com.selrato.common.data.PathMatcher;
import com.selrato.common.task.Future;
import com.selrato.common.task.FutureListener;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.app.Constant;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.data.MediaSet;
import com.selrato.tenmate.data.source.MediaSource;
import com.selrato.tenmate.fusionpictures.data.RemoteMaterial;
import com.selrato.tenmate.fusionpictures.data.RemoteMaterialAlbum;
import com.selrato.tenmate.fusionpictures.util.JsonListLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteMaterialSource extends MediaSource {
    public static final String PATH_PREFIX = "remote_material";
    /**
     * Entries are matched with two segments after a base path, and getUriFromPath decodes the
     * second-to-last one. For example, in "/remote_material/material/item/<encoded uri>/<x>" the
     * URI is the "<encoded uri>" segment.
     */
    public static final String REMOTE_MATERIAL_BASE_PATH = "/" + PATH_PREFIX + "/material/item";
    public static final String REMOTE_MATERIAL_ALBUM_BASE_PATH = "/" + PATH_PREFIX + "/material_album";
    public static final String REMOTE_HOT_MATERIAL_BASE_PATH = "/" + PATH_PREFIX + "/hot_material/item";
    public static final String REMOTE_HOT_MATERIAL_ALBUM_BASE_PATH = "/" + PATH_PREFIX + "/hot_material";
    public static final String REMOTE_MATERIAL_ALL_PATH = "/" + PATH_PREFIX + "/material_all";

    private static final int REMOTE_MATERIAL = 1;
    private static final int REMOTE_MATERIAL_ALBUM = 2;
    private static final int REMOTE_MATERIAL_ITEM = 3;
    private static final int REMOTE_HOT_MATERIAL_ALBUM = 8;
    private static final int REMOTE_HOT_MATERIAL_ITEM = 9;

    public static final String JSON_KEY_NEW_LIST = "newList";
    public static final String JSON_KEY_CONTENT_URL = "contentUrl";
    public static final String JSON_KEY_CREATED = "created";
    public static final String TYPE_JSON = "application/json";
    public static final String TYPE_TEXT_ANY = "text/";

    public static final String KEY_BUCKET_ID = "bucketId";

    private PathMatcher pathMatcher;
    private GalleryApp app;

    /**
     * These are static, so every instance shares them. The load callback writes the first two, and
     * the rest of the class reads them.
     */
    private static Time createdTime;
    private static JSONArray newMaterials;
    private static JsonListLoader jsonLoader;
    private static Future<JSONObject> refreshFuture;

    public RemoteMaterialSource(GalleryApp app) {
        super(PATH_PREFIX);
        this.app = app;
        // The loader is built only once, using the app of the first instance constructed and
        // Constant.JSON_LIST_URL.
        if(jsonLoader == null) {
            jsonLoader = new JsonListLoader(this.app, Constant.JSON_LIST_URL);
        }
        pathMatcher = new PathMatcher();
        pathMatcher.add(REMOTE_MATERIAL_BASE_PATH + "/*/*", REMOTE_MATERIAL_ITEM);
        pathMatcher.add(REMOTE_MATERIAL_ALBUM_BASE_PATH + "/*/*", REMOTE_MATERIAL_ALBUM);

        pathMatcher.add(REMOTE_HOT_MATERIAL_ALBUM_BASE_PATH + "/*/*", REMOTE_HOT_MATERIAL_ALBUM);
        pathMatcher.add(REMOTE_HOT_MATERIAL_BASE_PATH + "/*/*", REMOTE_HOT_MATERIAL_ITEM);

        // This matches the bare base path only. createMediaObject has no case for this code, so
        // such a path ends in its "bad path" exception, which is logged, and null is returned.
        pathMatcher.add(REMOTE_MATERIAL_BASE_PATH, REMOTE_MATERIAL);
    }

    public Future<JSONObject> refreshListIfNeeded(final FutureListener<JSONObject> listener) {
        // A running load is cancelled and then waited on, so the caller blocks until the old job
        // has ended before a new one is submitted.
        if(refreshFuture != null && !refreshFuture.isDone()) {
            refreshFuture.cancel();
            refreshFuture.waitDone();
        }

        // The new future is stored in the shared static field and also returned, so other methods
        // lock on and cancel the most recent load.
        return refreshFuture = app.getThreadPool().submit(jsonLoader.getLoadJob(), new FutureListener<JSONObject>() {

            /** called when the job is finished, */
            @Override
            public final void onFutureDone(Future<JSONObject> future) {
                // Waiters on this future's monitor are woken by notifyAll whether the load
                // succeeded, failed or was cancelled. The future is the one passed in: the job
                // may end before submit returns and refreshFuture is set.
                synchronized (future) {
                    final JSONObject json = future.get();
                    // When json is null, maybe load error or load cancel.
                    if(json == null) {
                        future.notifyAll();
                    } else {
                        if(createdTime == null)
                            createdTime = new Time();
                        try {
                            // If the array lookup throws, both static values keep their previous
                            // contents. If only the time lookup throws, the array has already been
                            // replaced.
                            newMaterials = json.getJSONArray(JSON_KEY_NEW_LIST);
                            // "created" holds seconds and Time.set takes milliseconds, so
                            // 1400000000 becomes 1400000000000.
                            createdTime.set(json.getLong(JSON_KEY_CREATED) * 1000);
                        } catch (Exception e) {
                            LogUtil.e("RemoteMaterialSource", "<init>(loadJsonJob)", e);
                        } finally {
                            // The finally block wakes waiters even when parsing fails, matching
                            // the null-result branch above.
                            future.notifyAll();
                        }

                    }
                    // The listener runs while this future's monitor is still held, and it is
                    // called for null results too.
                    if(listener != null)
                        listener.onFutureDone(future);
                }
            }
        });
    }

    /**
     * Performs a linear, case-insensitive search of the loaded array by "contentUrl". An entry
     * that fails to parse is logged and skipped. The method returns null before any list has
     * loaded, for a null URI, or when nothing matches.
     */
    public JSONObject getJsonObjectFromPath(final String remoteUri) {
        if(newMaterials != null && remoteUri != null) {
            for(int i = 0; i < newMaterials.length(); i++) {
                try {
                    JSONObject jsonItem = newMaterials.getJSONObject(i);
                    if(jsonItem != null && remoteUri.equalsIgnoreCase(jsonItem.getString(JSON_KEY_CONTENT_URL))) {
                        return jsonItem;
                    }
                } catch (Exception e) {
                    LogUtil.e("RemoteMaterialSource", "getJsonObjectFromPath", e);
                }
            }
        }
        return null;
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        try {
            switch(pathMatcher.match(path)) {
                case REMOTE_HOT_MATERIAL_ALBUM:
                case REMOTE_MATERIAL_ALBUM:
                    // The album receives whatever array is loaded now, which is null before the
                    // first successful load.
                    return new RemoteMaterialAlbum(path, app, newMaterials, true);
                case REMOTE_HOT_MATERIAL_ITEM:
                case REMOTE_MATERIAL_ITEM:
                    // If the URI cannot be decoded, getUriFromPath returns null and toString
                    // throws. The catch below then logs the error and returns null.
                    JSONObject jsonItem = getJsonObjectFromPath(getUriFromPath(path).toString());
                    return jsonItem == null ? null : new RemoteMaterial(app, jsonItem);
            }
            throw new RuntimeException("bad path: " + path);
        } catch (Exception e) {
            LogUtil.e("RemoteMaterialSource", "createMediaObject", e);
        }

        return null;
    }

    public static Path getPathFromUri(Uri uri, String type) {
        Path ret = null;
        try {
            if(type == null || ("image/*".equals(type) && type.startsWith("image/")))
                ret = RemoteMaterial.getPathFromContentUri(uri, type);
            else if(type.startsWith(TYPE_JSON) || type.startsWith(TYPE_TEXT_ANY)) {
                try {
                    ret = Path.fromString(REMOTE_MATERIAL_ALBUM_BASE_PATH + "/" + URLEncoder.encode(uri.toString(), "utf-8") + "/" + URLEncoder.encode(type, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this encoding failure cannot
                    // occur.
                    throw new AssertionError(e);
                }
            }
        } catch (Exception e) {
            LogUtil.e("RemoteMaterialSource", "getUriFromPath:", e);
        }
        return ret;
    }

    public static Uri getUriFromPath(Path path) {
        Uri ret = null;
        try {
            ret = Uri.parse(URLDecoder.decode(path.getParent().getSuffix(), "utf-8"));
        } catch (Exception e) {
            LogUtil.e("RemoteMaterialSource", "getUriFromPath:", e);
        }
        return ret;
    }

    @Override
    public Path findPathByUri(Uri uri, String type) {
        String mimeType = null;
        if("file".equals(uri.getScheme())) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

            mimeType = "data".equals(extension) ? "image/png" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

        }
        if(mimeType == null) {
            mimeType = app.getContentResolver().getType(uri);
            if(mimeType == null)
                mimeType = "image/*";
        }
        // Only schemes starting with "http" produce a path, and every other scheme gives null.
        if(uri != null && uri.getScheme() != null && uri.getScheme().startsWith("http")) {
            Path ret = null;
            if("image/*".equals(type) && mimeType != null && mimeType.startsWith("image/"))
                ret = RemoteMaterial.getPathFromContentUri(uri, mimeType);
            else if(mimeType.startsWith(TYPE_JSON) || mimeType.startsWith(TYPE_TEXT_ANY)) {
                // refreshFuture is null until a first refresh, so the class is locked instead.
                synchronized (RemoteMaterialSource.class) {
                    try {
                        ret = Path.fromString(REMOTE_MATERIAL_ALBUM_BASE_PATH + "/" + URLEncoder.encode(uri.toString(), "utf-8") + "/" + URLEncoder.encode(mimeType, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            return ret;
        } else
            return null;
    }

    @Override
    public void mapMediaItems(ArrayList<PathId> list, MediaSet.ItemConsumer consumer) {
        // refreshListIfNeeded must have run at least once, because locking a null refreshFuture
        // throws NullPointerException. Holding this monitor keeps mapping from overlapping the
        // current load's callback.
        synchronized (refreshFuture) {
            ArrayList<PathId> imageList = new ArrayList<PathId>();
            final int n = list.size();
            for(int i = 0; i < n; i++) {
                PathId pid = list.get(i);
                // Keeps only entries whose parent matches the plain item base path, ignoring case.
                // Hot-material items are not kept.
                if(pid.path.getParent().equalsIgnoreCase(REMOTE_MATERIAL_BASE_PATH))
                    imageList.add(pid);
            }
            processMapMediaItems(imageList, consumer);
        }
    }

    private void processMapMediaItems(ArrayList<PathId> imageList, MediaSet.ItemConsumer consumer) {
        ArrayList<JSONObject> jsonObjects;
        PathId pid;
        MediaItem[] mediaItems;
        final int size = imageList.size();
        // items whose ids lie within 500 of the first one are loaded as one batch
        for(int i = 0; i < size; ) {
            pid = imageList.get(i);
            jsonObjects = new ArrayList<JSONObject>();

            final int topId = pid.id;
            try {
                jsonObjects.add(newMaterials.getJSONObject(topId));
                int end = i + 1;
                for(; end < size; end++) {
                    PathId sid = imageList.get(end);
                    // Only the difference from the batch's first id is checked, so a smaller id
                    // gives a negative difference and also joins the batch.
                    if(sid.id - topId < 500)
                        jsonObjects.add(newMaterials.getJSONObject(sid.id));
                    else
                        break;
                }
                mediaItems = RemoteMaterialAlbum.getMediaItemByJsonObjects(app, jsonObjects);
                for(int m = i; m < end; m++)
                    consumer.consume(imageList.get(m).id, mediaItems[m - i]);
                i = end;
            } catch (Exception e) {
                LogUtil.e("RemoteMaterialSource", "processMapMediaItems", e);
                // A failure drops the whole batch but advances by only one entry, so the entries
                // after the failing one are tried again in a new batch.
                i++;
            }
        }
    }

    @Override
    public void resume() {
        super.resume();
        if(refreshFuture != null) {
            // Taking the monitor makes resume wait for a load callback that is currently running.
            synchronized (refreshFuture) {
                MyDebugUtils.isDebug(app.getAndroidContext());
            }
        }
    }

    @Override
    public synchronized void pause() {

        // super.pause is called only when a refresh has been started, and it runs under the
        // future's monitor before the load is cancelled.
        if(refreshFuture != null) {
            synchronized (refreshFuture) {
                super.pause();
            }
            refreshFuture.cancel();
        }
    }

    /**
     * Before the listener fires, an instance must have been constructed, since the toast uses the
     * static loader's application context. The listener cancels and waits on the running load in
     * the same way refreshListIfNeeded does, then shows a short toast.
     */
    public static DialogInterface.OnCancelListener getOnCanceledListener() {
        return new DialogInterface.OnCancelListener() {
            /**
             * This method will be invoked when the dialog is canceled.
             * 
             * @param dialog
             *            The dialog that was canceled will be passed into the method.
             */
            @Override
            public final void onCancel(DialogInterface dialog) {
                if(refreshFuture != null && !refreshFuture.isDone()) {
                    refreshFuture.cancel();
                    refreshFuture.waitDone();
                }
                Toast.makeText(jsonLoader.getApplication().getAndroidContext(), "ロードをキャンセルしました", Toast.LENGTH_SHORT).show();
            }
        };
    }
}
