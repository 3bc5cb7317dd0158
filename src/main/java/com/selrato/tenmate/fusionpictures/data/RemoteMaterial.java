/*
 * Represents one image from a remote material list as a UriImage whose fields come from a JSON
 * object. The public constructor derives a media Path from the object's contentUrl, builds the
 * image through the private constructor, then copies the JSON fields with updateContent.
 * RemoteMaterialAlbum reuses an existing instance with the same path and calls updateContent again
 * when a newer list arrives. title backs getTitle and getName, and description backs
 * getDescription.
 */
package com.selrato.tenmate.fusionpictures.data;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.selrato.common.data.MediaDetails;
import com.selrato.common.data.Path;
import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.BitmapUtils;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.media.MediaItem;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.data.UriImage;
import com.selrato.tenmate.fusionpictures.data.source.RemoteMaterialSource;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMaterial extends UriImage implements MediaItem.HasTitleDesc, MaterialMediaItem {
    public String title = "";

    public String description = "";

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Throws JSONException when contentUrl is missing, before any field is set; other missing keys
     * only stop updateContent early.
     */
    public RemoteMaterial(GalleryApp application, JSONObject jsonObject)
            throws UnsupportedEncodingException, JSONException {
        this(application, getPathFromContentUri(Uri.parse(jsonObject.getString("contentUrl")), "image/png"));
        updateContent(jsonObject);
    }

    private String driveId;
    public String contentUrl;
    public String violationUrl;
    public Boolean canComment;
    public Date created;

    public UserInfo userInfo;

    public static class UserInfo {
        public String name = "";
        public String pid = "";

        public UserInfo() {}

        public UserInfo(String name, String pid) {
            this.name = name;
            this.pid = pid;
        }
    }


    /**
     * The URI is recovered from the path through RemoteMaterialSource, and the URL-decoded suffix
     * of the path is passed as the last UriImage argument.
     */
    private RemoteMaterial(GalleryApp application, Path path) throws UnsupportedEncodingException {
        super(application, path, RemoteMaterialSource.getUriFromPath(path),
                URLDecoder.decode(path.getSuffix(), "utf-8"));
    }

    /**
     * Returns null, after logging, when contentUrl is missing or the path cannot be built.
     */
    public static Path getPathFromJsonObject(JSONObject jsonObject) {
        Path path = null;
        try {
            path = getPathFromContentUri(Uri.parse(jsonObject.getString("contentUrl")), "image/png");
        } catch(Exception e) {
            LogUtil.e("RemoteMaterial", "getPathFromJsonObject", e);
        }
        return path;
    }

    /**
     * Both parts are URL-encoded, so each '/' and ':' in the URI becomes %2F or %3A and the whole
     * URI stays one segment between the fixed prefix and the mime type. A null mime type becomes
     * image/png. Any failure returns null without logging.
     */
    public static Path getPathFromContentUri(Uri contentUri, String mimeType) {
        Path path = null;
        try {
            if (mimeType == null) mimeType = "image/png";
            StringBuilder sb = new StringBuilder();
            sb.append("/remote_material/material/item/");
            sb.append(URLEncoder.encode(contentUri.toString(), "utf-8"));
            sb.append("/");
            sb.append(URLEncoder.encode(mimeType, "utf-8"));
            path = Path.fromString(sb.toString());
        } catch (Exception e) {

        }
        return path;
    }

    /**
     * Keys are read in this order, and getString throws on a missing key. One absent key therefore
     * leaves the fields after it with their old values, while those before it are already updated.
     * The error is logged, not thrown.
     */
    public void updateContent(JSONObject jsonObject) {
        try {
            driveId  =jsonObject.getString("driveId");
            title = jsonObject.getString("title");
            if(title == null) title = "";
            description = jsonObject.getString("description");
            if(description == null) description = "";
            contentUrl = jsonObject.getString("contentUrl");
            violationUrl= jsonObject.getString("violationUrl");
            canComment = jsonObject.getBoolean("canComment");
            JSONObject user = jsonObject.getJSONObject("owner");
            // Created only after owner is read, so a missing owner keeps the old userInfo, while a
            // missing userName or userPid leaves the new one with empty strings.
            userInfo = new UserInfo();
            if(user != null) {
                userInfo.name = user.getString("userName");
                userInfo.pid = user.getString("userPid");
            }
            // Read as milliseconds since the epoch.
            created = new Date(jsonObject.getLong("created"));
        } catch(Exception e) {
            LogUtil.e("RemoteMaterial", "updateContent:", e);
        }
    }

    @Override
    public ThreadPool.Job<Bitmap> requestImage(int type) {
        return super.requestImage(type);
    }

    @Override
    public ThreadPool.Job<BitmapRegionDecoder> requestLargeImage() {
        return super.requestLargeImage();
    }

    @Override
    public int getMediaType() {
        return 8;
    }

    @Override
    public Uri getContentUri() {
        // This Uri can be used to retrieve the whole image.
        return mUri;
    }

    /**
     * Width and height are added only when both are non-zero. For file URIs, the local path and
     * EXIF data read from that file are added as well.
     */
    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        if (mWidth != 0 && mHeight != 0) {
            details.addDetail(MediaDetails.INDEX_WIDTH, mWidth);
            details.addDetail(MediaDetails.INDEX_HEIGHT, mHeight);
        }
        if (mContentType != null) {
            details.addDetail(MediaDetails.INDEX_MIMETYPE, mContentType);
        }
        if ("file".equals(mUri.getScheme())) {
            String filePath = mUri.getPath();
            details.addDetail(MediaDetails.INDEX_PATH, filePath);
            MediaDetails.extractExifInfo(details, filePath);
        }
        return details;
    }

    @Override
    public String getMimeType() {
        return mContentType;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
    @Override
    public String getName() {
        return title;
    }

    @Override
    public long getDataVersion() {
        return super.getDataVersion();
    }

    /**
     * Reported as 0 regardless of mWidth and mHeight, which only getDetails uses.
     */
    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public int getRotation() {
        return mRotation;
    }

    public String toString() {
        return String.format("class: [%s], title: %s, description: %s, url: %s, created: %s",
                super.toString(), title, description, contentUrl, created);
    }

    /**
     * Copies data from mFileDescriptor through BitmapUtils.deimplantData into a new temp file
     * under a temp folder in the external cache. Returns false when there is no descriptor;
     * otherwise it returns true whenever tempFile is non-null when finally runs. Errors are
     * logged, not thrown.
     */
    public boolean restoreMetadata(UserInfo userInfo) {
        boolean result = false;
        if(mFileDescriptor != null) {
            File tempFile = null;
            try {
                File tempDir = new File(mApplication.getAndroidContext().getExternalCacheDir(), "temp");
                if(tempDir.exists() || tempDir.mkdirs()) {
                    tempFile = File.createTempFile("cache", ".tmp", tempDir);
                    tempFile = BitmapUtils.deimplantData(new ParcelFileDescriptor.AutoCloseInputStream(mFileDescriptor),
                            tempFile);
                }
            } catch(Exception e) {
                LogUtil.e("RemoteMaterial", "restoreMetadata:", e);
            } finally {
                if(tempFile != null) {
                    result = true;
                }
            }
        }
        return result;
    }

    public String getDriveId() {
        return driveId;
    }
}
