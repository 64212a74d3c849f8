/*
 * Opens Bob's details from the launch pad in two ways, with Bob signed in elsewhere under the name
 * "Bob Builder". The first way is the long-press context menu of his row in the contacts tree; the
 * second is a tap on his row, which opens a chat whose title leads on to the details. Both tests
 * switch to the Contacts tab first, so the row is shown and takes touches.
 */
package com.belravo.trillian.android;

import static com.belravo.trillian.android.ContactsTestSupport.*;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: a contact's profile, from its row's menu on the launch pad (ContactUserInfoDetailsScreen). */
@RunWith(RobolectricTestRunner.class)
public class ContactProfileTest
{
	/**
	 * The session server for one test, closed with a sign-out in tearDown.
	 */
	private SessionServer server;

	@Before
	public void setUp() throws Exception
	{
		server = SettingsTestKit.startServer(ALICE, BOB);
		server.addContact(ALICE, BOB, "Friends");
		server.setProfile(BOB, "Bob Builder", "at the site", null);
		// Bob is signed in so that he is online and his row appears in the tree.
		server.signInElsewhere(BOB);
		assertTrue(ContactsTestSupport.signIn(ALICE));
	}

	@After
	public void tearDown()
	{
		ContactsTestSupport.stop(server);
	}

	@Test
	public void theRowsMenuOpensTheContactsProfile() throws Exception
	{
		InitialAppLoadingScreen screen = ContactsTestSupport.startApp();
		ContactListTreeView contacts = ContactsTestSupport.trees(screen.getWindow().getDecorView()).get(1);
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.row(contacts, "Bob Builder") != null));

		// the Contacts tab, where the tree is
		SettingsTestKit.touch(((com.google.android.material.tabs.TabLayout) screen.findViewById(ResourceIds2.tabLayout)).getTabAt(1).view);
		SettingsTestKit.frames(screen.getWindow().getDecorView());
		// pickContextMenuItem returns false if the row is not shown, no popup appears, or no menu
		// item has id 5; the next activity has to be the details screen.
		assertTrue(ContactsTestSupport.pickContextMenuItem(ContactsTestSupport.row(contacts, "Bob Builder"), 5));
		ContactUserInfoDetailsScreen profile = ContactsTestSupport.nextActivity(ContactUserInfoDetailsScreen.class);
		View root = profile.getWindow().getDecorView();
		// The profile fills in asynchronously, so its text is polled for.
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.text(root).contains("Bob Builder")));
	}

	@Test
	public void theChatsTitleOpensTheContactsDetails() throws Exception
	{
		InitialAppLoadingScreen screen = ContactsTestSupport.startApp();
		ContactListTreeView contacts = ContactsTestSupport.trees(screen.getWindow().getDecorView()).get(1);
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.row(contacts, "Bob Builder") != null));
		// the Contacts tab, where the tree is, and the row tapped where it shows
		SettingsTestKit.touch(((com.google.android.material.tabs.TabLayout) screen.findViewById(ResourceIds2.tabLayout)).getTabAt(1).view);
		SettingsTestKit.frames(screen.getWindow().getDecorView());
		// A plain tap on the row starts the chat activity instead of a menu.
		SettingsTestKit.touch(ContactsTestSupport.row(contacts, "Bob Builder"));
		MessageWindowsActivity chat = ContactsTestSupport.nextActivity(MessageWindowsActivity.class);
		// openDetailsFromTitle climbs from the Contact_Name view to the first ancestor with a
		// click listener, taps it, and builds the TrillianActivity that this starts.
		View details = ContactsTestSupport.openDetailsFromTitle(chat).getWindow().getDecorView();
		// The details opened from the chat show Bob's handle, not his profile name.
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.text(details).contains(BOB)));
	}
}
