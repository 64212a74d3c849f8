package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.os.Build;

import androidx.collection.LruCache;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Cache storage for bitmaps.
 *
 * Holds several named LRU caches, each sized in KB.
 *
 */
public class GlobalBitmapCache {
  public static final String CACHE_MAIN_DEFAULT = "___default__";
  public static final String CACHE_CONTACT_AVATARS = "___contact_avatars__";



  private GlobalBitmapCache() {
  }

  /**
   * Clears the specified cache.
   *
   * @param cacheName
   *          If null, will use the default cache.
   */
  static public void ClearCache(final String cacheName) {
    String csName = cacheName;
    if (csName == null)
      csName = CACHE_MAIN_DEFAULT;

    // A name with no cache created for it makes every operation a silent no-op. CreateCache must
    // run first.
    final LruCache<String, Bitmap> cache = caches_.get(csName);
    if (cache == null)
      return;

    cache.evictAll();
  }

  /**
   * Retrieves a bitmap from the cache by its name.
   *
   * @param cacheName
   *          If null, will use the default cache.
   * @param bitmapName
   *          The key of the bitmap.
   * @return The bitmap or null if was not found.
   */
  static public Bitmap GetBitmap(final String cacheName, final String bitmapName) {
    String csName = cacheName;
    if (csName == null)
      csName = CACHE_MAIN_DEFAULT;

    final LruCache<String, Bitmap> cache = caches_.get(csName);
    if (cache == null)
      return null;

    // A hit also marks the entry as most recently used.
    return cache.get(bitmapName);
  }

  /**
   * Puts the provided bitmap in the specified cache under "bitmapName".
   *
   * @param cacheName
   *          If null, will use the default cache.
   * @param bitmapName
   *          The key of the bitmap.
   * @param bitmap
   *          The bitmap to store.
   */
  static public void AddBitmap(final String cacheName, final String bitmapName, final Bitmap bitmap) {
    String csName = cacheName;
    if (csName == null)
      csName = CACHE_MAIN_DEFAULT;

    // A null key or a null bitmap is ignored, not stored.
    if (bitmap == null || bitmapName == null)
      return;

    final LruCache<String, Bitmap> cache = caches_.get(csName);
    if (cache == null)
      return;

    // Putting an existing key replaces the old bitmap. The put may also evict least-recently-used
    // entries to stay within the KB limit.
    cache.put(bitmapName, bitmap);
  }

  /**
   * Removes all the bitmaps from the provided cache that starts with the
   * provided
   * "bitmapNameSection".
   *
   * @param cacheName
   *          The name of the cache. If null will use the default cache.
   * @param bitmapNameSection
   *          All bitmaps that stars with this string will be removed.
   */
  static public synchronized void RemoveBitmapsStartsWith(
      final String cacheName, final String bitmapNameSection) {
    String csName = cacheName;
    if (csName == null)
      csName = CACHE_MAIN_DEFAULT;

    if (bitmapNameSection == null)
      return;

    final LruCache<String, Bitmap> cache = caches_.get(csName);
    if (cache == null)
      return;

    // The loop walks a snapshot copy, so removing entries does not disturb the iteration. Entries
    // added meanwhile by other threads are not considered.
    final Map<String, Bitmap> items = cache.snapshot();
    final Set<String> itemsKeySet = items.keySet();
    for (final String key : itemsKeySet) {
      if (key.startsWith(bitmapNameSection))
        cache.remove(key);
    }
  }

  /**
   * Creates a cache if it does not already exist.
   *
   * @param cacheName
   *          The Name of the cache.
   * @param maxCacheSizeInKB
   *          If <= 0, will calculate a default size.
   */
  static public synchronized void CreateCache(final String cacheName, int maxCacheSizeInKB) {
    String csName = cacheName;
    if (csName == null)
      csName = CACHE_MAIN_DEFAULT;

    // An existing cache is kept as is, and the requested size is ignored. The size cannot be
    // changed by calling this again.
    if (caches_.get(csName) != null)
      return;

    if (maxCacheSizeInKB <= 0) {
      int maxHeapSize;
      // This is the heap the process can still obtain, in KB: max - allocated + free. For example,
      // with max 256 MB, total 64 MB and free 16 MB, it is 208 MB, or 212992 KB. The default cache
      // then gets 85196 KB and the avatar cache 42598 KB.
      maxHeapSize = (int) ((Runtime.getRuntime().maxMemory() -
          Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory()) / 1024);
      // The default size is chosen by a case-insensitive name comparison. The cache itself is
      // stored under the exact name given.
      if (Utils.strEqualIgnoreCase(csName, CACHE_MAIN_DEFAULT))
        maxCacheSizeInKB = (int) (maxHeapSize * 0.4F); // 40% for default cache
      // size.
      else if (Utils.strEqualIgnoreCase(csName, CACHE_CONTACT_AVATARS))
        maxCacheSizeInKB = (int) (maxHeapSize * 0.2F); // 20% for the contact
      // avatar cache.
      else
        maxCacheSizeInKB = (int) (20 * 1024); // 20mb for unknown caches.
    }

    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(maxCacheSizeInKB) {
      // Evicted or replaced bitmaps are simply dropped from the cache. They are not recycled here.
      @Override
      protected void entryRemoved(boolean p1, String p2, Bitmap p3, Bitmap p4) {
      }

      // The cache limit is in KB, so each entry must report its size in KB as well. For example, a
      // 100x100 ARGB_8888 bitmap is 40000 bytes: 39 KB, plus 1, gives 40.
      @Override
      protected int sizeOf(String key, Bitmap value) {
        int sizeInKB = 0;
        if (Build.VERSION.SDK_INT >= 19) {
          // Added in API level 19 (Android 4.4):
          sizeInKB = value.getAllocationByteCount() / 1024;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
          sizeInKB = value.getByteCount() / 1024;
        } else {
          // Before API 12, four bytes per pixel are assumed whatever the bitmap's config.
          sizeInKB = value.getWidth() * value.getHeight() * 4 / 1024; // 4 bytes
          // = color
          // (ie RGBA).
        }
        // Without the +1, bitmaps under 1 KB would count as zero, and the cache could grow without
        // bound in entry count.
        return sizeInKB + 1; // Every entry counts as at least 1 KB.
      }
    };

    caches_.put(csName, cache);
  }

  static private Hashtable<String, LruCache<String, Bitmap>> caches_ = new Hashtable<String, LruCache<String, Bitmap>>();
} // !class.
