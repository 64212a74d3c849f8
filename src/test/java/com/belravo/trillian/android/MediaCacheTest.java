/*
 * Tests the MediaFileCache singleton and the downloader's cached head data. The first two tests
 * check how saved files are named, how their bytes are read back and how a saved file is shared as
 * a content URI. The last test fetches a head once from a SessionServer, closes the server, then
 * asks again and expects an answer at once.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belravo.trillian.stubs.SessionServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The media file cache's names and shared URIs, and the downloader's cache of what it learnt of a URL. */
@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest
{
	@Test
	public void contentNamedFilesAreOneFileAndUniqueNamesAreNot() throws Exception
	{
		MediaFileCache cache = MediaFileCache.getInstance();
		byte[] data = "same bytes".getBytes(StandardCharsets.UTF_8);
		// With the last flag true, equal bytes yield one name, so the second save returns the same
		// name as the first.
		String a = cache.saveFileToCache(data, 0, data.length, "bin", true);
		String b = cache.saveFileToCache(data, 0, data.length, "bin", true);
		assertNotNull(a);
		assertEquals(a, b);
		// With the flag false each save gets its own name even for equal bytes, and a null type
		// gives a ".txt" name.
		String c = cache.saveFileToCache(data, 0, data.length, null, false);
		String d = cache.saveFileToCache(data, 0, data.length, null, false);
		assertNotEquals(c, d);
		assertTrue(c, c.endsWith(".txt"));
		assertArrayEquals(data, Files.readAllBytes(new File(cache.resolveFilePath(a)).toPath()));
	}

	@Test
	public void aCachedFileIsSharedAsAContentUriForAWhile() throws Exception
	{
		MediaFileCache cache = MediaFileCache.getInstance();
		byte[] data = "shared".getBytes(StandardCharsets.UTF_8);
		String name = cache.saveFileToCache(data, 0, data.length, "txt", true);
		String uri = cache.toCacheUri(name);
		assertTrue(uri, MediaCacheContentProvider.isCacheUri(uri));
		// A URI made by toCacheUri counts as recently cached, and resolveFilePath returns such a
		// URI unchanged.
		assertTrue(cache.isRecentlyCached(uri));
		assertEquals(uri, cache.resolveFilePath(uri));
		// "shared" is 6 UTF-8 bytes, so the size read through the URI must be 6.
		assertEquals(data.length, Utils.GetFileSize(uri));
	}

	@Test
	public void aKnownUrlsHeadComesFromTheCacheWithoutTheServer() throws Exception
	{
		SessionServer server = MediaTestSupport.startServer();
		MediaTestSupport.useMediaServer(server);
		String url = server.addMedia("bob@trillian.im", "notes.txt", "text/plain", "hello".getBytes(StandardCharsets.UTF_8));
		MediaServerDownloader downloader = TrillianAPI.GetInstance().GetMediaServerDownloader();
		MediaDownloadTest.Recorder first = new MediaDownloadTest.Recorder();
		downloader.RequestHeadInfo(url, null, first);
		assertTrue(SignInSupport.waitFor(() -> first.head.get() != null));
		// With the server closed, a second head can only come from what the downloader cached from
		// the first.
		server.close();

		MediaDownloadTest.Recorder second = new MediaDownloadTest.Recorder();
		downloader.RequestHeadInfo(url, null, second);
		// Read with no waitFor, so the callback must already have run inside RequestHeadInfo.
		assertNotNull(second.head.get());   // answered at once, from the cache
		assertEquals("notes.txt", second.head.get().objectFileNameDisplay_);
		assertNull(second.error.get());
	}
}
