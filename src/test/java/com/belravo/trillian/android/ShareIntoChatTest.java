package com.belravo.trillian.android;

import static com.belravo.trillian.android.ChatTestSupport.*;
import static com.belravo.trillian.android.SignInSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.belravo.trillian.stubs.SessionServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Sharing into a chat from another app: its SEND intent, a contact picked on the share screen, sent. */
@RunWith(RobolectricTestRunner.class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class ShareIntoChatTest {

	private SessionServer server;
	private Peer bob;

	@Before
	public void setUp() throws Exception {
		server = startServer();
		bob = new Peer(server, BOB);
	}

	@After
	public void tearDown() {
		bob.close();
		stop(server);
		MessageWindows.getInstance().clearAllWindows(true);
	}

	/** The user types bob into the share screen's search. */
	private static void searchBob(ShareActivity share) {
		((androidx.appcompat.widget.SearchView) share.findViewById(R.id.share_search_view)).setQuery("bob", false);
	}

	/** The share screen lists recent chats and what the search finds: the user picks bob and sends. */
	private static void sendToBob(ShareActivity share) throws Exception {
		View[] row = new View[1];
		assertTrue("bob on the share screen", waitFor(() -> (row[0] = findText(share.contactList, "bob")) != null));
		View clickable = row[0];
		while (!clickable.isClickable() && clickable.getParent() instanceof View) {
			clickable = (View) clickable.getParent();
		}
		clickable.performClick();
		idle();
		Shadows.shadowOf(share).clickMenuItem(1);
	}

	/** A picture file of one colour, as another app shares it. */
	private static android.net.Uri picture(int color) throws Exception {
		java.io.File png = java.io.File.createTempFile("shared", ".png");
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		return android.net.Uri.fromFile(png);
	}

	@Test
	public void aSharedTextThenTwoSharedPicturesAllReachThePickedContact() throws Exception {
		// shared while the app is signed out: the share screen waits, beside the app, for the session
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
		ShareActivity first = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
		assertTrue(first.preparingGroup.isShown());
		// the user types the search while the screen waits and the contacts are still to come
		first.findViewById(R.id.search_button).performClick();
		searchBob(first);
		signInAlice();
		assertTrue("the contacts show once the session is ready", waitFor(() -> first.contactList.isShown()));
		sendToBob(first);
		Map<String, String> got = bob.await("message_receive");
		assertTrue(got.get("message"), got.get("message").contains("look at this"));
		assertTrue(first.isFinishing());

		java.util.ArrayList<android.net.Uri> images = new java.util.ArrayList<>();
		images.add(picture(android.graphics.Color.RED));
		images.add(picture(android.graphics.Color.GREEN));
		Intent sendBoth = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, sendBoth).setup().get();
		assertTrue("the pictures are prepared", waitFor(() -> !share.isPreparing));
		searchBob(share);
		sendToBob(share);

		// each picture is uploaded to the media host and its link sent
		assertTrue("both pictures reach bob", waitFor(() -> bob.count("message_receive", "message", "/media/") == 2));
	}

	@Test
	public void aSharedDocumentGoesUnderItsOwnName() throws Exception {
		server.setPro(ALICE);   // files go from paid accounts only
		java.io.File file = java.io.File.createTempFile("document", ".csv");
		java.nio.file.Files.write(file.toPath(), "date,minutes\n".getBytes());
		// another app shares it from the phone's media store, which names it
		MediaTestSupport.PhoneMediaStore phone = new MediaTestSupport.PhoneMediaStore();
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", phone);
		android.content.ContentValues row = new android.content.ContentValues();
		row.put("_data", file.getPath());
		row.put("_display_name", "minutes.csv");
		android.net.Uri shared = phone.insert(android.provider.MediaStore.Files.getContentUri("external"), row);
		signInAlice();
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, shared);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
		assertTrue("the file is prepared", waitFor(() -> !share.isPreparing));
		searchBob(share);
		sendToBob(share);
		assertTrue("bob gets it", waitFor(() -> bob.count("message_receive", "message", "/media/") == 1));
		org.junit.Assert.assertEquals("minutes.csv", server.media().values().iterator().next().name);
	}
}
