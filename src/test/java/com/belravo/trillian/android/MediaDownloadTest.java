/*
 * Tests downloads through MediaServerDownloader against the media side of a SessionServer. setUp
 * makes that server the only entry in the app's media server list, and tearDown closes it. Each
 * test asks for a file's head first, then passes the returned info to RequestFile or
 * RequestThumbnail. Recorder keeps each callback's value in an AtomicReference, because the
 * answers can arrive on other threads while the test polls them with waitFor.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.belravo.trillian.stubs.SessionServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Receiving a file: its head (name, size, thumbnail) and then its bytes, from the media side of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaDownloadTest
{
	private SessionServer server;

	@Before
	public void setUp() throws Exception
	{
		server = MediaTestSupport.startServer();
		MediaTestSupport.useMediaServer(server);
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	/**
	 * Package-visible so MediaCacheTest can reuse it; each field stays null until its callback
	 * runs.
	 */
	static class Recorder implements MediaServerDownloader.RequestHandler
	{
		final AtomicReference<MediaServerDownloader.MediaObjectInfo> head = new AtomicReference<>();
		final AtomicReference<Object> file = new AtomicReference<>();
		final AtomicReference<Object> thumbnail = new AtomicReference<>();
		final AtomicReference<MediaServerDownloader.ERR_Status_Code> error = new AtomicReference<>();

		public void OnResponseHeadInfo(MediaServerDownloader.MediaObjectInfo info) { head.set(info); }
		/**
		 * When no bytes are given the thumbnail is only in the local cache, so the recorder keeps
		 * that local name instead.
		 */
		public void OnResponseDownloadedThumbnail(MediaServerDownloader.MediaObjectInfo info, byte[] data) { thumbnail.set(data != null ? data : info.urlThumbnailLocal_); }
		public void OnResponseDownloadedFileObject(MediaServerDownloader.MediaObjectInfo info, byte[] data) { file.set(data != null ? data : info.urlObjectLocal_); }
		/**
		 * Progress is ignored; the tests check only the final bytes.
		 */
		public void OnFileDownloadProgress(MediaServerDownloader.MediaObjectInfo info, long done, long total) { }
		public void OnError(MediaServerDownloader.MediaObjectInfo info, MediaServerDownloader.ERR_Status_Code status) { error.set(status); }
	}

	@Test
	public void aReceivedFileIsDownloadedIntoTheCache() throws Exception
	{
		byte[] picture = MediaTestSupport.png();
		String url = server.addMedia("bob@trillian.im", "holiday.png", "image/png", picture);
		MediaServerDownloader downloader = TrillianAPI.GetInstance().GetMediaServerDownloader();

		Recorder r = new Recorder();
		downloader.RequestHeadInfo(url, null, r);
		// Waits for a head or an error, so a failure shows the error code rather than a plain
		// timeout.
		assertTrue("head " + r.error.get(), SignInSupport.waitFor(() -> r.head.get() != null || r.error.get() != null));
		MediaServerDownloader.MediaObjectInfo info = r.head.get();
		assertNotNull("error " + r.error.get(), info);
		assertEquals("holiday.png", info.objectFileNameDisplay_);
		assertEquals(picture.length, info.objectFileSize_);

		downloader.RequestFile(info, r, true);
		assertTrue(SignInSupport.waitFor(() -> r.file.get() != null || r.error.get() != null));
		Object got = r.file.get();
		// A String result is a cache file name and is resolved to its path in the account's image
		// cache before reading.
		byte[] bytes = got instanceof byte[] ? (byte[]) got
				: Files.readAllBytes(new File(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName((String) got)).toPath());
		assertArrayEquals(picture, bytes);
	}

	@Test
	public void aReceivedFilesThumbnailIsFetchedFromTheMediaServer() throws Exception
	{
		String url = server.addMedia("bob@trillian.im", "holiday.png", "image/png", MediaTestSupport.png());
		byte[] thumbnail = MediaTestSupport.png(16, 12, Color.RED);
		server.media().get(url.substring(url.indexOf('=') + 1)).thumbnail = thumbnail;
		MediaServerDownloader downloader = TrillianAPI.GetInstance().GetMediaServerDownloader();

		Recorder r = new Recorder();
		downloader.RequestHeadInfo(url, null, r);
		assertTrue("head " + r.error.get(), SignInSupport.waitFor(() -> r.head.get() != null || r.error.get() != null));
		downloader.RequestThumbnail(r.head.get(), r, true);
		assertTrue("thumbnail " + r.error.get(), SignInSupport.waitFor(() -> r.thumbnail.get() != null || r.error.get() != null));
		Object got = r.thumbnail.get();
		assertNotNull("error " + r.error.get(), got);
		assertArrayEquals(thumbnail, got instanceof byte[] ? (byte[]) got
				: Files.readAllBytes(new File(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName((String) got)).toPath()));
	}

	@Test
	public void anUnknownFileIsReportedNotFound() throws Exception
	{
		Recorder r = new Recorder();
		// No media was added under "nosuchfile", so the server must answer with
		// ERR_Server_FileNotFound.
		TrillianAPI.GetInstance().GetMediaServerDownloader().RequestHeadInfo("https://" + server.getAddress() + "/media/?q=nosuchfile", null, r);
		assertTrue(SignInSupport.waitFor(() -> r.error.get() != null));
		assertEquals(MediaServerDownloader.ERR_Status_Code.ERR_Server_FileNotFound, r.error.get());
	}
}
