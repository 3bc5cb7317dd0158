/*
 * Wraps image uris from outside the app's own stores in UriImage objects. findPathByUri() filters
 * by scheme, settles on an image MIME type and stores uri and type as two URL-encoded path
 * segments. createMediaObject() splits such a path back into those two segments and decodes them.
 */
package com.selrato.tenmate.data.source;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.selrato.common.data.MediaObject;
import com.selrato.common.data.Path;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.data.UriImage;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Images known only by a uri (a picture picked through another app): "/uri/<encoded uri>/<encoded
 * MIME type>".
 */
public class UriSource extends MediaSource {
    private static final String TAG = "UriSource";
    public static final String PREFIX = "uri";
    private static final String IMAGE_TYPE_ANY = "image/*";

    private final GalleryApp mApplication;

    public UriSource(GalleryApp application) {
        super(PREFIX);
        mApplication = application;
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        // Encoding turns each '/' inside the uri and type into %2F, so
        // "/uri/content%3A%2F%2Fa%2F1/image%2Fjpeg" splits into exactly four parts.
        String[] segments = path.toString().split("/");
        // "", "uri", uri, type
        if (segments.length != 4) {
            LogUtil.w(TAG, "bad path: " + path);
            return null;
        }
        try {
            return new UriImage(mApplication, path, Uri.parse(URLDecoder.decode(segments[2], "utf-8")),
                    URLDecoder.decode(segments[3], "utf-8"));
        } catch (Exception e) {
            LogUtil.w(TAG, "createMediaObject: " + path, e);
            return null;
        }
    }

    /**
     * Takes any content, file, resource or http uri of an image; the MIME type is the given one
     * unless it is a wildcard, then the resolver's, then the one of the extension.
     */
    @Override
    public Path findPathByUri(Uri uri, String type) {
        String scheme = uri.getScheme();
        // startsWith("http") admits both http and https.
        if (scheme == null || !(scheme.equals("content") || scheme.equals("file")
                || scheme.equals("android.resource") || scheme.startsWith("http"))) {
            return null;
        }
        // A wildcard type is dropped so that a concrete one is looked up.
        String mimeType = (type == null || type.endsWith("*")) ? null : type;
        // The resolver is not asked about http uris.
        if (mimeType == null && !scheme.startsWith("http")) {
            try {
                mimeType = mApplication.getContentResolver().getType(uri);
            } catch (Exception e) {
                mimeType = null;
            }
        }
        if (mimeType == null) {
            // Extension fallback: "photo.JPG" gives "JPG", lowercased to match the map's keys.
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null && extension.length() > 0) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
        }
        if (mimeType == null) {
            mimeType = IMAGE_TYPE_ANY;
        }
        // A known non-image type such as "video/mp4" makes the uri not this source's.
        if (!mimeType.startsWith("image/")) {
            return null;
        }
        try {
            return Path.fromString("/" + PREFIX + "/" + URLEncoder.encode(uri.toString(), "utf-8")
                    + "/" + URLEncoder.encode(mimeType, "utf-8"));
        } catch (Exception e) {
            LogUtil.w(TAG, "findPathByUri: " + uri, e);
            return null;
        }
    }
}
