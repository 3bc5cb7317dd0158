package com.selrato.tenmate.app;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.selrato.common.task.ThreadPool;
import com.selrato.tenmate.data.DataManager;
import com.selrato.tenmate.data.DownloadCache;
import com.selrato.tenmate.fusionpictures.data.MaterialDatabaseHelper;
import com.selrato.tenmate.fusionpictures.data.net.GoogleDriveData;

import java.io.File;

/**
 * The application: owns what all screens share, each made on first use.
 */
public class GalleryApp extends Application {
    private static final String DOWNLOAD_FOLDER = "download";
    private static final long DOWNLOAD_CAPACITY = 64 * 1024 * 1024; // 64M

    private DataManager mDataManager;
    private ThreadPool mThreadPool;
    private DownloadCache mDownloadCache;
    private MaterialDatabaseHelper mContentDatabase;
    private GoogleDriveData mGoogleDrive;

    public Context getAndroidContext() {
        return this;
    }

    public synchronized DataManager getDataManager() {
        if (mDataManager == null) {
            mDataManager = new DataManager(this);
        }
        return mDataManager;
    }

    public synchronized ThreadPool getThreadPool() {
        if (mThreadPool == null) {
            mThreadPool = new ThreadPool();
        }
        return mThreadPool;
    }

    /**
     * Cache of downloaded files (the remote material list and its pictures).
     */
    public synchronized DownloadCache getDownloadCache() {
        if (mDownloadCache == null) {
            File cacheDir = getExternalCacheDir();
            if (cacheDir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                cacheDir = getCacheDir();
            }
            final File root = new File(cacheDir, DOWNLOAD_FOLDER);
            if (!root.isDirectory()) {
                root.mkdirs();
            }
            mDownloadCache = new DownloadCache(root, DOWNLOAD_CAPACITY);
        }
        return mDownloadCache;
    }

    /**
     * Database of the saved materials and fusions.
     */
    public synchronized MaterialDatabaseHelper getContentDatabase() {
        if (mContentDatabase == null) {
            mContentDatabase = new MaterialDatabaseHelper(this);
        }
        return mContentDatabase;
    }

    /**
     * Drive access of the current activity; null until an activity has set it.
     */
    public synchronized GoogleDriveData getGoogleDrive() {
        return mGoogleDrive;
    }

    public synchronized void setGoogleDrive(GoogleDriveData googleDrive) {
        mGoogleDrive = googleDrive;
    }
}
