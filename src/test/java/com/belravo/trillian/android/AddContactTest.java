/*
 * Signs Alice in against a session server that knows Alice and Bob, then adds Bob as a contact as
 * the user would. One path goes from the launch pad's Contacts tab through AddContactScreen, the
 * other through the home screen's sheet. Each test drives taps and typing, then checks Alice's
 * contact list on the server, the app's own contact record and what the screens show.
 * openFromTheLaunchPad keeps the started launch pad in screen, which the first test reads
 * afterwards.
 */
package com.belravo.trillian.android;

import static com.belravo.trillian.android.ContactsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: add a contact from the launch pad (AddContactScreen) and from the home screen's sheet (AddContactFragment); an empty handle is refused. */
@RunWith(RobolectricTestRunner.class)
public class AddContactTest
{
	private SessionServer server;

	@Before
	public void setUp() throws Exception
	{
		// Both users get accounts on the server; only Alice is signed in here.
		server = SettingsTestKit.startServer(ALICE, BOB);
		assertTrue(ContactsTestSupport.signIn(ALICE));
	}

	@After
	public void tearDown()
	{
		ContactsTestSupport.stop(server);
	}

	private InitialAppLoadingScreen screen;

	private AddContactScreen openFromTheLaunchPad() throws Exception
	{
		screen = ContactsTestSupport.startApp();
		// The Contacts tab, then its add button's Add contact
		com.google.android.material.tabs.TabLayout tabs = screen.findViewById(ResourceIds2.tabLayout);
		// Tab index 1 is the Contacts tab. The floating button inside its fab menu opens the menu
		// that pick then searches.
		SignInSupport.tap(tabs.getTabAt(1).view);
		SignInSupport.tap(descendant(screen.findViewById(ResourceIds2.fabMenu), com.google.android.material.floatingactionbutton.FloatingActionButton.class));
		AccountJobsSupport.pick(screen.getString(ResourceIds4.actionAddContact));
		return ContactsTestSupport.nextActivity(AddContactScreen.class);
	}

	@Test
	public void aHandleIsAddedToTheServersListAndShowsUp() throws Exception
	{
		// Bob is also signed in on the server before Alice adds him.
		server.signInElsewhere(BOB);
		AddContactScreen add = openFromTheLaunchPad();
		SignInSupport.type(add.findViewById(ResourceIds2.addContactHandle), BOB);
		AccountJobsSupport.tapAction(add, ResourceIds4.saveLabel);

		// The local contact appears after the server's answer, so it is waited for. The server
		// then lists Bob in Alice's contacts under the group Buddies.
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.contact(BOB) != null));
		assertEquals("Buddies", server.contactsOf(ALICE).get(BOB));
		assertTrue(add.isFinishing());
		// the launch pad's tree lists the new contact as it arrives
		ContactListTreeView contacts = ContactsTestSupport.trees(screen.getWindow().getDecorView()).get(1);
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.row(contacts, BOB) != null));
	}

	@Test
	public void theGroupCanBeChosenForAnAccountsContact() throws Exception
	{
		AddContactScreen add = openFromTheLaunchPad();
		assertTrue(add.findViewById(ResourceIds2.addContactGroup).isShown());
	}

	@Test
	public void anEmptyHandleIsRefusedAndNothingIsSent() throws Exception
	{
		AddContactScreen add = openFromTheLaunchPad();
		SignInSupport.type(add.findViewById(ResourceIds2.addContactHandle), "   ");
		AccountJobsSupport.tapAction(add, ResourceIds4.saveLabel);
		// The condition is never true, so this call always waits out its whole timeout of 1500
		// before the checks. That gives any request time to reach the server.
		ContactsTestSupport.waitFor(() -> false, 1500);

		assertTrue(server.contactsOf(ALICE).isEmpty());
		assertNull(ContactsTestSupport.contact(BOB));
		// The screen stays open when the handle is only spaces.
		assertTrue(!add.isFinishing());
	}

	@Test
	public void theHomeScreensAddItemOpensTheAddContactSheet() throws Exception
	{
		// the newest home screen as its host opens it (TrillianActivity at HomeFragment), on its contacts tab
		TrillianActivity host = org.robolectric.Robolectric.buildActivity(TrillianActivity.class).setup().get();
		android.view.View root = host.getWindow().getDecorView();
		SignInSupport.tap(root.findViewById(R.id.nav_contacts));
		ContactsTestSupport.idle();
		// its add button shows the screen's menu; the user picks Add new contact
		SignInSupport.tap(ContactsTestSupport.descendant(root.findViewById(R.id.fabMenu), com.google.android.material.floatingactionbutton.FloatingActionButton.class));
		ContactsTestSupport.idle();
		android.view.View item = null;
		// Each window is searched only while nothing has matched, so the first window showing the
		// menu text wins.
		for (android.view.View window : android.view.WindowManagerGlobal.getInstance().getWindowViews())
			if (item == null)
				item = ContactsTestSupport.withText(window, host.getString(R.string.TEXT__ContactListScreen__MENU__Add_new_contact));
		// Climbs from the matched text to the list row, the ListView's direct child, so
		// performItemClick gets the row and its position.
		while (!(item.getParent() instanceof android.widget.ListView))
			item = (android.view.View) item.getParent();
		android.widget.ListView list = (android.widget.ListView) item.getParent();
		list.performItemClick(item, list.getPositionForView(item), 0);
		ContactsTestSupport.idle();

		// The sheet opens in the host's own window, so its views are found from the same decor
		// view.
		assertTrue(root.findViewById(R.id.AddContactScreen_Spinner_Group).isShown());
		SignInSupport.type(root.findViewById(R.id.AddContactScreen_Edit_Username), BOB);
		SignInSupport.tap(root.findViewById(R.id.AddContactScreen_Button_Add));
		assertTrue(ContactsTestSupport.waitFor(() -> server.contactsOf(ALICE).containsKey(BOB)));
	}
}
