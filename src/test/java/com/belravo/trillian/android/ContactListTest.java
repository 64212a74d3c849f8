/*
 * Runs the contact list against a session server where Alice has Bob in Friends and Carol in Work,
 * and Bob has a name, status text and a small avatar. Each test signs Alice in, starts the
 * launcher, and reads the second ContactListTreeView under the launch pad as text. Updates arrive
 * asynchronously, so every check polls with waitFor. The tests cover the first list with statuses
 * and the stored avatar, live sign-ins, status changes, renames and removals, and the avatar as it
 * is drawn.
 */
package com.belravo.trillian.android;

import static com.belravo.trillian.android.ContactsTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job: the contact list with groups, statuses and avatars, from the server's list, on the launch pad. */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest
{
	/**
	 * The session server for one test, closed with a sign-out in tearDown.
	 */
	private SessionServer server;

	@Before
	public void setUp() throws Exception
	{
		server = SettingsTestKit.startServer(ALICE, BOB, CAROL);
		server.addContact(ALICE, BOB, "Friends");
		server.addContact(ALICE, CAROL, "Work");
		// The avatar bytes {1, 2, 3} are what the first test hashes to predict the stored avatar's
		// name.
		server.setProfile(BOB, "Bob Builder", "at the site", new byte[] { 1, 2, 3 });
	}

	@After
	public void tearDown()
	{
		ContactsTestSupport.stop(server);
	}

	@Test
	public void theLaunchPadShowsTheServersListWithStatusesAndAvatars() throws Exception
	{
		server.signInElsewhere(BOB);
		assertTrue(ContactsTestSupport.signIn(ALICE));
		// Carol is waited for even though she is offline, so the app's list holds contacts
		// whatever their status.
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.contact(CAROL) != null));

		ContactList.Contact bob = ContactsTestSupport.contact(BOB);
		assertEquals("online", bob.getStatus());
		assertEquals("at the site", bob.getStatusDetail());
		assertEquals("offline", ContactsTestSupport.contact(CAROL).getStatus());

		InitialAppLoadingScreen screen = ContactsTestSupport.startApp();
		assertTrue(ContactsTestSupport.content(screen) instanceof LaunchPadScreen);
		// trees() walks children in order, so index 1 is the second tree in depth-first order, the
		// contacts page.
		ContactListTreeView contacts = ContactsTestSupport.trees(screen.getWindow().getDecorView()).get(1);
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.text(contacts).contains("Bob Builder")));
		String shown = ContactsTestSupport.text(contacts);
		assertTrue(shown, shown.contains("at the site"));
		// Carol's handle is absent because the tree hides offline contacts, even though the app's
		// list holds her.
		assertFalse("offline contacts are hidden", shown.contains(CAROL));

		// the row asked the server for the picture the list announced, and it is stored where the avatar is read
		String hash = new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-1").digest(new byte[] { 1, 2, 3 })).toString(16);
		assertTrue(ContactsTestSupport.waitFor(() -> hash.equals(bob.getAvatarPath())));
		// The stored file at the avatar path must hold exactly the three bytes the server
		// announced.
		assertArrayEquals(new byte[] { 1, 2, 3 }, java.nio.file.Files.readAllBytes(new java.io.File(ContactAvatarStorage.getInstance().getAvatarPath(bob)).toPath()));
	}

	@Test
	public void theLaunchPadsTreeFollowsStatusChangesSignInsAndRenamesAsTheyArrive() throws Exception
	{
		// Carol's profile name "Amy Ant" sorts before "Bob Builder", which the order check below
		// relies on.
		server.setProfile(CAROL, "Amy Ant", null, null);
		server.signInElsewhere(BOB);
		assertTrue(ContactsTestSupport.signIn(ALICE));
		InitialAppLoadingScreen screen = ContactsTestSupport.startApp();
		ContactListTreeView contacts = ContactsTestSupport.trees(screen.getWindow().getDecorView()).get(1);
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.text(contacts).contains("Bob Builder")));
		// Carol has not signed in yet, so her row is hidden.
		assertFalse(ContactsTestSupport.text(contacts).contains("Amy Ant"));

		// Carol signs in while the launch pad is shown: her row comes, in name order
		server.signInElsewhere(CAROL);
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.text(contacts).contains("Amy Ant")));
		String shown = ContactsTestSupport.text(contacts);
		// indexOf compares positions in the depth-first text, so Amy's row has to come before
		// Bob's.
		assertTrue(shown, shown.indexOf("Amy Ant") < shown.indexOf("Bob Builder"));

		// Bob sets a new status message, then is renamed on the server
		server.sendAs(BOB, "c=statusSet&status=online&message=gone+fishing");
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.text(contacts).contains("gone fishing")));
		// After the rename, a statusSet is sent again; the test expects the tree to show the new
		// name following that update.
		server.setProfile(BOB, "Robert Builder", "gone fishing", null);
		server.sendAs(BOB, "c=statusSet&status=online&message=gone+fishing");
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.text(contacts).contains("Robert Builder")));
	}

	@Test
	public void aContactRemovedElsewhereLeavesTheLaunchPadsTree() throws Exception
	{
		server.signInElsewhere(BOB);
		assertTrue(ContactsTestSupport.signIn(ALICE));
		InitialAppLoadingScreen screen = ContactsTestSupport.startApp();
		ContactListTreeView contacts = ContactsTestSupport.trees(screen.getWindow().getDecorView()).get(1);
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.text(contacts).contains("Bob Builder")));

		// The contact is removed on the server side while the launch pad is shown; the tree is
		// polled until Bob's name is gone.
		server.removeContact(ALICE, BOB);
		assertTrue(ContactsTestSupport.waitFor(() -> !ContactsTestSupport.text(contacts).contains("Bob Builder")));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aContactsAvatarIsDrawnInItsRow() throws Exception
	{
		// A 96×96 magenta picture is easy to tell apart from any placeholder when counting pixels.
		server.setProfile(BOB, "Bob Builder", "at the site", MediaTestSupport.png(96, 96, Color.MAGENTA));
		server.signInElsewhere(BOB);
		assertTrue(ContactsTestSupport.signIn(ALICE));
		InitialAppLoadingScreen screen = ContactsTestSupport.startApp();
		// the favourites and contacts tabs: bob's row draws his picture where the avatar goes, and no empty check box
		for (ContactListTreeView tree : ContactsTestSupport.trees(screen.getWindow().getDecorView()))
		{
			// A one-element array lets the lambda pass the found row out, since captured locals
			// must be effectively final.
			View[] row = new View[1];
			assertTrue("bob's picture in his row", ContactsTestSupport.waitFor(() -> {
				row[0] = ContactsTestSupport.row(tree, "Bob Builder");
				if (row[0] == null)
					return false;
				View avatar = row[0].findViewById(R.id.contact_row_avatar);
				// Draws the avatar view into a bitmap of its own size.
				Bitmap shown = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
				avatar.draw(new Canvas(shown));
				// Passes when the count of magenta pixels exceeds half the view's area; e.g. a
				// 48×48 view needs more than 1152.
				return RenderTestSupport.pixels(shown, Color.MAGENTA) > avatar.getWidth() * avatar.getHeight() / 2;
			}));
			// The row's check box must not be shown in either tree.
			assertFalse(row[0].findViewById(R.id.contact_row_check).isShown());
		}
	}
}
