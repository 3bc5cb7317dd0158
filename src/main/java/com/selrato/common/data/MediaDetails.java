/*
 * Details live in a TreeMap keyed by the INDEX_* integers, so toString prints them by ascending
 * key. extractExifInfo opens the file with ExifInterface and adds each tag through setExifData
 * only when it is present, so a missing tag leaves its key absent rather than mapped to null.
 */
package com.selrato.common.data;

import android.media.ExifInterface;

import com.selrato.common.util.LogUtil;

import java.io.IOException;
import java.util.TreeMap;

/**
 * Details of a media object, keyed by the INDEX_* constants and kept in key order.
 */
public class MediaDetails {
    private static final String TAG = "MediaDetails";

    public static final int INDEX_TITLE = 1;
    public static final int INDEX_DATETIME = 3;
    public static final int INDEX_WIDTH = 5;
    public static final int INDEX_HEIGHT = 6;
    public static final int INDEX_ORIENTATION = 7;
    public static final int INDEX_MIMETYPE = 9;
    public static final int INDEX_MAKE = 100;
    public static final int INDEX_MODEL = 101;
    public static final int INDEX_PATH = 200;

    private final TreeMap<Integer, Object> mDetails = new TreeMap<Integer, Object>();

    public void addDetail(int key, Object value) {
        // A second add with the same key replaces the earlier value.
        mDetails.put(key, value);
    }

    public Object getDetail(int key) {
        return mDetails.get(key);
    }

    /** Adds the date, make, model and orientation found in the EXIF of the file, if any. */
    public static void extractExifInfo(MediaDetails details, String filePath) {
        try {
            ExifInterface exif = new ExifInterface(filePath);
            setExifData(details, exif, ExifInterface.TAG_DATETIME, INDEX_DATETIME);
            setExifData(details, exif, ExifInterface.TAG_MAKE, INDEX_MAKE);
            setExifData(details, exif, ExifInterface.TAG_MODEL, INDEX_MODEL);
            // The default 0 marks a missing tag; EXIF orientation values start at 1, so this check
            // never drops a real value.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            if (orientation != 0) {
                details.addDetail(INDEX_ORIENTATION, orientation);
            }
        } catch (IOException e) {
            // An unreadable file is only logged; any details added before the failure stay in the
            // map.
            LogUtil.w(TAG, "extractExifInfo: " + filePath, e);
        }
    }

    private static void setExifData(MediaDetails details, ExifInterface exif, String tag, int key) {
        String value = exif.getAttribute(tag);
        if (value != null) {
            details.addDetail(key, value);
        }
    }

    @Override
    public String toString() {
        return mDetails.toString();
    }
}
