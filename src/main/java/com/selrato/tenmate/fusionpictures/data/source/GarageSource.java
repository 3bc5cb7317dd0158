package com.selrato.tenmate.fusionpictures.data.source;

import com.selrato.common.data.MediaObject;
import com.selrato.common.data.Path;
import com.selrato.common.data.PathMatcher;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.data.source.MediaSource;
import com.selrato.tenmate.fusionpictures.data.LocalMaterial;
import com.selrato.tenmate.fusionpictures.data.LocalMaterialAlbum;

public class GarageSource extends MediaSource {
    public static final String TAG = "GarageSource";

    public static final String TOP_GARAGE_PATH = "garage";

    public static final String PATH_DRIVE_PRIVATE = "drive_private";
    public static final String PATH_DRIVE_PUBLIC = "drive_public";
    public static final String PATH_DRIVE = "drive";
    public static final String PATH_LOCAL = "local";
    public static final String PATH_ALL = "all";

    /**
     * Codes returned by the matcher. They must stay distinct from each other, because
     * createMediaObject passes the matched code on to the album unchanged.
     */
    public static final int GARAGE_ALBUM_DRIVE_PRIVATE = 256;
    public static final int GARAGE_ALBUM_DRIVE_PUBLIC = 257;
    public static final int GARAGE_ALBUM_DRIVE = 258;
    public static final int GARAGE_ALBUM_LOCAL = 259;
    public static final int GARAGE_ALBUM_ALL = 260;

    PathMatcher pathMatcher;
    GalleryApp app;

    public GarageSource(GalleryApp app) {
        super(TOP_GARAGE_PATH);
        this.app = app;
        pathMatcher = new PathMatcher();

        // Every pattern has exactly one wildcard segment before the kind name and one after it, so
        // "/garage/x/local/y" matches GARAGE_ALBUM_LOCAL while "/garage/local/y" matches none of
        // the five.
        final String prefix = "/" + TOP_GARAGE_PATH;
        pathMatcher.add(prefix + "/*/" + PATH_DRIVE_PRIVATE + "/*", GARAGE_ALBUM_DRIVE_PRIVATE);
        pathMatcher.add(prefix + "/*/" + PATH_DRIVE_PUBLIC + "/*", GARAGE_ALBUM_DRIVE_PUBLIC);
        pathMatcher.add(prefix + "/*/" + PATH_DRIVE + "/*", GARAGE_ALBUM_DRIVE);
        pathMatcher.add(prefix + "/*/" + PATH_LOCAL + "/*", GARAGE_ALBUM_LOCAL);
        pathMatcher.add(prefix + "/*/" + PATH_ALL + "/*", GARAGE_ALBUM_ALL);
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        final int matchType = pathMatcher.match(path);
        switch(matchType) {
            case GARAGE_ALBUM_DRIVE_PRIVATE:
            case GARAGE_ALBUM_DRIVE_PUBLIC:
            case GARAGE_ALBUM_DRIVE:
            case GARAGE_ALBUM_LOCAL:
            case GARAGE_ALBUM_ALL:
                // All five kinds use the same constructor and bucket id. The matched code, passed
                // as the last argument, is the only value that differs between them here.
                return new LocalMaterialAlbum(path, app, LocalMaterial.getDefaultTemplateBucketId(app.getAndroidContext()), true, matchType);
        }
        // Any other match result falls through the switch and reaches this line, which includes
        // the code in the message.
        throw new RuntimeException("bad path: " + path + ", matchType:" + matchType);
    }
}
