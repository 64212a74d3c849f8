package com.belravo.trillian.android;

import static com.belravo.trillian.android.ContactsTestSupport.*;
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
	private SessionServer server;

	@Before
	public void setUp() throws Exception
	{
		server = SettingsTestKit.startServer(ALICE, BOB, CAROL);
		server.addContact(ALICE, BOB, "Friends");
		server.addContact(ALICE, CAROL, "Friends");
		server.signInElsewhere(BOB);
		server.signInElsewhere(CAROL);
		assertTrue(ContactsTestSupport.signIn(ALICE));
	}

	@After
	public void tearDown()
	{
		ContactsTestSupport.stop(server);
	}

	private String group;

	/** Our window of the group chat the server made. */
	private MessageWindows.MessageWindow groupWindow()
	{
		for (int i = 0; i < MessageWindows.getInstance().getWindowCount(); i++)
		{
			MessageWindows.MessageWindow w = MessageWindows.getInstance().getWindow(i);
			if (w != null && w.contact != null && w.contact.getName().equals(group))
				return w;
		}
		return null;
	}

	/** Bob starts a group chat with us; its members screen opens as the members item opens it. */
	private TrillianActivity openMembers() throws Exception
	{
		server.sendAs(BOB, "c=groupchatMembersAdd&window=0&member0=" + ALICE);
		group = server.groupChatsOf(BOB).keySet().iterator().next();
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
		String shown = ContactsTestSupport.text(root);
		assertTrue(shown, shown.contains(ALICE));
		assertEquals(2, server.groupChatsOf(BOB).get(group).size());

		android.widget.TextView leave = ContactsTestSupport.withText(root, "Leave Chat");
		leave.performClick();
		assertTrue(ContactsTestSupport.waitFor(() -> server.groupChatsOf(BOB).get(group).equals(java.util.List.of(BOB))));
	}

	@Test
	public void addingPeopleSendsTheChosenContacts() throws Exception
	{
		TrillianActivity host = openMembers();
		View root = host.getWindow().getDecorView();
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.withText(root, "Add More People") != null));
		ContactsTestSupport.withText(root, "Add More People").performClick();
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.text(root).contains(CAROL)));
		// Carol's row is ticked and the Add item picked
		android.widget.ListView list = host.findViewById(android.R.id.list);
		View carol = null;
		for (int i = 0; i < list.getChildCount(); i++)
			if (ContactsTestSupport.text(list.getChildAt(i)).contains(CAROL))
				carol = list.getChildAt(i);
		ContactsTestSupport.descendant(carol, android.widget.CompoundButton.class).setChecked(true);
		assertTrue(ContactsTestSupport.pickMenuItem(host, 0));
		assertTrue(ContactsTestSupport.waitFor(() -> server.groupChatsOf(BOB).get(group).contains(CAROL)));
	}

	@Test
	public void theLaunchPadsAddMenuStartsAGroupChatWithTheChosenContacts() throws Exception
	{
		LaunchPadScreen pad = (LaunchPadScreen) ContactsTestSupport.content(ContactsTestSupport.startApp());
		pad.handleMenuAction(10);
		AllContactsScreen all = ContactsTestSupport.nextActivity(AllContactsScreen.class);
		ContactListTreeView tree = ContactsTestSupport.trees(all.getWindow().getDecorView()).get(0);
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.row(tree, CAROL) != null));
		ContactsTestSupport.row(tree, BOB).performClick();
		ContactsTestSupport.row(tree, CAROL).performClick();
		// the two are ticked: the message bar shows, and its send starts the group chat
		View bar = all.findViewById(ResourceIds2.resId2131426526);
		assertEquals(View.VISIBLE, bar.getVisibility());
		((android.widget.EditText) bar.findViewById(R.id.MessageWindowScreen_NewMessage)).setText("hello both");
		bar.findViewById(R.id.MessageWindowScreen_Button_Send).performClick();

		assertTrue(ContactsTestSupport.waitFor(() -> !server.groupChatsOf(ALICE).isEmpty()));
		group = server.groupChatsOf(ALICE).keySet().iterator().next();
		assertEquals(java.util.Set.of(ALICE, BOB, CAROL), new java.util.HashSet<>(server.groupChatsOf(ALICE).get(group)));
		assertTrue(ContactsTestSupport.waitFor(() -> groupWindow() != null));
		assertTrue(all.isFinishing());
	}
}
