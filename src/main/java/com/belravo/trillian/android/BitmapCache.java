/*
 * Keeps named groups of LRU bitmap caches in one static table, each limited in kilobytes. A group
 * must be created with createCache before putBitmap can store anything in it or getBitmap can
 * return a hit; until then puts are dropped and gets return null. A null group name means the
 * default group in every method.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.Hashtable;
import java.util.Set;

public abstract class BitmapCache {
    private static final String DEFAULT_CACHE_GROUP = "___default__";
    /**
     * Maps group name to its LruCache; entries are only ever added, never replaced or removed, so
     * the first createCache call for a group fixes its size.
     */
    private static Hashtable cacheMap = new Hashtable();

    public static synchronized void createCache(String cacheGroup, int maxCacheSizeKb) {
        int cacheSizeKb;
        float availableKb;
        if (cacheGroup == null) {
            cacheGroup = DEFAULT_CACHE_GROUP;
        }
        // An existing group is left as it is, even when a different size is asked for.
        if (((LruCache) cacheMap.get(cacheGroup)) == null) {
            if (maxCacheSizeKb <= 0) {
                // Size the cache from the heap still available, in KB
                int maxMemory = (int) ((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory()) / 1024);
                // Example: max 256 MB, total 64 MB and free 16 MB give 212992 KB, so the default
                // group gets 85196 KB and the avatar group 42598 KB.
                if (StringUtils.isEqual(cacheGroup, DEFAULT_CACHE_GROUP)) {
                    availableKb = maxMemory;
                    cacheSizeKb = (int) (0.4f * availableKb);
                } else {
                    if (StringUtils.isEqual(cacheGroup, "___contact_avatars__")) {
                        availableKb = maxMemory;
                        cacheSizeKb = (int) (availableKb * 0.2f);
                    } else {
                        // Any other named group with no size given gets a fixed 20480 KB.
                        cacheSizeKb = 20480;
                    }
                }
            } else {
                cacheSizeKb = maxCacheSizeKb;
            }
            cacheMap.put(cacheGroup, new LruCache(cacheSizeKb) {

                @Override
                protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
                    onEntryRemoved(evicted, (String) key, (Bitmap) oldValue, (Bitmap) newValue);
                }

                @Override
                protected int sizeOf(Object key, Object value) {
                    return sizeOfBitmap((String) key, (Bitmap) value);
                }

                protected void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                }

                protected int sizeOfBitmap(String key, Bitmap value) {
                    // Sizes are counted in KB to match the limit; the +1 makes each entry cost at
                    // least 1 KB, so a 100-byte bitmap counts as 1 and a 4096-byte one as 5.
                    return (value.getAllocationByteCount() / 1024) + 1;
                }
            });
        }
    }

    public static void clearCache(String cacheGroup) {
        LruCache bitmapLruCache = (LruCache) cacheMap.get(cacheGroup == null ? DEFAULT_CACHE_GROUP : cacheGroup);
        if (bitmapLruCache == null) {
            return;
        }
        bitmapLruCache.evictAll();
    }

    public static void putBitmap(String cacheGroup, String key, Bitmap bitmap) {
        LruCache bitmapLruCache;
        if (cacheGroup == null) {
            cacheGroup = DEFAULT_CACHE_GROUP;
        }
        // Null bitmaps and keys are ignored here, since LruCache rejects null keys and values.
        if (bitmap == null || key == null || (bitmapLruCache = (LruCache) cacheMap.get(cacheGroup)) == null) {
            return;
        }
        bitmapLruCache.put(key, bitmap);
    }

    public static Bitmap getBitmap(String cacheGroup, String key) {
        LruCache bitmapLruCache = (LruCache) cacheMap.get(cacheGroup == null ? DEFAULT_CACHE_GROUP : cacheGroup);
        if (bitmapLruCache == null) {
            return null;
        }
        return (Bitmap) bitmapLruCache.get(key);
    }

    public static synchronized void removeByPrefix(String cacheGroup, String prefix) {
        if (cacheGroup == null) {
            cacheGroup = DEFAULT_CACHE_GROUP;
        }
        if (prefix == null) {
            return;
        }
        LruCache bitmapLruCache = (LruCache) cacheMap.get(cacheGroup);
        if (bitmapLruCache == null) {
            return;
        }
        // Iterates a snapshot copy, so removing keys does not disturb the loop; each removal goes
        // through entryRemoved with evicted false.
        for (String key : (Set<String>) bitmapLruCache.snapshot().keySet()) {
            if (key.startsWith(prefix)) {
                bitmapLruCache.remove(key);
            }
        }
    }
}
