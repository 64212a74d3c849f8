/*
 * Drives the contact-request flow against a SessionServer that holds alice and bob. Each test
 * first runs setUp, which signs alice in, starts the app and signs bob in elsewhere. It then runs
 * bobAsks, which makes bob's request arrive and selects its row. Finally it taps accept or deny
 * and checks both the app's contact list and the server's.
 */
package com.belravo.trillian.android;

import static com.belravo.trillian.android.ContactsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: someone asks to add us; the request list (AddRequestActivity) opens and we accept or deny it. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationRequestTest
{
	private SessionServer server;

	@Before
	public void setUp() throws Exception
	{
		server = SettingsTestKit.startServer(ALICE, BOB);
		assertTrue(ContactsTestSupport.signIn(ALICE));
		ContactsTestSupport.startApp();
		// Bob is signed in before any test body runs, so bobAsks can send as him.
		server.signInElsewhere(BOB);
	}

	@After
	public void tearDown()
	{
		ContactsTestSupport.stop(server);
	}

	/** Bob adds us; the list of requests opens by itself and its row is checked. */
	private AddRequestActivity bobAsks() throws Exception
	{
		server.sendAs(BOB, "c=contactlistAdd&name=" + ALICE);
		AddRequestActivity requests = ContactsTestSupport.nextActivity(AddRequestActivity.class);
		ListView list = requests.getListView();
		// The adapter is filled in later, so its count is polled. The one request also counts as
		// one pending item in MessageWindows, which both tests expect to fall back to 0.
		assertTrue(ContactsTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		assertEquals(1, MessageWindows.getInstance().getPendingCount());
		assertTrue("the request's row shown", ContactsTestSupport.waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).isShown()));
		assertTrue(ContactsTestSupport.text(list.getChildAt(0)).contains(BOB));
		// The accept button is checked as enabled only after this row has been selected.
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		assertTrue(requests.findViewById(ResourceIds2.addRequestAccept).isEnabled());
		return requests;
	}

	@Test
	public void acceptingPutsTheAskerInOurList() throws Exception
	{
		AddRequestActivity requests = bobAsks();
		SignInSupport.tap(requests.findViewById(ResourceIds2.addRequestAccept));

		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.contact(BOB) != null));
		assertTrue(server.contactsOf(ALICE).containsKey(BOB));
		assertEquals(0, MessageWindows.getInstance().getPendingCount());
		assertTrue(requests.isFinishing());
	}

	@Test
	public void denyingLeavesOurListAsItWas() throws Exception
	{
		AddRequestActivity requests = bobAsks();
		SignInSupport.tap(requests.findViewById(ResourceIds2.addRequestDeny));
		// Nothing observable changes on a deny, so a condition that never holds just lets 1500 ms
		// pass before checking that bob was not added.
		ContactsTestSupport.waitFor(() -> false, 1500);

		assertNull(ContactsTestSupport.contact(BOB));
		assertFalse(server.contactsOf(ALICE).containsKey(BOB));
		assertEquals(0, MessageWindows.getInstance().getPendingCount());
		assertTrue(requests.isFinishing());
	}
}
