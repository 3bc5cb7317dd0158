/*
 * Lists the saved materials of one bucket from the content database, newest first, narrowed by a
 * storage filter chosen from the kind. The constructor builds the selection once, and both
 * getMediaItem and getMediaItemCount query with it. Each row becomes the LocalMaterial that
 * DataManager keeps for its row-id path, refreshed from that row. Table changes are passed on as a
 * change of LocalMaterial.CONTENT_URI. reload asks the notifier watching that URI whether anything
 * changed, and only then moves the data version on and drops the cached count.
 */
package com.selrato.tenmate.fusionpictures.data;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.selrato.common.data.Path;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.data.ChangeNotifier;
import com.selrato.tenmate.data.DataManager;
import com.selrato.tenmate.data.MediaSet;
import com.selrato.tenmate.fusionpictures.data.MaterialDatabaseHelper.Columns;
import com.selrato.tenmate.fusionpictures.data.source.GarageSource;

import java.util.ArrayList;

/**
 * The saved materials of one bucket, newest first, filtered by where they are kept (the
 * GarageSource kind): all, only on the device, on Google Drive, or privately / publicly there.
 */
public class LocalMaterialAlbum extends MediaSet {
    private static final String TAG = "LocalMaterialAlbum";
    // newest first
    private static final String ORDER = Columns.DATE_MODIFIED + " DESC, " + Columns.ID + " DESC";

    private final GalleryApp mApplication;
    private final int mBucketId;
    private final boolean mIsImage;
    private final int mKind;
    private final String mWhere;
    private final String[] mWhereArgs;
    private final ChangeNotifier mNotifier;
    /**
     * Row count for the selection; -1 means not counted yet, and reload puts it back to -1 after a
     * change.
     */
    private int mCachedCount = -1;

