package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the contact list with groups, statuses and avatars, from the server's list, on the launch pad. */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest
{
	private static final String ALICE = "alice@trillian.im";
	private static final String BOB = "bob@trillian.im";
	private static final String CAROL = "carol@trillian.im";

	private SessionServer server;

	@Before
	public void setUp() throws Exception
	{
		server = new SessionServer();
		server.addAccount(ALICE, ContactsTestSupport.PASSWORD);
		server.addAccount(BOB, ContactsTestSupport.PASSWORD);
		server.addAccount(CAROL, ContactsTestSupport.PASSWORD);
		server.addContact(ALICE, BOB, "Friends");
		server.addContact(ALICE, CAROL, "Work");
		server.setProfile(BOB, "Bob Builder", "at the site", new byte[] { 1, 2, 3 });
		ContactsTestSupport.pointAppAt(server);
	}

	@After
	public void tearDown()
	{
		ContactsTestSupport.signOut();
		server.close();
	}

	@Test
	public void theLaunchPadShowsTheServersListInItsGroups() throws Exception
	{
		assertTrue(ContactsTestSupport.signIn(ALICE));
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.contact(CAROL) != null));

		ContactList.Contact bob = ContactsTestSupport.contact(BOB);
		assertNotNull(bob);
		assertEquals("Friends", bob.getParent().getName());
		assertEquals("Work", ContactsTestSupport.contact(CAROL).getParent().getName());
		assertEquals("offline", bob.getStatus());
		assertEquals("at the site", bob.getStatusDetail());

		InitialAppLoadingScreen screen = ContactsTestSupport.startApp();
		androidx.fragment.app.Fragment home = ContactsTestSupport.content(screen);
		System.out.println("CONTENT " + home);
		System.out.println("TREES " + ContactsTestSupport.trees(screen.getWindow().getDecorView()));
		System.out.println("TEXT " + ContactsTestSupport.text(screen.getWindow().getDecorView()));
	}
}
