/*
 * Each entry is a file named from the key's hex form plus a suffix, so insert and lookup map a
 * long key straight to a file, and a marker file guards the directory at construction. After each
 * insert, trim sorts the entry files by modification time and deletes from the oldest until both
 * the count and byte limits are met, sparing the file just written. Every public method is
 * synchronized on the instance.
 */
package com.selrato.common.cache;

import com.selrato.common.Utils;
import com.selrato.common.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A key to bytes cache kept as one file per entry in a directory. When it holds more than
 * maxEntries entries or maxBytes bytes, the oldest written entries are dropped. A directory
 * written with another version is emptied.
 */
public class BlobCache {
    private static final String TAG = "BlobCache";
    private static final String VERSION_FILE = ".version";
    private static final String SUFFIX = ".blob";

    private final File mDir;
    private final int mMaxEntries;
    private final int mMaxBytes;

    public BlobCache(File dir, int maxEntries, int maxBytes, int version) throws IOException {
        mDir = dir;
        mMaxEntries = maxEntries;
        mMaxBytes = maxBytes;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create cache dir: " + dir);
        }
        File versionFile = new File(dir, VERSION_FILE);
        // A missing marker gives null, which never equals the current bytes, so a fresh directory
        // is also cleared and stamped.
        byte[] stored = versionFile.exists() ? readFile(versionFile) : null;
        byte[] current = String.valueOf(version).getBytes("UTF-8");
        if (!Arrays.equals(stored, current)) {
            // clear only deletes .blob files, so the marker survives and is then overwritten with
            // the current version.
            clear();
            writeFile(versionFile, current);
        }
    }

    /** Stores data under key, replacing any earlier entry. */
    public synchronized void insert(long key, byte[] data) throws IOException {
        // A blob larger than the whole byte limit is refused, since trim could never bring the
        // total under the limit while keeping the new file.
        if (data.length > mMaxBytes) {
            throw new IOException("blob too large: " + data.length);
        }
        File f = entryFile(key);
        writeFile(f, data);
        trim(f);
    }

    /** The bytes stored under key, or null. */
    public synchronized byte[] lookup(long key) throws IOException {
        File f = entryFile(key);
        return f.isFile() ? readFile(f) : null;
    }

    public synchronized void clear() {
        File[] files = entries();
        for (File f : files) {
            if (!f.delete()) {
                LogUtil.w(TAG, "cannot delete " + f);
            }
        }
    }

    private File entryFile(long key) {
        // For example, key 255 maps to "ff.blob"; negative keys give their unsigned hex form, so
        // each long gets a distinct name.
        return new File(mDir, Long.toHexString(key) + SUFFIX);
    }

    private File[] entries() {
        File[] files = mDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(SUFFIX);
            }
        });
        // listFiles returns null when the directory cannot be read, so callers get an empty array
        // instead.
        return files == null ? new File[0] : files;
    }

    // Drops the oldest entries, never keep, until both limits hold.
    private void trim(File keep) {
        File[] files = entries();
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (files.length <= mMaxEntries && total <= mMaxBytes) return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        int count = files.length;
        for (File f : files) {
            if (count <= mMaxEntries && total <= mMaxBytes) break;
            // The new entry is never deleted, so when the other files cannot bring the totals
            // down, the loop ends with the limits still exceeded.
            if (f.equals(keep)) continue;
            // The length is read before deleting, because a deleted file reports 0.
            long len = f.length();
            if (f.delete()) {
                count--;
                total -= len;
            }
        }
    }

    private static byte[] readFile(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            Utils.closeSilently(in);
        }
    }

    private static void writeFile(File f, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            Utils.closeSilently(out);
        }
    }
}
