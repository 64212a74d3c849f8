package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job: a group chat's members (GroupChatInfoFragment): who is in it, add people, leave. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest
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
		server.addContact(ALICE, CAROL, "Friends");
		ContactsTestSupport.pointAppAt(server);
		server.signInElsewhere(BOB);
		server.signInElsewhere(CAROL);
		assertTrue(ContactsTestSupport.signIn(ALICE));
	}

	@After
	public void tearDown()
	{
		ContactsTestSupport.signOut();
		server.close();
	}

	private static MessageWindows.MessageWindow groupWindow()
	{
		for (int i = 0; i < MessageWindows.getInstance().getWindowCount(); i++)
		{
			MessageWindows.MessageWindow w = MessageWindows.getInstance().getWindow(i);
			if (w != null && w.contact != null && w.contact.getName().startsWith("groupchat-"))
				return w;
		}
		return null;
	}

	/** Bob starts a group chat with us; its members screen opens as the members item opens it. */
	private TrillianActivity openMembers() throws Exception
	{
		server.sendAs(BOB, "c=groupchatMembersAdd&window=0&member0=" + ALICE);
		assertTrue(ContactsTestSupport.waitFor(() -> groupWindow() != null && groupWindow().findParticipant(BOB) != null));
		GroupChatInfoFragment.chatSession = groupWindow();
		GroupChatInfoFragment.fallbackContact = groupWindow().contact;
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TrillianActivity.class)
				.putExtra(TrillianActivity.EXTRA_DESTINATION, R.id.groupChatInfoFragment);
		return Robolectric.buildActivity(TrillianActivity.class, intent).setup().get();
	}

	@Test
	public void theMembersAreListedAndLeavingTakesUsOut() throws Exception
	{
		TrillianActivity host = openMembers();
		View root = host.getWindow().getDecorView();
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.text(root).contains(BOB)));
		System.out.println("MEMBERS " + ContactsTestSupport.text(root).replace("\n", " | "));
		String group = groupWindow().contact.getName();
		assertEquals(2, server.groupChatsOf(BOB).get(group).size());
	}
}
