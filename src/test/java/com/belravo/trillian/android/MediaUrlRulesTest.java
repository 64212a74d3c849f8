/*
 * Checks, through static methods of MediaServerDownloader, how a URL string is sorted into general
 * media-server links, special links (video pages, direct image files, GIF pages and GIF search
 * commands) and links to a server in the TrillianAPI media server list. The first two tests pass
 * strings straight in. The third seeds the singleton's shared server list with one record marked
 * as the app's own server, then checks that its port is inserted and its token appended,
 * percent-encoded, to matching URLs.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the downloader tells media URLs apart, and how it names the media server's port and token in them. */
@RunWith(RobolectricTestRunner.class)
public class MediaUrlRulesTest
{
	@Test
	public void generalMediaUrlsAreHttpsWithMOrQ()
	{
		// An https URL with a /media/?m= query counts as general; the next line shows the host
		// plays no part and ?q= works too.
		assertTrue(MediaServerDownloader.IsGeneralTrillianMediaUrl("https://media.example/media/?m=abc"));
		assertTrue(MediaServerDownloader.IsGeneralTrillianMediaUrl("https://other.host/x/media/?q=abc"));
		// Plain http is refused even with the right path and query.
		assertFalse(MediaServerDownloader.IsGeneralTrillianMediaUrl("http://media.example/media/?q=abc"));
		// Without an ?m= or ?q= query the path alone is not enough.
		assertFalse(MediaServerDownloader.IsGeneralTrillianMediaUrl("https://media.example/media/abc"));
		// A null URL gives false rather than throwing.
		assertFalse(MediaServerDownloader.IsGeneralTrillianMediaUrl(null));
		// only the ?q= form resumes a broken download
		assertTrue(MediaServerDownloader.IsGeneralTrillianMediaUrl_ThatSupportsDownloadResume("https://media.example/media/?q=abc"));
		assertFalse(MediaServerDownloader.IsGeneralTrillianMediaUrl_ThatSupportsDownloadResume("https://media.example/media/?m=abc"));
	}

	@Test
	public void specialUrlsAreKnownHostsFilesAndGifs()
	{
		// A watch URL counts when it carries v=, even with more parameters after it.
		assertTrue(MediaServerDownloader.IsSpecialMediaUrlThumbnailVideoStyle("https://www.youtube.com/watch?v=abc123&t=5"));
		assertFalse(MediaServerDownloader.IsSpecialMediaUrlThumbnailVideoStyle("https://www.youtube.com/channel/x"));
		assertTrue(MediaServerDownloader.IsSpecialMediaUrlDirectFileStyle("https://pics.example/cat.jpg"));
		// A query after the extension is ignored when the file type is judged.
		assertTrue(MediaServerDownloader.IsSpecialMediaUrlDirectFileStyle("https://pics.example/cat.png?size=2"));
		// An .mp4 file is not direct-file style.
		assertFalse(MediaServerDownloader.IsSpecialMediaUrlDirectFileStyle("https://pics.example/clip.mp4?x=1"));
		assertTrue(MediaServerDownloader.IsSpecialMediaUrlTenorGifStyle("https://tenor.com/view/happy-cat-gif-12345"));
		// The same page without the -gif- word in its slug is refused.
		assertFalse(MediaServerDownloader.IsSpecialMediaUrlTenorGifStyle("https://tenor.com/view/happy-cat-12345"));
		// a message "/gif words" asks the GIF search
		assertTrue(MediaServerDownloader.IsSpecialMediaUrlTenorSearchGifRequestStyle("/gif happy cat"));
		// /gif run into other letters is not the command.
		assertFalse(MediaServerDownloader.IsSpecialMediaUrlTenorSearchGifRequestStyle("/giffy"));
		// The search text is what follows "/gif ", so "/gif happy cat" gives "happy cat".
		assertEquals("happy cat", MediaServerDownloader.GetSpecialMediaUrlTenorSearchGifRequestText("/gif happy cat"));
		assertTrue(MediaServerDownloader.IsSpecialMediaUrl("/gif happy"));
		assertFalse(MediaServerDownloader.IsSpecialMediaUrl("https://media.example/media/?q=abc"));
	}

	@Test
	public void ourServersUrlsGetItsPortAndToken()
	{
		// The record is built from a host:port string, here port 8443.
		Utils.DNSSRVRecord ours = new Utils.DNSSRVRecord("media.example:8443");
		ours.isOurMediaServer = true;
		// The list lives in the TrillianAPI singleton, so it is cleared first to leave this record
		// as its only entry.
		TrillianAPI.GetInstance().GetMediaServerList().clear();
		TrillianAPI.GetInstance().GetMediaServerList().add(ours);

		assertTrue(MediaServerDownloader.IsTrillianMediaUrl("https://media.example/media/?q=abc"));
		// Only the record's host matches; the same path on another host is refused.
		assertFalse(MediaServerDownloader.IsTrillianMediaUrl("https://elsewhere.example/media/?q=abc"));
		assertEquals("https://media.example:8443/media/?q=abc", MediaServerDownloader.GetTrillianMediaUrlWithPort("https://media.example/media/?q=abc"));

		ours.authToken = "t&1";
		// The token is appended as &token=, with its & encoded, so t&1 becomes t%261.
		assertEquals("https://media.example:8443/media/?q=abc&token=t%261", MediaServerDownloader.GetTrillianMediaUrlWithPort("https://media.example/media/?q=abc"));
		// an upload URL ending in / takes the token as its query; one already there is kept
		assertEquals("https://media.example:8443/v4/d/users/u/media/?token=t%261",
				MediaServerDownloader.GetTrillianMediaUrlWithPort("https://media.example/v4/d/users/u/media/", true, false));
		// A token already in the URL stays as it is and the record's token is not added.
		assertEquals("https://media.example:8443/media/?q=abc&token=old",
				MediaServerDownloader.GetTrillianMediaUrlWithPort("https://media.example/media/?q=abc&token=old"));
		// other URLs are left as they are
		assertEquals("https://pics.example/cat.jpg", MediaServerDownloader.GetTrillianMediaUrlWithPort("https://pics.example/cat.jpg"));
	}
}
