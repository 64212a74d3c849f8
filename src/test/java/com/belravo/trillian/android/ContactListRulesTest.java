/*
 * Calls ContactList's rules directly, with no server or sign-in. handleUserSearchResponse parses
 * an XML user list, and getSearchResults and getLocalUserId then read the singleton's state.
 * isOnlineStatus is a static check on a status string.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contact list's rules: how a user search answer is read, and which statuses count as online. */
@RunWith(RobolectricTestRunner.class)
public class ContactListRulesTest
{
	/**
	 * Joins display text and status as "name/status", so one assertEquals checks both, e.g. "Ann
	 * Lee/away".
	 */
	private static String shown(ContactList.Contact c)
	{
		return c.getDisplayText() + "/" + c.getStatus();
	}

	@Test
	public void aSearchAnswerNamesEachUserByFirstAndLastNameThenNameThenHandle() throws Exception
	{
		// The five users cover each naming case in turn: first and last name, first only, last
		// only, nickname only, and handle only.
		ContactList.getInstance().handleUserSearchResponse("q", "<users>"
				+ "<u u='a@x' n='Nick' f='Ann' l='Lee' s='2' p='' t='' d='' e=''/>"
				+ "<u u='b@x' n='Nick' f='Ben' p='' t='' d='' e=''/>"
				+ "<u u='c@x' n='Nick' l='Cole' s='9' p='' t='' d='' e=''/>"
				+ "<u u='d@x' n='Dee' s='1' p='' t='' d='' e=''/>"
				+ "<u u='e@x' s='0' p='' t='' d='' e=''/>"
				+ "</users>");

		Vector found = ContactList.getInstance().getSearchResults();
		assertEquals(5, found.size());
		// the status code: 2 away, none given online, out of range offline
		assertEquals("Ann Lee/away", shown((ContactList.Contact) found.get(0)));
		assertEquals("Ben/online", shown((ContactList.Contact) found.get(1)));
		assertEquals("Cole/offline", shown((ContactList.Contact) found.get(2)));
		// A status code of '1' also reads as online, while '0' for e@x below reads as offline.
		assertEquals("Dee/online", shown((ContactList.Contact) found.get(3)));
		assertEquals("e@x/offline", shown((ContactList.Contact) found.get(4)));
		// The first argument of handleUserSearchResponse becomes the local user id.
		assertEquals("q", ContactList.getInstance().getLocalUserId());
	}

	@Test
	public void aResultWithoutItsDetailFieldsIsKept() throws Exception
	{
		// phone, title, department and email are left unset when the answer has none
		ContactList.getInstance().handleUserSearchResponse("q", "<users><u u='a@x' n='Ann'/><u u='b@x' n='Ben' p='' t='' d='' e=''/></users>");

		Vector found = ContactList.getInstance().getSearchResults();
		assertEquals(2, found.size());
		assertEquals("Ann/online", shown((ContactList.Contact) found.get(0)));
		assertEquals("Ben/online", shown((ContactList.Contact) found.get(1)));
	}

	@Test
	public void everyStatusButTheOfflineOnesCountsAsOnline()
	{
		// A null or empty status counts as offline, alongside the four named offline states.
		for (String offline : new String[] { null, "", "offline", "orphaned", "auth", "connecting" })
			assertFalse(offline, ContactList.isOnlineStatus(offline));
		// An unknown status such as "something new" counts as online: only the listed offline
		// states are excluded.
		for (String online : new String[] { "online", "away", "dnd", "mobile", "something new" })
			assertTrue(online, ContactList.isOnlineStatus(online));
	}
}
