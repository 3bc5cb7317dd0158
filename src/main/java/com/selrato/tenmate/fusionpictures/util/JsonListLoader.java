/*
 * Loads a JSON object from mListUrl. A file-scheme URL is opened directly; any other URL is
 * fetched through the application's download cache. LoadJsonJob runs on a ThreadPool and calls
 * waitForDescriptor, which uses mState and this object's monitor so that only one thread opens or
 * downloads at a time. openOrDownload does the I/O outside the monitor and leaves the result in
 * mFileDescriptor. waitForDescriptor hands that descriptor to a single job, which reads it fully
 * into a string and parses it.
 */
package com.selrato.tenmate.fusionpictures.util;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.selrato.common.Utils;
import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.app.GalleryApp;
import com.selrato.tenmate.data.DownloadCache;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;

import org.json.JSONObject;

/**
 * JsonListLoader: loads a JSON object from a local file or a downloaded URL.
 */
public class JsonListLoader {
    private static String logTag = "JsonListLoader";
    protected final GalleryApp mApplication;
    protected final String mListUrl;

    /**
     * Read and written under this object's monitor in waitForDescriptor. It moves INIT ->
     * DOWNLOADING -> DOWNLOADED or ERROR, and back to INIT when a job takes the descriptor.
     */
    protected int mState = STATE_INIT;
    /**
     * Cache entry from the last download; its cacheFile is the file opened as the descriptor.
     */
    protected DownloadCache.Entry mCacheEntry;
    /**
     * Set by openOrDownload. waitForDescriptor either hands it to one job and nulls it, or closes
     * it when the outcome is not DOWNLOADED.
     */
    protected ParcelFileDescriptor mFileDescriptor;
    /**
     * Passed as the timeout argument to DownloadCache.download.
     */
    protected static final int DOWNLOAD_TIMEOUT_SEC = 15;

    protected static final int STATE_ERROR = -1;
    protected static final int STATE_INIT = 0;
    protected static final int STATE_DOWNLOADING = 1;
    protected static final int STATE_DOWNLOADED = 2;

    protected MimeTypeMap sMimeTypeMap = MimeTypeMap.getSingleton();

    public JsonListLoader(GalleryApp application, String listUrl) {
        mApplication = application;
        mListUrl = listUrl;
    }

    public GalleryApp getApplication() {
        return mApplication;
    }

    /**
     * Reports whether the cached copy of the URL is older than ten minutes. It answers false when
     * the cache has no timestamp for it, or when building the URL or the lookup throws.
     */
    private boolean isOld(String imageUrl) {
        boolean old = false;
        try {
            Long lastUpdate = mApplication.getDownloadCache().getLastUpdate(new URL(imageUrl));
            if (lastUpdate != null) {
                // Elapsed whole seconds are compared with 600: an entry updated 700 s ago gives
                // 700 > 600, so true; one updated 599 s ago gives false.
                old = (System.currentTimeMillis() - lastUpdate) / 1000 > 60 * 10; // 10分で更新
            }
        } catch (Exception e) {
            LogUtil.e(logTag, "isOld:", e);
        }
        return old;
    }

    /**
     * download json from url
     * @param jc job context
     * @return state int
     */
    private int openOrDownload(ThreadPool.JobContext jc) {
        URL url;
        Uri uri = Uri.parse(mListUrl);
        String scheme = uri.getScheme();

        // Local files skip the cache. If the job was cancelled after opening, INIT is returned
        // with mFileDescriptor still set, and waitForDescriptor then closes it.
        if ("file".equals(scheme)) {
            try {
                mFileDescriptor = mApplication.getContentResolver().openFileDescriptor(uri, "r");
                return jc.isCancelled() ? STATE_INIT : STATE_DOWNLOADED;
            } catch (FileNotFoundException e) {
                LogUtil.w(logTag, "fail to open: " + uri, e);
                return STATE_ERROR;
            }
        } else {
            // Download it from the Internet.
            try {
                // Going through URI rejects malformed strings with URISyntaxException, which the
                // Throwable catch turns into STATE_ERROR.
                url = new URI(mListUrl).toURL();
                // The age check from isOld is passed along with the timeout. A cancelled job
                // returns INIT even when an entry came back.
                mCacheEntry = mApplication
                        .getDownloadCache().download(jc, url, isOld(mListUrl), false, DOWNLOAD_TIMEOUT_SEC);

                if (jc.isCancelled()) {
                    return STATE_INIT;
                } else if (mCacheEntry == null) {
                    LogUtil.w(logTag, "download failed " + url);
                    return STATE_ERROR;
                } else {
                    mFileDescriptor = ParcelFileDescriptor.open(mCacheEntry.cacheFile,
                            ParcelFileDescriptor.MODE_READ_ONLY);
                    return STATE_DOWNLOADED;
                }
            } catch (Throwable t) {
                LogUtil.w(logTag, "download error", t);
                return STATE_ERROR;
            }
        }
    }

