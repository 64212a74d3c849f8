package com.belravo.trillian.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rendered-image cache: bounded by kilobytes, grouped, and emptied by key prefix. */
@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

    private static Bitmap kb(int kilobytes) {
        // ARGB_8888: 4 bytes a pixel, so 16x16 is exactly 1 KB (counted as 2 KB, sizes round up).
        return Bitmap.createBitmap(16, 16 * kilobytes, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void leastRecentlyUsedEntryGoesWhenTheGroupIsFull() {
        BitmapCache.createCache("lru", 6);
        Bitmap a = kb(1), b = kb(1), c = kb(1);
        BitmapCache.putBitmap("lru", "a", a);
        BitmapCache.putBitmap("lru", "b", b);
        assertSame(a, BitmapCache.getBitmap("lru", "a"));
        BitmapCache.putBitmap("lru", "c", c);   // 2+2+2 KB fills it; the next put evicts "b"
        BitmapCache.putBitmap("lru", "d", kb(1));
        assertNull(BitmapCache.getBitmap("lru", "b"));
        assertSame(a, BitmapCache.getBitmap("lru", "a"));
        assertSame(c, BitmapCache.getBitmap("lru", "c"));
    }

    @Test
    public void groupsAreSeparateAndPrefixRemovalKeepsOthers() {
        BitmapCache.createCache("avatars", 100);
        BitmapCache.putBitmap("avatars", "static_emoji_smile_32_32", kb(1));
        BitmapCache.putBitmap("avatars", "static_emoji_wink_32_32", kb(1));
        BitmapCache.putBitmap("avatars", "contact_alice", kb(1));
        // A put into a group never created is dropped.
        BitmapCache.putBitmap("nogroup", "x", kb(1));
        assertNull(BitmapCache.getBitmap("nogroup", "x"));

        BitmapCache.removeByPrefix("avatars", "static_emoji_");
        assertNull(BitmapCache.getBitmap("avatars", "static_emoji_smile_32_32"));
        assertNull(BitmapCache.getBitmap("avatars", "static_emoji_wink_32_32"));
        assertNotNull(BitmapCache.getBitmap("avatars", "contact_alice"));
    }
}
