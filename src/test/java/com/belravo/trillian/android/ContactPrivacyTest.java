package com.belravo.trillian.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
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
	private static final String ALICE = "alice@trillian.im";
	private static final String BOB = "bob@trillian.im";

	private SessionServer server;

	@Before
	public void setUp() throws Exception
	{
		server = new SessionServer();
		server.addAccount(ALICE, ContactsTestSupport.PASSWORD);
		server.addAccount(BOB, ContactsTestSupport.PASSWORD);
		server.addContact(ALICE, BOB, "Friends");
		ContactsTestSupport.pointAppAt(server);
		assertTrue(ContactsTestSupport.signIn(ALICE));
		ContactsTestSupport.startApp();
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	@After
	public void tearDown()
	{
		ContactsTestSupport.signOut();
		server.close();
	}

	private static CheckBox checkBox(View root)
	{
		if (root instanceof CheckBox)
			return (CheckBox) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				CheckBox c = checkBox(((ViewGroup) root).getChildAt(i));
				if (c != null)
					return c;
			}
		return null;
	}

	@Test
	public void blockingThroughTheServersFormReachesTheServer() throws Exception
	{
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.contact(BOB) != null));
		// what the Privacy item of the contact's menu does
		PrivacyScreen.launch(ContactsTestSupport.contact(BOB));
		PrivacyScreen privacy = ContactsTestSupport.nextActivity(PrivacyScreen.class);
		View root = privacy.getWindow().getDecorView();
		assertTrue(ContactsTestSupport.waitFor(() -> checkBox(root) != null));
		CheckBox block = checkBox(root);
		assertTrue(block.getText().toString().contains(BOB));
		assertFalse(block.isChecked());

		block.setChecked(true);
		assertTrue(ContactsTestSupport.pickMenuItem(privacy, 0));

		assertTrue(ContactsTestSupport.waitFor(() -> server.blockedBy(ALICE).contains(BOB)));
		assertTrue(privacy.isFinishing());
	}
}
