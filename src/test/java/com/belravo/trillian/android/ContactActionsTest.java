/*
 * Drives a contact's details screen for Alice, who has Bob as a contact. The details are opened by
 * building TrillianActivity with a destination extra after the details fragment's static contact
 * is set. A row is then tapped, and the test checks either the Contact object or the server's
 * block list. The rename test edits the name in the dialog that the Name row raises. The block and
 * remove tests first have Bob open a chat with Alice, so that the action rows are there to tap.
 */
package com.belravo.trillian.android;

import static com.belravo.trillian.android.ContactsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job: rename, remove and block a contact from its details (ContactUserInfoDetailsFragment). */
@RunWith(RobolectricTestRunner.class)
public class ContactActionsTest
{
	/**
	 * The session server for one test: setUp starts it, and tearDown hands it to stop, which signs
	 * out before closing it.
	 */
	private SessionServer server;

	@Before
	public void setUp() throws Exception
	{
		server = SettingsTestKit.startServer(ALICE, BOB);
		server.addContact(ALICE, BOB, "Friends");
		server.setProfile(BOB, "Bob Builder", null, null);
		// signIn returns false when the session is not ready within the 20000 ms wait, so the test
		// stops before any screen opens.
		assertTrue(ContactsTestSupport.signIn(ALICE));
	}

	@After
	public void tearDown()
	{
		ContactsTestSupport.stop(server);
	}

	@Test
	public void theNameRowRenamesTheContactOnThisDevice() throws Exception
	{
		// The contact list arrives after sign-in, so Bob's entry is polled for before it is used.
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.contact(BOB) != null));
		ContactList.Contact bob = ContactsTestSupport.contact(BOB);
		View root = openDetails(bob);
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.withText(root, "Bob Builder") != null));

		// the row is a preference: its item view takes the tap
		View row = ContactsTestSupport.withText(root, "Name");
		// Climbs from the label to the ancestor whose parent is the RecyclerView, which is the
		// list's item view for the row.
		while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView))
			row = (View) row.getParent();
		row.performClick();
		// Runs the main looper so the dialog posted by the click exists before getLatestDialog
		// reads it.
		ContactsTestSupport.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		EditText name = ContactsTestSupport.descendant(dialog.getWindow().getDecorView(), EditText.class);
		name.setText("Builder Bob");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ContactsTestSupport.idle();

		// Checks the Contact fetched before the details opened, so the rename has to update that
		// same object in place.
		assertEquals("Builder Bob", bob.getDisplayText());
	}

	/** The contact's details, as the app opens them in its navigation host. */
	private static View openDetails(ContactList.Contact contact)
	{
		// The details fragment reads its contact from this static field, so the field is set
		// before the activity is built.
		ContactUserInfoDetailsFragment.currentContact = contact;
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TrillianActivity.class)
				.putExtra(TrillianActivity.EXTRA_DESTINATION, R.id.contactUserInfoDetailsFragment);
		// setup() takes the activity through create, start and resume; the decor view returned is
		// the root that the lookups search.
		return Robolectric.buildActivity(TrillianActivity.class, intent).setup().get().getWindow().getDecorView();
	}

	/** Bob writes to us, so a chat window for him is open; the user taps an action row of his details. */
	private void tapActionOfBobsChat(String action) throws Exception
	{
		// Bob is signed in on the server so that commands can be sent as him. He opens a message
		// window addressed to Alice and sends one message in window 1, the first number after
		// signOut clears all windows.
		server.signInElsewhere(BOB);
		server.sendAs(BOB, "c=messagewindowOpen&name=" + ALICE);
		server.sendAs(BOB, "c=messageSend&window=1&message=hi");
		// Waits for both Bob's contact and a message window for him, since the tests expect the
		// action rows only once a chat is open.
		assertTrue(ContactsTestSupport.waitFor(() -> ContactsTestSupport.contact(BOB) != null
				&& MessageWindows.getInstance().getWindow(ContactsTestSupport.contact(BOB)) != null));

		View root = openDetails(ContactsTestSupport.contact(BOB));
		androidx.recyclerview.widget.RecyclerView rows = ContactsTestSupport.descendant(root, androidx.recyclerview.widget.RecyclerView.class);
		assertTrue(ContactsTestSupport.waitFor(() -> {
			// The action rows sit at the list's end. Scrolling to the last position on each poll
			// makes the RecyclerView bind them, so that withText can find them.
			rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
			return ContactsTestSupport.withText(root, action) != null;
		}));
		View row = ContactsTestSupport.withText(root, action);
		while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView))
			row = (View) row.getParent();
		row.performClick();
	}

	@Test
	public void blockFromTheDetailsOfAChatPutsTheContactOnTheBlockList() throws Exception
	{
		tapActionOfBobsChat("Block");
		// The block reaches the server asynchronously, so the server's block list for Alice is
		// polled for Bob.
		assertTrue(ContactsTestSupport.waitFor(() -> server.blockedBy(ALICE).contains(BOB)));
	}

	@Test
	public void removeFromTheDetailsOfAChatDeniesItAndClosesTheChat() throws Exception
	{
		tapActionOfBobsChat("Remove");
		assertTrue(ContactsTestSupport.waitFor(() -> MessageWindows.getInstance().getWindow(ContactsTestSupport.contact(BOB)) == null));
		// Remove closes the chat without blocking: Alice's block list stays empty.
		assertTrue(server.blockedBy(ALICE).isEmpty());
	}
}