    /**
     * Returns the open descriptor, which the caller takes and closes, or null. Only the thread
     * that moves the state out of INIT downloads; other callers wait on this monitor until it
     * finishes. STATE_ERROR is not reset here, so after a failure every later call on this
     * instance returns null.
     */
    private ParcelFileDescriptor waitForDescriptor(ThreadPool.JobContext jc) {
        // Waiters block in wait() below. Waking them on cancel lets a cancelled job see
        // isCancelled and return null instead of sleeping until the download ends.
        jc.setCancelListener(new ThreadPool.CancelListener() {
            @Override
            public void onCancel() {
                synchronized (JsonListLoader.this) {
                    JsonListLoader.this.notifyAll();
                }
            }
        });

        while (true) {
            synchronized (JsonListLoader.this) {
                if (jc.isCancelled())
                    return null;
                // Moving to DOWNLOADING under the lock claims the work, so a second thread cannot
                // start its own open or download.
                if (mState == STATE_INIT) {
                    mState = STATE_DOWNLOADING;
                } else {
                    if (mState == STATE_ERROR) {
                        return null;
                    }
                    // Each descriptor goes to one job; resetting to INIT makes the next job open
                    // or download the list again rather than share this one.
                    if (mState == STATE_DOWNLOADED) {
                        ParcelFileDescriptor fd = mFileDescriptor;
                        mFileDescriptor = null;
                        mState = STATE_INIT;
                        return fd;
                    }
                    // Another thread is downloading, so this one waits for its notifyAll and then
                    // rechecks the state. An interrupt is swallowed and leads to the same recheck.
                    try {
                        JsonListLoader.this.wait();
                    } catch (InterruptedException ex) {
                        // ignored.
                    }
                    continue;
                }
            }

            // The I/O runs outside the monitor so waiting jobs and the cancel listener can still
            // take the lock.
            int state = openOrDownload(jc);
            synchronized (JsonListLoader.this) {
                mState = state;
                // A cancelled file open leaves INIT with an open descriptor, and closing it here
                // keeps it from leaking. After notifyAll the loop repeats, and whichever thread
                // next enters the monitor takes a DOWNLOADED descriptor. If this thread loses that
                // race, it sees INIT and loads again.
                if (mState != STATE_DOWNLOADED && mFileDescriptor != null) {
                    Utils.closeSilently(mFileDescriptor);
                    mFileDescriptor = null;
                }
                JsonListLoader.this.notifyAll();
            }
        }
    }

    /**
     * Every job made here shares this loader's state, descriptor and monitor.
     */
    public LoadJsonJob getLoadJob() {
        return new LoadJsonJob();
    }

    /**
     * load json
     */
    public class LoadJsonJob implements ThreadPool.Job<JSONObject> {
        @Override
        public JSONObject run(ThreadPool.JobContext jc) {
            ParcelFileDescriptor fd = waitForDescriptor(jc);
            if (fd != null) {
                InputStream is = null;
                // AutoCloseInputStream closes fd when the stream closes, so the finally block also
                // releases the descriptor.
                try {
                        is = new ParcelFileDescriptor.AutoCloseInputStream(fd);
                        BufferedReader reader =
                                new BufferedReader(new InputStreamReader(is));
                        StringBuilder stringBuilder = new StringBuilder();
                        String line =null;
                        // Lines are joined without separators, and the reader decodes with the
                        // platform default charset.
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        return new JSONObject(stringBuilder.toString());
                } catch (Exception e) {
                        // Read failures are logged as warnings. Anything else, such as a
                        // JSONException from malformed text, is logged as an error. In both cases
                        // the job returns null.
                        if (e instanceof IOException)
                            LogUtil.w(JsonListLoader.class.getSimpleName(),"LoadJsonJob::run",  e);
                        else
                            LogUtil.e(JsonListLoader.class.getSimpleName(),"LoadJsonJob::run",  e);
                } finally {
                    try { if (is != null) is.close(); } catch (Exception e) { LogUtil.w(logTag, "LoadJsonJob:finally", e); }
                }
            }
            return null;
        }
    }
}
