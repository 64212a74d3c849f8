/*
 * Tests PrivacyScreen against the session server's privacy form for Bob. PrivacyScreen.launch is
 * called for Bob, and nextActivity builds the activity it starts. The first CheckBox or
 * RadioButton in the screen is taken as the control for Bob; it is touched and Save is pressed.
 * The server's block list for Alice is then polled for Bob. Server switches called before the
 * screen opens change the form: one makes it a choice, the other leaves the value empty.
 */
package com.belravo.trillian.android;

import static com.belravo.trillian.android.ContactsTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: a contact's privacy (PrivacyScreen): the server's form (InterfaceXmlProcessor), filled in and sent back. */
@RunWith(RobolectricTestRunner.class)
public class ContactPrivacyTest
{
	/**
	 * The session server for one test, closed with a sign-out in tearDown.
	 */
	private SessionServer server;

	@Before
	public void setUp() throws Exception
	{
		server = SettingsTestKit.startServer(ALICE, BOB);
		server.addContact(ALICE, BOB, "Friends");
		// The result of this sign-in is not checked; each test's wait for Bob's contact covers
		// readiness.
		SettingsTestKit.signIn(ALICE);
	}

	@After
	public void tearDown()
	{
		ContactsTestSupport.stop(server);
	}

	@Test
	public void blockingThroughTheServersFormReachesTheServer() throws Exception
	{
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.contact(BOB) != null));
		// what the Privacy item of a chat's row menu does (the launch pad's trees list no chats, and the
		// contact details offer Privacy only for a contact with no chat open, while their one opener is
		// an open chat's title: no screen the start reaches shows the item, README)
		PrivacyScreen.launch(ContactsTestSupport.contact(BOB));
		PrivacyScreen privacy = ContactsTestSupport.nextActivity(PrivacyScreen.class);
		View root = privacy.getWindow().getDecorView();
		// The form arrives from the server after the activity starts, so the control is polled
		// for.
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.descendant(root, CheckBox.class) != null));
		CheckBox block = ContactsTestSupport.descendant(root, CheckBox.class);
		// The control's label names Bob's handle, tying it to this contact.
		assertTrue(block.getText().toString().contains(BOB));
		// Starts unchecked because Bob is not blocked yet.
		assertFalse(block.isChecked());

		SettingsTestKit.touch(block);
		assertTrue(block.isChecked());
		// The Save control is found by the exact text of the menuSave string.
		SettingsTestKit.touch(ContactsTestSupport.withText(root, privacy.getString(ResourceIds4.menuSave)));

		assertTrue(ContactsTestSupport.waitFor(() -> server.blockedBy(ALICE).contains(BOB)));
		// Saving finishes the screen.
		assertTrue(privacy.isFinishing());
	}

	@Test
	public void aChoiceOnTheServersFormIsShownAndSent() throws Exception
	{
		// Set before the screen asks for its form, so the form it gets shows a choice.
		server.askPrivacyAsChoice(ALICE);
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.contact(BOB) != null));
		PrivacyScreen.launch(ContactsTestSupport.contact(BOB));
		PrivacyScreen privacy = ContactsTestSupport.nextActivity(PrivacyScreen.class);
		View root = privacy.getWindow().getDecorView();
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.descendant(root, RadioButton.class) != null));
		// The first radio button is taken as the block option; its label has to name Bob.
		RadioButton block = ContactsTestSupport.descendant(root, RadioButton.class);
		assertTrue(block.getText().toString().contains(BOB));

		SettingsTestKit.touch(block);
		SettingsTestKit.touch(ContactsTestSupport.withText(root, privacy.getString(ResourceIds4.menuSave)));

		assertTrue(ContactsTestSupport.waitFor(() -> server.blockedBy(ALICE).contains(BOB)));
	}

	@Test
	public void aFormWithAnEmptyValueShowsTheFieldUnchecked() throws Exception
	{
		// With an empty value on the server, the box is expected to start unchecked.
		server.leavePrivacyValueEmpty(ALICE);
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.contact(BOB) != null));
		PrivacyScreen.launch(ContactsTestSupport.contact(BOB));
		PrivacyScreen privacy = ContactsTestSupport.nextActivity(PrivacyScreen.class);
		View root = privacy.getWindow().getDecorView();
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.descendant(root, CheckBox.class) != null));
		assertFalse(ContactsTestSupport.descendant(root, CheckBox.class).isChecked());
	}
}
