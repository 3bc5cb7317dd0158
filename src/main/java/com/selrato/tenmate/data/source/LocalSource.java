/*
 * Maps local image paths to LocalImage objects and image uris back to such paths.
 * createMediaObject() picks the form by prefix: item ids are loaded from MediaStore, while file
 * and temp paths are URL-decoded back to a file. findPathByUri() accepts MediaStore image uris
 * whose row exists, and file uris, preferring a MediaStore row over a file path. getFilePath()
 * builds the file and temp forms with the encoding that createMediaObject() reverses.
 */
package com.selrato.tenmate.data.source;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;

import com.selrato.common.data.MediaObject;
import com.selrato.common.data.Path;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.data.LocalImage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Local images: "/local/image/item/<MediaStore id>" for a row MediaStore can read,
 * "/local/image/file/<encoded file path>" for a file MediaStore does not list, and
 * "/local/image/temp/<encoded file path>" for a picture that has no file yet.
 */
public class LocalSource extends MediaSource {
    private static final String TAG = "LocalSource";
    public static final String PREFIX = "local";
    /**
     * The prefixes end with '/', so the substring after one is the id or encoded path alone.
     */
    private static final String ITEM_PATH = "/local/image/item/";
    private static final String FILE_PATH = "/local/image/file/";
    private static final String TEMP_PATH = "/local/image/temp/";

    private final GalleryApp mApplication;

    public LocalSource(GalleryApp application) {
        super(PREFIX);
        mApplication = application;
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        String s = path.toString();
        try {
            if (s.startsWith(ITEM_PATH)) {
                // "/local/image/item/42" loads MediaStore row 42; a non-numeric id throws and ends
                // in null below.
                return LocalImage.fromMediaStore(mApplication, path,
                        Long.parseLong(s.substring(ITEM_PATH.length())));
            } else if (s.startsWith(FILE_PATH)) {
                File file = new File(URLDecoder.decode(s.substring(FILE_PATH.length()), "utf-8"));
                // The file form needs an existing regular file; the temp form below does not
                // check, since its picture may not be written yet.
                return file.isFile() ? new LocalImage(mApplication, path, file) : null;
            } else if (s.startsWith(TEMP_PATH)) {
                return new LocalImage(mApplication, path,
                        new File(URLDecoder.decode(s.substring(TEMP_PATH.length()), "utf-8")));
            }
        } catch (Exception e) {
            // Parse and decode failures are logged and give null rather than propagating.
            LogUtil.w(TAG, "createMediaObject: " + path, e);
        }
        return null;
    }

    /**
     * MediaStore image uris give their item path; file uris give the MediaStore item of the file
     * when there is one, else the file path.
     */
    @Override
    public Path findPathByUri(Uri uri, String type) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            // Only a row MediaStore can read; UriSource takes the others.
            if (uri.getPathSegments().contains("images")) {
                try {
                    long id = ContentUris.parseId(uri);
                    // hasRow() keeps a deleted or unreadable row from yielding a path.
                    return (id >= 0 && hasRow(id)) ? Path.fromString(ITEM_PATH + id) : null;
                } catch (Exception e) {
                    return null;
                }
            }
            // Other MediaStore uris, such as video ones, are left to other sources.
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            // A file that MediaStore lists gets its item path, so it is the same object as when
            // reached through MediaStore.
            Path path = findMediaStorePath(mApplication, file);
            // The file form is used only for an existing regular file; otherwise the result stays
            // null.
            if (path == null && file.isFile()) {
                path = getFilePath(file, false);
            }
            return path;
        }
        return null;
    }

    private boolean hasRow(long id) {
        Cursor cursor = null;
        try {
            cursor = mApplication.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{Images.ImageColumns._ID}, Images.ImageColumns._ID + " = ?",
                    new String[]{String.valueOf(id)}, null);
            // The query may return a null cursor; moveToFirst() is true only when at least one row
            // matched.
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            LogUtil.w(TAG, "hasRow: " + id, e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The item path of the MediaStore row for the file, or null.
     */
    public static Path findMediaStorePath(GalleryApp app, File file) {
        Cursor cursor = null;
        try {
            cursor = app.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{Images.ImageColumns._ID}, Images.ImageColumns.DATA + " = ?",
                    new String[]{file.getAbsolutePath()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The first row whose DATA column equals the absolute path supplies the id.
                return Path.fromString(ITEM_PATH + cursor.getLong(0));
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "findMediaStorePath: " + file, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The path of an item made from the file alone (temp: the file need not exist).
     */
    public static Path getFilePath(File file, boolean temp) {
        try {
            // URL encoding keeps the path as one segment: "/sdcard/a b.jpg" becomes
            // "%2Fsdcard%2Fa+b.jpg", which URLDecoder turns back.
            return Path.fromString((temp ? TEMP_PATH : FILE_PATH)
                    + URLEncoder.encode(file.getAbsolutePath(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only satisfies the checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
