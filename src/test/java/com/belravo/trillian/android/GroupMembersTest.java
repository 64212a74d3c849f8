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

		android.widget.TextView leave = find(root, "Leave Chat");
		leave.performClick();
		assertTrue(ContactsTestSupport.waitFor(() -> server.groupChatsOf(BOB).get(group).equals(java.util.List.of(BOB))));
	}

	@Test
	public void addingPeopleSendsTheChosenContacts() throws Exception
	{
		TrillianActivity host = openMembers();
		View root = host.getWindow().getDecorView();
		assertTrue(ContactsTestSupport.waitFor(() -> find(root, "Add More People") != null));
		find(root, "Add More People").performClick();
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.text(root).contains(CAROL)));
		// Carol's row is ticked and the Add item picked
		android.widget.ListView list = host.findViewById(android.R.id.list);
		View carol = null;
		for (int i = 0; i < list.getChildCount(); i++)
			if (ContactsTestSupport.text(list.getChildAt(i)).contains(CAROL))
				carol = list.getChildAt(i);
		compound(carol).setChecked(true);
		assertTrue(ContactsTestSupport.pickMenuItem(host, 0));
		assertTrue(ContactsTestSupport.waitFor(() -> server.groupChatsOf(BOB).get(group).contains(CAROL)));
	}

	@Test
	public void theLaunchPadsAddMenuStartsAGroupChatWithTheChosenContacts() throws Exception
	{
		LaunchPadScreen pad = (LaunchPadScreen) ContactsTestSupport.content(ContactsTestSupport.startApp());
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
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

	private static android.widget.CompoundButton compound(View root)
	{
		if (root instanceof android.widget.CompoundButton)
			return (android.widget.CompoundButton) root;
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
			{
				android.widget.CompoundButton v = compound(((android.view.ViewGroup) root).getChildAt(i));
				if (v != null)
					return v;
			}
		return null;
	}

	private static android.widget.TextView find(View root, String text)
	{
		if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString()))
			return (android.widget.TextView) root;
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
			{
				android.widget.TextView v = find(((android.view.ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}
}
