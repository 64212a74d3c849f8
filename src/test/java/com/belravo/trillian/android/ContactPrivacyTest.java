package com.belravo.trillian.android;

import static com.belravo.trillian.android.ContactsTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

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
	private SessionServer server;

	@Before
	public void setUp() throws Exception
	{
		server = SettingsTestKit.startServer(ALICE, BOB);
		server.addContact(ALICE, BOB, "Friends");
		assertTrue(ContactsTestSupport.signIn(ALICE));
		ContactsTestSupport.startApp();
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
		// what the Privacy item of the contact's menu does
		PrivacyScreen.launch(ContactsTestSupport.contact(BOB));
		PrivacyScreen privacy = ContactsTestSupport.nextActivity(PrivacyScreen.class);
		View root = privacy.getWindow().getDecorView();
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.descendant(root, CheckBox.class) != null));
		CheckBox block = ContactsTestSupport.descendant(root, CheckBox.class);
		assertTrue(block.getText().toString().contains(BOB));
		assertFalse(block.isChecked());

		block.setChecked(true);
		assertTrue(ContactsTestSupport.pickMenuItem(privacy, 0));

		assertTrue(ContactsTestSupport.waitFor(() -> server.blockedBy(ALICE).contains(BOB)));
		assertTrue(privacy.isFinishing());
	}
}
