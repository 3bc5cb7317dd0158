/*
 * Turns "/local_material/..." paths into LocalMaterial objects by parsing the row id after
 * LocalMaterial.PATH_PREFIX and loading that row. A path with another prefix or a non-numeric id
 * gives null with a warning.
 */
package com.selrato.tenmate.data.source;

import com.selrato.common.data.MediaObject;
import com.selrato.common.data.Path;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.fusionpictures.data.LocalMaterial;

/**
 * Saved materials, one per row of the material table: "/local_material/item/<row id>".
 */
public class LocalMaterialSource extends MediaSource {
    private static final String TAG = "LocalMaterialSource";
    public static final String PREFIX = "local_material";

    private final GalleryApp mApplication;

    public LocalMaterialSource(GalleryApp application) {
        super(PREFIX);
        mApplication = application;
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        String s = path.toString();
        if (!s.startsWith(LocalMaterial.PATH_PREFIX)) {
            LogUtil.w(TAG, "bad path: " + path);
            return null;
        }
        try {
            // All text after the prefix must parse as one long; an empty id or a trailing segment
            // throws and is caught below.
            return LocalMaterial.fromDatabase(mApplication, path,
                    Long.parseLong(s.substring(LocalMaterial.PATH_PREFIX.length())));
        } catch (NumberFormatException e) {
            LogUtil.w(TAG, "bad path: " + path, e);
            return null;
        }
    }
}
