package com.belravo.trillian.android;

import static com.belravo.trillian.android.ContactsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.belravo.trillian.stubs.SessionServer;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: search contacts from the launch pad's add button (Search): the list is filtered and the server's user
 * search answers; a user found is added from the details its chat's title opens.
 */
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
		// All of this server state is set before Alice signs in, so her session starts with it in
		// place.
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
	public void theLaunchPadSearchFindsUsersOnTheServerAndOneIsAdded() throws Exception
	{
		InitialAppLoadingScreen screen = ContactsTestSupport.startApp();
		// The second contact tree is the one read throughout, and the pager is expected on its
		// second page (item 1) once the search answers.
		ContactListTreeView contacts = ContactsTestSupport.trees(screen.getWindow().getDecorView()).get(1);
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.text(contacts).contains(BOB)));

		SignInSupport.tap(descendant(screen.findViewById(ResourceIds2.fabMenu), FloatingActionButton.class));
		AccountJobsSupport.pick(screen.getString(ResourceIds4.actionSearch));
		SearchView search = ContactsTestSupport.descendant(screen.getWindow().getDecorView(), SearchView.class);
		SignInSupport.type((EditText) search.findViewById(androidx.appcompat.R.id.search_src_text), "digg");

		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.text(contacts).contains("Dave Digger")));
		assertEquals(1, ((androidx.viewpager.widget.ViewPager) screen.findViewById(ResourceIds2.viewPager)).getCurrentItem());
		String shown = ContactsTestSupport.text(contacts);
		assertTrue(shown, shown.contains("digging"));
		// Bob is already a contact, yet a query of digg must hide him.
		assertFalse("the list is filtered by the query", shown.contains(BOB));
		// The contact list keeps the typed query as it stands.
		assertEquals("digg", ContactList.getInstance().getLocalUserId());

		// The user found: its chat, the chat's title, Add in the details
		SignInSupport.tap(ContactsTestSupport.row(contacts, "Dave Digger"));
		MessageWindowsActivity chat = ContactsTestSupport.nextActivity(MessageWindowsActivity.class);
		TrillianActivity details = ContactsTestSupport.openDetailsFromTitle(chat);
		AccountJobsSupport.tapRow(descendant(details.getWindow().getDecorView(), RecyclerView.class), details.getString(R.string.TEXT__Button__Add));
		// The add is checked on both sides: first the server's list of Alice's contacts, then the
		// app's own contact for Dave.
		assertTrue(ContactsTestSupport.waitFor(() -> server.contactsOf(ALICE).containsKey(DAVE)));
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.contact(DAVE) != null));
	}
}
