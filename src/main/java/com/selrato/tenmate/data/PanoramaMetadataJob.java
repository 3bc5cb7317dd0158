/*
 * Decides, as a thread-pool job, whether the image behind a uri should open in a panorama viewer
 * and whether it covers the full circle. run() has readHead() read at most the first 128 KiB of
 * the stream as text. It then asks getProperty() for GPano properties found in that text. A null
 * uri, a cancelled job, a read error, text without any "GPano:" or neither viewer flag all give
 * NOT_PANORAMA.
 */
package com.selrato.tenmate.data;

import android.content.Context;
import android.net.Uri;

import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.util.LightCycleHelper;

import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads whether an image is a panorama from the GPano properties of its XMP packet, which sits in
 * the first part of the file.
 */
public class PanoramaMetadataJob implements ThreadPool.Job<LightCycleHelper.PanoramaMetadata> {
    private static final String TAG = "PanoramaMetadataJob";
    /**
     * 128 * 1024 = 131072 bytes are scanned; GPano properties that appear only later in the file
     * are not found.
     */
    private static final int XMP_SEARCH_LENGTH = 128 * 1024;

    private final Context mContext;
    private final Uri mUri;

    public PanoramaMetadataJob(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
    }

    @Override
    public LightCycleHelper.PanoramaMetadata run(ThreadPool.JobContext jc) {
        // Cancellation is checked only here, before the read starts.
        if (mUri == null || jc.isCancelled()) {
            return LightCycleHelper.NOT_PANORAMA;
        }
        String xmp = readHead();
        // This cheap scan spares the property lookups for the many images that carry no GPano
        // data.
        if (xmp == null || !xmp.contains("GPano:")) {
            return LightCycleHelper.NOT_PANORAMA;
        }
        // Either flag is enough; an absent property gives null, and equalsIgnoreCase(null) is
        // false.
        boolean usePanoramaViewer = "true".equalsIgnoreCase(getProperty(xmp, "UsePanoramaViewer"))
                || "equirectangular".equalsIgnoreCase(getProperty(xmp, "ProjectionType"));
        if (!usePanoramaViewer) {
            return LightCycleHelper.NOT_PANORAMA;
        }
        // 360 degrees when the image is the whole panorama width.
        String full = getProperty(xmp, "FullPanoWidthPixels");
        String cropped = getProperty(xmp, "CroppedAreaImageWidthPixels");
        // Plain string equality of the trimmed values: full "8000" and cropped "8000" give true,
        // cropped "6000" gives false, and a missing full width gives false.
        boolean is360 = full != null && full.equals(cropped);
        return new LightCycleHelper.PanoramaMetadata(true, is360);
    }

    private String readHead() {
        InputStream is = null;
        try {
            is = mContext.getContentResolver().openInputStream(mUri);
            if (is == null) {
                return null;
            }
            byte[] buffer = new byte[XMP_SEARCH_LENGTH];
            int length = 0;
            int n;
            // read() may return fewer bytes than asked, so the loop keeps filling until the buffer
            // is full or the stream ends.
            while (length < buffer.length && (n = is.read(buffer, length, buffer.length - length)) > 0) {
                length += n;
            }
            // ISO-8859-1 maps each byte to exactly one char, so binary image data decodes without
            // error and string indexes match byte offsets.
            return new String(buffer, 0, length, Charset.forName("ISO-8859-1"));
        } catch (Exception e) {
            LogUtil.w(TAG, "cannot read: " + mUri, e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // ignored.
                }
            }
        }
    }

    /**
     * The value of GPano:name, written as an attribute or as an element; null when absent.
     */
    private static String getProperty(String xmp, String name) {
        String key = "GPano:" + name;
        int i = xmp.indexOf(key);
        if (i < 0) {
            return null;
        }
        int start = i + key.length();
        // Attribute form, e.g. GPano:ProjectionType="equirectangular": the char after '=' is taken
        // as the quote, so both single and double quotes work.
        if (start + 1 < xmp.length() && xmp.charAt(start) == '=') {
            char quote = xmp.charAt(start + 1);
            int end = xmp.indexOf(quote, start + 2);
            return (end < 0) ? null : xmp.substring(start + 2, end).trim();
        }
        // Element form, e.g. <GPano:UsePanoramaViewer>True</GPano:UsePanoramaViewer>: the value
        // runs up to the next '<'.
        if (start < xmp.length() && xmp.charAt(start) == '>') {
            int end = xmp.indexOf('<', start + 1);
            return (end < 0) ? null : xmp.substring(start + 1, end).trim();
        }
        return null;
    }
}
