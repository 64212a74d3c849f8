package com.belravo.trillian.android;

import static com.belravo.trillian.android.ContactsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SearchView;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: search contacts from the launch pad: the list is filtered and the server's user search answers. */
@RunWith(RobolectricTestRunner.class)
public class SearchContactsTest
{
	private static final String DAVE = "dave.digger@trillian.im";

	private SessionServer server;

	@Before
	public void setUp() throws Exception
	{
		server = SettingsTestKit.startServer(ALICE, BOB, DAVE);
		server.setProfile(DAVE, "Dave Digger", "digging", null);
		server.addContact(ALICE, BOB, "Friends");
		server.setSetting(ALICE, "trillian.contacts.search.impp", "1");
		server.signInElsewhere(BOB);
		server.signInElsewhere(DAVE);
		assertTrue(ContactsTestSupport.signIn(ALICE));
	}

	@After
	public void tearDown()
	{
		ContactsTestSupport.stop(server);
	}

	@Test
	public void theLaunchPadSearchFindsUsersOnTheServer() throws Exception
	{
		InitialAppLoadingScreen screen = ContactsTestSupport.startApp();
		LaunchPadScreen pad = (LaunchPadScreen) ContactsTestSupport.content(screen);
		ContactListTreeView contacts = ContactsTestSupport.trees(screen.getWindow().getDecorView()).get(1);
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.text(contacts).contains(BOB)));

		pad.handleMenuAction(8);
		ContactsTestSupport.idle();
		SearchView search = ContactsTestSupport.descendant(screen.getWindow().getDecorView(), SearchView.class);
		search.setQuery("digg", false);

		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.text(contacts).contains("Dave Digger")));
		String shown = ContactsTestSupport.text(contacts);
		assertTrue(shown, shown.contains("digging"));
		assertFalse("the list is filtered by the query", shown.contains(BOB));
		assertEquals("digg", ContactList.getInstance().getLocalUserId());
	}
}
