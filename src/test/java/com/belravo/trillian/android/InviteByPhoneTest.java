package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Jobs: the phone's address book matched against the service's users, and contacts invited by
 * phone, from the launch pad's Add menu ("Invite a friend"). Each test in a process of its own: the
 * app takes the device's country once per process.
 */
@RunWith(Restart.NewProcess.class)
public class InviteByPhoneTest {

    private SessionServer server;

    /** The phone's address book: three, one of them the user zoe. */
    private final DeviceTestSupport.AddressBook addressBook = new DeviceTestSupport.AddressBook()
            .add("Zoe", "+1 555 123-4567").add("Carol", "+1 (555) 000-1111").add("Adam", "front desk");

    /** Signed in as alice, with the address book above; the invite list open. */
    private InviteByPhoneListScreen openInviteList() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowContentResolver.registerProviderInternal("com.android.contacts", addressBook);
        server = AccountJobsSupport.startServer();
        server.addAccount("alice", "secret1");
        server.addAccount("zoe", "secret2");
        server.setPhone("zoe", "+15551234567");
        InitialAppLoadingScreen start = AccountJobsSupport.signIn("alice", "secret1");
        assertTrue("the start read the address book", SignInSupport.waitFor(ContactsSync::hasContacts));
        // The launch pad's add button, Add, Invite a friend
        SignInSupport.tap(ContactsTestSupport.descendant(start.findViewById(ResourceIds2.fabMenu),
                com.google.android.material.floatingactionbutton.FloatingActionButton.class));
        AccountJobsSupport.pick(start.getString(ResourceIds4.actionAdd));
        AccountJobsSupport.pick(start.getString(ResourceIds4.addInviteFriend));
        return AccountJobsSupport.next(start, InviteByPhoneListScreen.class);
    }

    private static String name(ListView list, int row) {
        return ContactListTreeHelper.getRowHolder(list.getAdapter().getView(row, null, list)).nameView.getText().toString();
    }

    private static boolean marked(ListView list, int row) {
        return ContactListTreeHelper.getRowHolder(list.getAdapter().getView(row, null, list)).statusIcon.getVisibility() == View.VISIBLE;
    }

    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name(list, i).equals(name))
                return i;
        throw new AssertionError("no row " + name);
    }

    @After
    public void tearDown() {
        if (server != null)
            AccountJobsSupport.stopServer(server);
    }

    @Test
    public void addressBookContactsThatAreUsersAreMarkedAndComeFirst() throws Exception {
        InviteByPhoneListScreen screen = openInviteList();
        ListView list = screen.getListView();

        // the numbers go out as one phone search; zoe's number is a user's: marked and moved ahead of Adam and Carol
        assertTrue("zoe marked", SignInSupport.waitFor(() -> list.getAdapter() != null && marked(list, 0)));
        assertEquals("Zoe", name(list, 0));
        assertEquals(3, list.getAdapter().getCount());
        assertFalse(marked(list, row(list, "Carol")));
        assertFalse(marked(list, row(list, "Adam")));
    }

    /** The invite list with the contact of that name checked, and Invite tapped. */
    private InviteByPhoneListScreen invite(String name) throws Exception {
        InviteByPhoneListScreen screen = openInviteList();
        ListView list = screen.getListView();
        // the phone search's answer re-sorts the list: the row is picked once it is in
        assertTrue(SignInSupport.waitFor(() -> marked(list, 0)));
        int at = row(list, name);
        assertTrue(SignInSupport.waitFor(() -> list.getChildAt(at - list.getFirstVisiblePosition()) != null));
        View shown = list.getChildAt(at - list.getFirstVisiblePosition());
        assertTrue(shown.isShown());
        list.performItemClick(shown, at, at);
        AccountJobsSupport.idle();
        // the action bar's Invite, which counts the checked rows
        SignInSupport.tap(ContactsTestSupport.descendant(screen.getWindow().getDecorView(), androidx.appcompat.view.menu.ActionMenuItemView.class));
        return screen;
    }

    @Test
    public void theCheckedContactIsInvitedAndTheListCloses() throws Exception {
        InviteByPhoneListScreen screen = invite("Carol");

        assertTrue("invited", SignInSupport.waitFor(() -> server.getOutbox().contains("invite +15550001111")));
        assertTrue(SignInSupport.waitFor(screen::isFinishing));
    }

    @Test
    public void aLocalNumberIsInvitedWithTheCountrysDialCode() throws Exception {
        // no SIM country: the device's country (US) gives the dial code
        addressBook.add("Dave", "(555) 000-2222");
        InviteByPhoneListScreen screen = invite("Dave");

        assertTrue("invited", SignInSupport.waitFor(() -> server.getOutbox().contains("invite +15550002222")));
        assertTrue(SignInSupport.waitFor(screen::isFinishing));
    }

    @Test
    public void aLocalNumberOnAUkPhoneIsInvitedWithPlus44() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
        addressBook.add("Emma", "7700 900123");
        invite("Emma");

        assertTrue("invited", SignInSupport.waitFor(() -> server.getOutbox().contains("invite +447700900123")));
    }

    @Test
    public void aNumberThatIsNoPhoneNumberIsRefused() throws Exception {
        InviteByPhoneListScreen screen = invite("Adam");

        String failed = screen.getString(ResourceIds4.inviteFailed);
        assertTrue("refused", SignInSupport.waitFor(() -> {
            Dialog d = AccountJobsSupport.latestDialog();
            TextView message = d == null ? null : d.findViewById(android.R.id.message);
            return message != null && d.isShowing() && failed.equals(message.getText().toString());
        }));
        assertTrue(server.getOutbox().isEmpty());
        assertFalse(screen.isFinishing());
    }
}
