package com.selrato.tenmate.data.source;

import com.selrato.common.data.MediaObject;
import com.selrato.common.media.exif.ExifData;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.data.LocalMediaItem;

/**
 * Helpers for images of the "/picasa" source (web albums). This app registers no such source, so
 * only objects whose path lies under it count as Picasa images.
 */
public class PicasaSource {
    public static final String PREFIX = "/picasa/";
    private static final short TAG_DATE_TIME_ORIGINAL = (short) 0x9003;

    public static boolean isPicasaImage(MediaObject item) {
        return item != null && item.getPath() != null && item.getPath().toString().startsWith(PREFIX);
    }

    public static String getImageTitle(MediaObject item) {
        String title = (item instanceof MediaItem) ? ((MediaItem) item).getName() : null;
        if (title == null && item != null && item.getPath() != null) {
            String path = item.getPath().toString();
            title = path.substring(path.lastIndexOf('/') + 1);
        }
        return (title == null) ? "" : title;
    }

    /**
     * Milliseconds; now when the item does not know.
     */
    public static long getDateTaken(MediaObject item) {
        if (item instanceof LocalMediaItem && ((LocalMediaItem) item).dateTakenInMs > 0) {
            return ((LocalMediaItem) item).dateTakenInMs;
        }
        return System.currentTimeMillis();
    }

    public static double getLatitude(MediaObject item) {
        return (item instanceof LocalMediaItem) ? ((LocalMediaItem) item).latitude : LocalMediaItem.INVALID_LATLNG;
    }

    public static double getLongitude(MediaObject item) {
        return (item instanceof LocalMediaItem) ? ((LocalMediaItem) item).longitude : LocalMediaItem.INVALID_LATLNG;
    }

    /**
     * Puts what the item knows into the EXIF data: the time it was taken.
     */
    public static void extractExifValues(MediaObject item, ExifData exif) {
        exif.addTag(TAG_DATE_TIME_ORIGINAL).setTimeValue(getDateTaken(item));
    }
}
