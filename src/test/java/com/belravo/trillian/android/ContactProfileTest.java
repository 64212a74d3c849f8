package com.belravo.trillian.android;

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
	private static final String ALICE = "alice@trillian.im";
	private static final String BOB = "bob@trillian.im";

	private SessionServer server;

	@Before
	public void setUp() throws Exception
	{
		server = new SessionServer();
		server.addAccount(ALICE, ContactsTestSupport.PASSWORD);
		server.addAccount(BOB, ContactsTestSupport.PASSWORD);
		server.addContact(ALICE, BOB, "Friends");
		server.setProfile(BOB, "Bob Builder", "at the site", null);
		ContactsTestSupport.pointAppAt(server);
		server.signInElsewhere(BOB);
		assertTrue(ContactsTestSupport.signIn(ALICE));
	}

	@After
	public void tearDown()
	{
		ContactsTestSupport.signOut();
		server.close();
	}

	@Test
	public void theRowsMenuOpensTheContactsProfile() throws Exception
	{
		InitialAppLoadingScreen screen = ContactsTestSupport.startApp();
		ContactListTreeView contacts = ContactsTestSupport.trees(screen.getWindow().getDecorView()).get(1);
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.row(contacts, "Bob Builder") != null));
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		assertTrue(ContactsTestSupport.pickContextMenuItem(ContactsTestSupport.row(contacts, "Bob Builder"), 5));
		ContactUserInfoDetailsScreen profile = ContactsTestSupport.nextActivity(ContactUserInfoDetailsScreen.class);
		View root = profile.getWindow().getDecorView();
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.text(root).contains("Bob Builder")));
	}
}
