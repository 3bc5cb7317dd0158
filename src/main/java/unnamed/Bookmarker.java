package unnamed;

import android.content.Context;
import android.net.Uri;

import com.selrato.common.cache.BlobCache;
import com.selrato.common.cache.CacheManager;
import com.selrato.common.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Reads the playback positions that MoviePlayer stores in the "bookmark" cache: per video the
 * record is its uri (UTF), the position and the duration in ms, keyed by the uri's hash.
 */
public class Bookmarker {
    // A position this close to either end is not worth resuming from.
    private static final int HALF_MINUTE = 30 * 1000;
    // Short videos are always played from the start.
    private static final int TWO_MINUTES = 4 * HALF_MINUTE;

    public final Context context;

    public Bookmarker(Context context) {
        this.context = context;
    }

    /**
     * The stored position in ms, or null when there is none worth resuming from.
     */
    public Integer getBookmark(Uri uri) {
        try {
            final BlobCache cache = CacheManager.getCache(context, "bookmark", 100, 10240, 1);
            final byte[] data = cache.lookup(uri.hashCode());
            if (data == null) {
                return null;
            }
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // Another uri with the same hash.
            if (!uri.toString().equals(dis.readUTF())) {
                return null;
            }
            final int bookmark = dis.readInt();
            final int duration = dis.readInt();
            if (duration < TWO_MINUTES || bookmark < HALF_MINUTE
                    || bookmark > duration - HALF_MINUTE) {
                return null;
            }
            return bookmark;
        } catch (Throwable t) {
            LogUtil.w("Bookmarker", "getBookmark failed", t);
        }
        return null;
    }
}
