package com.belravo.trillian.android;

import static com.belravo.trillian.android.ContactsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs: a group chat started from the launch pad's Add menu (AllContactsScreen), whose chat opens with the
 * typed message; its members (GroupChatInfoFragment, from the chat's title): add people, leave.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest
{
	private static final String DAVE = "dave@trillian.im";

	private SessionServer server;

	@Before
	public void setUp() throws Exception
	{
		server = SettingsTestKit.startServer(ALICE, BOB, CAROL, DAVE);
		for (String name : new String[] { BOB, CAROL, DAVE })
		{
			server.addContact(ALICE, name, "Friends");
			server.signInElsewhere(name);
		}
		assertTrue(ContactsTestSupport.signIn(ALICE));
	}

	@After
	public void tearDown()
	{
		ContactsTestSupport.stop(server);
	}

	@Test
	public void aGroupStartedFromTheLaunchPadOpensWithItsMessageAndItsMembersAreAddedToAndLeft() throws Exception
	{
		// Carol's own client too: she is told who joins the chat
		ChatTestSupport.Peer carol = new ChatTestSupport.Peer(server, CAROL);
		// the launch pad's Add menu: Bob and Carol ticked, a message typed and sent
		InitialAppLoadingScreen screen = ContactsTestSupport.startApp();
		SignInSupport.tap(ContactsTestSupport.descendant(screen.findViewById(ResourceIds2.fabMenu),
				com.google.android.material.floatingactionbutton.FloatingActionButton.class));
		AccountJobsSupport.pick(screen.getString(ResourceIds4.actionAdd));
		AllContactsScreen all = ContactsTestSupport.nextActivity(AllContactsScreen.class);
		ContactListTreeView tree = ContactsTestSupport.trees(all.getWindow().getDecorView()).get(0);
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.row(tree, CAROL) != null));
		SignInSupport.tap(ContactsTestSupport.row(tree, BOB));
		SignInSupport.tap(ContactsTestSupport.row(tree, CAROL));
		// the two are ticked: the message bar shows, and its send starts the group chat
		View bar = all.findViewById(ResourceIds2.resId2131426526);
		assertEquals(View.VISIBLE, bar.getVisibility());
		SignInSupport.type(bar.findViewById(R.id.MessageWindowScreen_NewMessage), "hello both");
		SignInSupport.tap(bar.findViewById(R.id.MessageWindowScreen_Button_Send));
		assertTrue(all.isFinishing());

		// the group's chat opens, and the typed text goes to the group: Bob's window of it (his first) holds it
		MessageWindowsActivity chat = ContactsTestSupport.nextActivity(MessageWindowsActivity.class);
		String group = server.groupChatsOf(ALICE).keySet().iterator().next();
		assertEquals(java.util.Set.of(ALICE, BOB, CAROL), new java.util.HashSet<>(server.groupChatsOf(ALICE).get(group)));
		assertTrue(ContactsTestSupport.waitFor(() -> MessageWindowsActivity.GetCurrentMessageWindowActivity() != null
				&& group.equals(MessageWindowsActivity.GetCurrentMessageWindowActivity().messageWindow.getContact().getName())));
		assertTrue(ContactsTestSupport.waitFor(() -> java.net.URLDecoder.decode(server.sendAs(BOB, "c=messageGet&window=1"), "UTF-8").contains("hello both")));

		// the chat's title opens its details, whose Members row lists who is in it
		TrillianActivity host = ContactsTestSupport.openDetailsFromTitle(chat);
		View root = host.getWindow().getDecorView();
		androidx.recyclerview.widget.RecyclerView rows = ContactsTestSupport.descendant(root, androidx.recyclerview.widget.RecyclerView.class);
		assertTrue(ContactsTestSupport.waitFor(() -> {
			rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
			return ContactsTestSupport.withText(root, "Members") != null;
		}));
		View members = ContactsTestSupport.withText(root, "Members");
		while (!(members.getParent() instanceof androidx.recyclerview.widget.RecyclerView))
			members = (View) members.getParent();
		SignInSupport.tap(members);
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.text(root).contains(BOB) && ContactsTestSupport.text(root).contains(CAROL)));

		// Add More People: Dave's row is ticked and the Add action tapped
		SignInSupport.tap(ContactsTestSupport.withText(root, "Add More People"));
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.text(root).contains(DAVE)));
		android.widget.ListView list = host.findViewById(android.R.id.list);
		View dave = null;
		for (int i = 0; i < list.getChildCount(); i++)
			if (ContactsTestSupport.text(list.getChildAt(i)).contains(DAVE))
				dave = list.getChildAt(i);
		SignInSupport.tap(ContactsTestSupport.descendant(dave, android.widget.CompoundButton.class));
		AccountJobsSupport.idle();
		// the action bar's Add now tells how many are ticked
		View add = AccountJobsSupport.find(host.getWindow().getDecorView(), host.getString(R.string.contacts_group_chat_add_button) + " (1)");
		assertNotNull("Add (1) in the action bar", add);
		SignInSupport.tap(add);
		assertTrue(ContactsTestSupport.waitFor(() -> server.groupChatsOf(BOB).get(group).contains(DAVE)));

		// back on the members screen, Dave is listed without opening it again, and Carol's client is told of him
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.withText(root, "Leave Chat") != null
				&& ContactsTestSupport.text(root).contains(DAVE)));
		carol.await("messagewindow_member", "name", DAVE);

		// Leave Chat takes us out of the chat and off its members screen
		SignInSupport.tap(ContactsTestSupport.withText(root, "Leave Chat"));
		assertTrue(ContactsTestSupport.waitFor(() -> !server.groupChatsOf(BOB).get(group).contains(ALICE)));
		assertTrue(ContactsTestSupport.waitFor(() -> host.isFinishing() || ContactsTestSupport.withText(root, "Leave Chat") == null));
		carol.close();
	}
}
