/*
 * Keeps a static map, shared by every provider instance, from each shared file path to whether it
 * is still being written. Access is synchronized on the map. insert and update set the state and
 * notify observers. query reports it as a one-row cursor. openFile opens only files marked ready,
 * and delete forgets a path. The path is the decoded last segment of the URI and is opened
 * directly as a file.
 */
package com.selrato.tenmate.fusionpictures.editor.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * Shares images the editor writes. An entry is CONTENT_URI/<encoded file path>; inserting it with
 * "prepare" true marks the file as still being written, and with false as ready. Only ready files
 * can be opened.
 */
public class SharedImageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.selrato.tenmate.fusionpictures.editor.provider.SharedImageProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/image");
    public static final String PREPARE = "prepare";

    // Whether each shared path is still being prepared.
    private static final HashMap<String, Boolean> sPreparing = new HashMap<String, Boolean>();

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String getPath(Uri uri) {
        return (uri == null) ? null : uri.getLastPathSegment();
    }

    @Override
    public String getType(Uri uri) {
        String path = getPath(uri);
        // The extension check ignores case. A null path or any other extension is reported as
        // image/jpeg.
        return (path != null && path.toLowerCase().endsWith(".png")) ? "image/png" : "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = getPath(uri);
        if (path == null) {
            return null;
        }
        // A missing, null or false value counts as ready.
        boolean prepare = values != null && values.containsKey(PREPARE)
                && Boolean.TRUE.equals(values.getAsBoolean(PREPARE));
        synchronized (sPreparing) {
            // Inserting the same path again overwrites its state, which is how a file moves from
            // preparing to ready.
            sPreparing.put(path, prepare);
        }
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = getPath(uri);
        // Both columns are always present. An unknown path gives zero rows, and the flag is 1
        // while the file is being prepared.
        MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA, PREPARE });
        if (path != null) {
            Boolean prepare;
            synchronized (sPreparing) {
                prepare = sPreparing.get(path);
            }
            if (prepare != null) {
                cursor.addRow(new Object[] { path, prepare ? 1 : 0 });
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = getPath(uri);
        Boolean prepare;
        synchronized (sPreparing) {
            prepare = (path == null) ? null : sPreparing.get(path);
        }
        // A path never inserted gives null here, and it fails just like one still preparing. The
        // mode argument is ignored: the file is always opened read-only.
        if (prepare == null || prepare) {
            throw new FileNotFoundException("not shared or not ready: " + path);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String path = getPath(uri);
        synchronized (sPreparing) {
            // Returns 1 only when the path had an entry.
            return (path != null && sPreparing.remove(path) != null) ? 1 : 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update behaves as insert, so it returns 1 for any URI with a last segment.
        return (insert(uri, values) != null) ? 1 : 0;
    }
}
