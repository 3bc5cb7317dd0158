/*
 * Checks that the cache keeps a newer value for a key when the weak reference left by the replaced
 * value is queued only after the newer put.
 */
package com.selrato.tenmate.util;

import static org.junit.Assert.assertSame;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

public class IdentityCacheTest {
    @Test
    public void formerValueQueuedAfterANewPutLeavesTheNewOneCached() throws Exception {
        IdentityCache<String, Object> cache = new IdentityCache<String, Object>();
        cache.put("k", new Object());
        Field entries = IdentityCache.class.getDeclaredField("entries");
        entries.setAccessible(true);
        // The entries field is private, so reflection fetches the weak reference that the first
        // put stored under "k".
        WeakReference<?> former = (WeakReference<?>) ((Map<?, ?>) entries.get(cache)).get("k");
        Object second = new Object();
        cache.put("k", second);
        // the collector took the first value just before that put; its entry is queued only now
        former.enqueue();
        assertSame(second, cache.get("k"));
    }
}
