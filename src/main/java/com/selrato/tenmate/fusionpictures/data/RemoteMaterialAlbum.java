/*
 * Exposes a remote list of materials, held as a JSON array, as a leaf MediaSet. getMediaItem turns
 * a slice of the array into RemoteMaterial objects through loadOrUpdateItem, which reuses the
 * object DataManager already holds for that path and refreshes it from the JSON.
 * updateListIfNecessary asks RemoteMaterialSource for a newer list in the background, swaps it in
 * and signals a change through changeNotifier. reload then bumps the data version and clears the
 * cached count when the notifier is dirty.
 */
package com.selrato.tenmate.fusionpictures.data;

import android.content.res.Resources;
import android.net.Uri;

import com.selrato.common.data.Path;
import com.selrato.common.task.Future;
import com.selrato.common.task.FutureListener;
import com.selrato.common.util.GraphicsUtil;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.Constant;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.data.ChangeNotifier;
import com.selrato.tenmate.data.DataManager;
import com.selrato.tenmate.data.MediaSet;
import com.selrato.tenmate.fusionpictures.data.source.RemoteMaterialSource;
import com.selrato.tenmate.fusionpictures.state.MaterialAlbumPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteMaterialAlbum extends MediaSet {

    private final GalleryApp app;
    private final String name;
    private final boolean videoSupported;
    private final Path path;
    private final Uri contentUri;
    public final static int LIST_NAME_ID = R.string.list_new_label;
    private final ChangeNotifier changeNotifier;
    /**
     * -1 means not yet counted; getMediaItemCount fills it and reload clears it.
     */
    private int cachedItemCount = -1;
    private int listType;
    private JSONArray items;
    /**
     * Path of the default list, built from Constant.JSON_LIST_URL with the application/json type.
     */
    public final static Path getDefaultMediaPath() {
        return RemoteMaterialSource.getPathFromUri(Uri.parse(Constant.JSON_LIST_URL),
                "application/json");
    }
    public RemoteMaterialAlbum(Path path, GalleryApp application, JSONArray list, boolean videoSupported) {
        // Uses list type 0.
        this(path, application, list, videoSupported, 0);
    }

    public RemoteMaterialAlbum(Path path, GalleryApp application, JSONArray list
            , boolean videoSupported, int listType) {
        super(path, nextVersionNumber());
        app = application;
        this.path = path;
        // getLocalizedName returns its fallback, so the name is always the LIST_NAME_ID string.
        name = getLocalizedName(application.getResources(), null, application.getAndroidContext().getString(LIST_NAME_ID));
        this.videoSupported = videoSupported;
        this.listType = listType;
        items = list;
        contentUri = RemoteMaterialSource.getUriFromPath(path);
        changeNotifier = new ChangeNotifier(this, contentUri, app);
    }

    @Override
    public boolean isCameraRoll() {
        return false;
    }

    public Uri getContentUri() {
        return contentUri;
    }

    /**
     * The listener runs when the fetch completes and does nothing on a null result; a missing
     * newList is logged. The count is read before and after the swap, but the cached value is
     * reset only in reload, so the new length appears after a reload that follows the change. page
     * may be null; otherwise its dialog is dismissed once the swap succeeds.
     */
    public void updateListIfNecessary(final MaterialAlbumPage page) {
        RemoteMaterialSource source = new RemoteMaterialSource(app);
        source.refreshListIfNeeded(new FutureListener<JSONObject>() {
            @Override
            public final void onFutureDone(Future<JSONObject> future) {
                JSONObject json = future.get();
                if(json!=null) {
                    try {
                        getMediaItemCount();
                        JSONArray tempList = json.getJSONArray("newList");
                        if (tempList != null) {
                            items = tempList;
                            getMediaItemCount();
                            changeNotifier.fakeChange();
                            if(page != null) {
                                page.dismissDialog();
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e("RemoteMaterialAlbum", "updateIfNecessary:", e);
                    }
                }
            }
        });
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        DataManager dm = app.getDataManager();
        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        GraphicsUtil.assertNotInRenderThread();
        if(items != null) {
            try {
                for (int i = start; i < start + count && i < items.length(); ++i) {
                    JSONObject itemJSON = items.getJSONObject(i);
                    MediaItem mediaItem = loadOrUpdateItem(itemJSON, dm, app, videoSupported);
                    result.add(mediaItem);
                }
            } catch(Exception e) {
                LogUtil.e("RemoteMaterialAlbum", "getMediaItem", e);
            }
        }
        return result;
    }

    /**
     * Lookup, creation and update all run while holding DataManager.LOCK. An existing object is
     * updated in place, and a new one is created only when videoSupported is true. Any failure,
     * including a cached object that is not a RemoteMaterial, yields null.
     */
    private static MediaItem loadOrUpdateItem(JSONObject itemJSON,
                                              DataManager dm, GalleryApp app, boolean videoSupported) {
        RemoteMaterial mediaItem;
        synchronized(DataManager.LOCK) {
            try {
                mediaItem = (RemoteMaterial) dm.peekMediaObject(
                        RemoteMaterial.getPathFromJsonObject(itemJSON));
                if (mediaItem == null) {
                    if (videoSupported) {
                        // A RemoteMaterial object is being created.
                        mediaItem = new RemoteMaterial(app, itemJSON);
                    } else {
                        mediaItem = null;
                        LogUtil.e("RemoteMaterialAlbum", "error: video not supported:");
                        Thread.dumpStack();
                    }
                } else {
                    mediaItem.updateContent(itemJSON);
                }
            } catch (Exception e) {
                LogUtil.e("RemoteMaterialAlbum", "loadOrUpdateItem", e);
                mediaItem = null;
            }
        }
        return mediaItem;
    }

    /**
     * Returns an array the same length as the input, with null wherever an object could not be
     * loaded. videoSupported is passed as true, so absent objects are created rather than skipped.
     */
    static public MediaItem[] getMediaItemByJsonObjects(GalleryApp app, ArrayList<JSONObject> jsonObjs) {
        MediaItem[] result = new MediaItem[jsonObjs.size()];
        if(!jsonObjs.isEmpty()) {
            DataManager dm = app.getDataManager();
            try {
                for (int i = 0, size = jsonObjs.size(); i < size; ++i) {
                    JSONObject json = jsonObjs.get(i);
                    result[i] = loadOrUpdateItem(json, dm, app, true);
                }
            } catch (Exception e) {
                LogUtil.e("RemoteMaterialAlbum", "getMediaItemByJsonObjects", e);
            }
        }
        return result;
    }

    @Override
    public int getMediaItemCount() {
        // Computed once from the array length and reused until reload resets it; stays -1 while
        // items is null.
        if(cachedItemCount == -1 && items!=null) {
            cachedItemCount = items.length();
        }
        return cachedItemCount;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long reload() {
        // When nothing changed, the old version is returned, so a caller comparing versions sees
        // new data only after a change.
        if(changeNotifier.isDirty()) {
            mDataVersion = nextVersionNumber();
            cachedItemCount = -1;
        }
        return mDataVersion;
    }

    @Override
    public int getSupportedOperations() {
        return 1029;
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    public static String getLocalizedName(Resources res, String name, String fallback) {
        // Ignores res and name and returns fallback.
        return fallback;
    }
}
