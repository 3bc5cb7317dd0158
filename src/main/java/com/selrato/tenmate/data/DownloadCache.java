/*
 * Caches URL downloads as files in one folder, each named by the lowercase hex SHA-1 of the URL
 * string, so a URL keeps mapping to the same file. download checks for that file under the
 * instance lock, fetches into a temp file in the same folder without holding the lock, then under
 * the lock swaps the temp file in by rename and finally trims the folder oldest-first. fetch
 * registers a cancel listener on the job context that disconnects an HTTP connection, so a cancel
 * can break a blocked read, and it clears that listener on every exit.
 */
package com.selrato.tenmate.data;

import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Files downloaded from URLs, kept in one folder under a name hashed from the URL; the file's
 * modification time is the time of the download. The oldest files go when the folder grows
 * beyond its capacity.
 */
public class DownloadCache {
    private static final String TAG = "DownloadCache";

    public static class Entry {
        public final File cacheFile;

        Entry(File file) {
            cacheFile = file;
        }
    }

    private final File mRoot;
    private final long mCapacity;

    public DownloadCache(File root, long capacityBytes) {
        mRoot = root;
        mCapacity = capacityBytes;
    }

    /**
     * Milliseconds of the last download of the URL, or null when it is not cached.
     */
    public Long getLastUpdate(URL url) {
        File file = getCacheFile(url);
        return file.isFile() ? Long.valueOf(file.lastModified()) : null;
    }

    /**
     * The cached file of the URL; it is downloaded when not cached or when refresh is set. With
     * cacheOnly nothing is downloaded. Null when cancelled or the download fails.
     */
    public Entry download(ThreadPool.JobContext jc, URL url, boolean refresh, boolean cacheOnly,
                          int timeoutSec) {
        File file = getCacheFile(url);
        synchronized (this) {
            // A cached file is returned unless refresh is set without cacheOnly; with both flags
            // set the existing file still wins, so cacheOnly never triggers a download.
            if (file.isFile() && (!refresh || cacheOnly)) {
                return new Entry(file);
            }
        }
        // Reaching here means nothing usable is cached, so cacheOnly yields null rather than a
        // download.
        if (cacheOnly || jc.isCancelled()) {
            return null;
        }
        if (!mRoot.isDirectory() && !mRoot.mkdirs()) {
            LogUtil.w(TAG, "cannot create folder: " + mRoot);
            return null;
        }
        File temp = null;
        try {
            // The temp file sits in the cache folder so renameTo stays within one folder, and a
            // partial download never appears under the cache name.
            temp = File.createTempFile("download", ".tmp", mRoot);
            if (!fetch(jc, url, temp, timeoutSec)) {
                temp.delete();
                return null;
            }
            // Delete and rename share the lock with the existence check above, so a concurrent
            // caller never sees the cache name missing between the two steps.
            synchronized (this) {
                file.delete();
                if (!temp.renameTo(file)) {
                    temp.delete();
                    return null;
                }
            }
            // The new file is passed as keep, so it survives trimming even when it alone exceeds
            // the capacity.
            trim(file);
            return new Entry(file);
        } catch (IOException e) {
            LogUtil.w(TAG, "download: " + url, e);
            if (temp != null) {
                temp.delete();
            }
            return null;
        }
    }

    private boolean fetch(final ThreadPool.JobContext jc, URL url, File target, int timeoutSec)
            throws IOException {
        final URLConnection connection = url.openConnection();
        // Seconds become milliseconds, e.g. 20 gives 20000; 0 gives URLConnection's infinite
        // timeout.
        connection.setConnectTimeout(timeoutSec * 1000);
        connection.setReadTimeout(timeoutSec * 1000);
        // Disconnecting from another thread makes a blocked connect or read fail, which ends fetch
        // with an IOException that download logs and turns into null.
        jc.setCancelListener(new ThreadPool.CancelListener() {
            @Override
            public void onCancel() {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        });
        try {
            // Any status outside 200-299 fails before the body is read, e.g. 404 / 100 = 4;
            // non-HTTP connections skip this check.
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() / 100 != 2) {
                LogUtil.w(TAG, "response " + ((HttpURLConnection) connection).getResponseCode() + ": " + url);
                return false;
            }
            InputStream is = connection.getInputStream();
            OutputStream os = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = is.read(buffer)) > 0) {
                    // On a cancel mid-stream the finally blocks still close both streams, and
                    // download deletes the partial temp file.
                    if (jc.isCancelled()) {
                        return false;
                    }
                    os.write(buffer, 0, n);
                }
            } finally {
                os.close();
                is.close();
            }
            // A cancel that lands after the last chunk still counts as failure.
            return !jc.isCancelled();
        } finally {
            // Clears the listener so a later cancel on the same job context does not act on this
            // finished connection.
            jc.setCancelListener(null);
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Deletes the least recently downloaded files, but keep, until the folder fits its capacity.
     */
    private synchronized void trim(File keep) {
        File[] files = mRoot.listFiles();
        // listFiles gives null when the folder cannot be listed; nothing is trimmed then.
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        // Oldest modification time first, which is the oldest download because each rename keeps
        // the temp file's write time.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Example: capacity 100, files of 30 (oldest), 50 and 40 (keep) bytes total 120; deleting
        // the 30-byte file leaves 90 and the loop stops.
        for (int i = 0; i < files.length && total > mCapacity; i++) {
            if (!files[i].equals(keep)) {
                total -= files[i].length();
                files[i].delete();
            }
        }
    }

    private File getCacheFile(URL url) {
        return new File(mRoot, hash(url.toString()));
    }

    private static String hash(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff prints a negative byte as two hex digits, e.g. -1 becomes
                // "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Used only when SHA-1 or UTF-8 is unavailable; the name is then the short hex of
            // String.hashCode.
            return Integer.toHexString(s.hashCode());
        }
    }
}