    public LocalMaterialAlbum(Path path, GalleryApp application, int bucketId, boolean isImage, int kind) {
        super(path, nextVersionNumber());
        mApplication = application;
        mBucketId = bucketId;
        mIsImage = isImage;
        mKind = kind;
        String bucket = String.valueOf(bucketId);
        // Where the materials are kept: compared with op to state; no op for all of them.
        String op = null;
        int state = 0;
        // The kind picks the filter on ON_GOOGLE_DRIVE. LOCAL keeps rows equal to ON_NO_WEB, DRIVE
        // keeps every other state, and DRIVE_PRIVATE keeps only ON_WEB_CLOSED. Any other kind,
        // such as the all-materials one, leaves op null and filters on the bucket alone.
        switch (kind) {
            case GarageSource.GARAGE_ALBUM_LOCAL:
                op = "=";
                state = MaterialDatabaseHelper.ON_NO_WEB;
                break;
            case GarageSource.GARAGE_ALBUM_DRIVE:
                op = "<>";
                state = MaterialDatabaseHelper.ON_NO_WEB;
                break;
            case GarageSource.GARAGE_ALBUM_DRIVE_PRIVATE:
                op = "=";
                state = MaterialDatabaseHelper.ON_WEB_CLOSED;
                break;
            case GarageSource.GARAGE_ALBUM_DRIVE_PUBLIC:
                // ON_WEB_OPEN and ON_WEB_OPEN_LISTED
                op = ">=";
                state = MaterialDatabaseHelper.ON_WEB_OPEN;
                break;
            default:
                break;
        }
        if (op == null) {
            mWhere = Columns.BUCKET_ID + " = ?";
            mWhereArgs = new String[]{bucket};
        } else {
            mWhere = Columns.BUCKET_ID + " = ? AND " + Columns.ON_GOOGLE_DRIVE + " " + op + " ?";
            // For example, GARAGE_ALBUM_LOCAL on bucket 42 gives "BUCKET_ID = ? AND
            // ON_GOOGLE_DRIVE = ?" with the arguments "42" and ON_NO_WEB as text.
            mWhereArgs = new String[]{bucket, String.valueOf(state)};
        }
        // The table tells its single observer of inserts and updates; that observer passes them
        // on as a change of CONTENT_URI, which every album watches.
        application.getContentDatabase().registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                mApplication.getContentResolver().notifyChange(LocalMaterial.CONTENT_URI, null);
            }
        });
        // Watches CONTENT_URI, the URI the observer above notifies; reload reads it through
        // isDirty.
        mNotifier = new ChangeNotifier(this, LocalMaterial.CONTENT_URI, application);
    }

    /**
     * Path of the album of all materials saved in the default bucket.
     */
    public static String getDefaultMediaPath(Context context) {
        return getMediaPath(context, GarageSource.PATH_ALL);
    }

    /**
     * kindPath: one of GarageSource.PATH_*.
     */
    public static String getMediaPath(Context context, String kindPath) {
        // The last segment is the bucket id of the template folder, which is the bucket the
        // material rows are saved in.
        return "/" + GarageSource.TOP_GARAGE_PATH + "/material/" + kindPath + "/"
                + LocalMaterial.getDefaultTemplateBucketId(context);
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        // The query has no limit, so every matching row is read and the cursor then jumps to
        // start.
        Cursor cursor = mApplication.getContentDatabase().query(LocalMaterial.PROJECTION, mWhere,
                mWhereArgs, ORDER);
        if (cursor == null) {
            return result;
        }
        DataManager manager = mApplication.getDataManager();
        try {
            // A negative start, or one at or past the row count, gives an empty list.
            if (start < 0 || !cursor.moveToPosition(start)) {
                return result;
            }
            // Rows are taken from start onward until count materials are collected or the rows run
            // out.
            do {
                Path path = LocalMaterial.getPathFromId(cursor.getLong(0));
                // The lock keeps the peek and the creation together, so two callers cannot make
                // two objects for one path. Reusing the cached object means updateContent only
                // moves its version on when the row's date or Drive state changed.
                synchronized (DataManager.LOCK) {
                    Object object = manager.peekMediaObject(path);
                    if (object == null) {
                        object = manager.getMediaObject(path);
                    }
                    if (object instanceof LocalMaterial) {
                        ((LocalMaterial) object).updateContent(cursor);
                        result.add((LocalMaterial) object);
                    }
                }
            } while (result.size() < count && cursor.moveToNext());
        } catch (Exception e) {
            LogUtil.e(TAG, "getMediaItem", e);
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    public int getMediaItemCount() {
        // Counts once and caches the result. A null cursor returns 0 without caching, so the next
        // call tries the query again.
        if (mCachedCount == -1) {
            Cursor cursor = mApplication.getContentDatabase().query(new String[]{"COUNT(*)"},
                    mWhere, mWhereArgs, null);
            if (cursor == null) {
                return 0;
            }
            try {
                mCachedCount = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
        }
        return mCachedCount;
    }

    @Override
    public String getName() {
        final int id;
        // GARAGE_ALBUM_DRIVE has no label of its own, so it falls to the default and shares the
        // all-own name.
        switch (mKind) {
            case GarageSource.GARAGE_ALBUM_LOCAL:
                id = R.string.onLocal;
                break;
            case GarageSource.GARAGE_ALBUM_DRIVE_PRIVATE:
                id = R.string.onPrivateGoogleDrive;
                break;
            case GarageSource.GARAGE_ALBUM_DRIVE_PUBLIC:
                id = R.string.onPublicGoogleDrive;
                break;
            default:
                id = R.string.allOwn;
                break;
        }
        return mApplication.getResources().getString(id);
    }

    @Override
    public long reload() {
        // When nothing changed, the old version comes back and the cached count stays, so callers
        // can compare versions to decide whether to reload items.
        if (mNotifier.isDirty()) {
            mDataVersion = nextVersionNumber();
            mCachedCount = -1;
        }
        return mDataVersion;
    }

    @Override
    public Uri getContentUri() {
        return LocalMaterial.CONTENT_URI;
    }

    /**
     * The same operations as RemoteMaterialAlbum.
     */
    @Override
    public int getSupportedOperations() {
        return 1029;
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    public int getBucketId() {
        return mBucketId;
    }

    public boolean isImage() {
        return mIsImage;
    }

    public int getKind() {
        return mKind;
    }
}
