/*
 * Drives the accounts screen against a stub session server that holds one sign-in account, created
 * in setUp and stopped in tearDown. The first test adds an AIM account through the account form,
 * finds its row in the accounts list, taps the row and confirms the dialog to disconnect it, does
 * the same again to reconnect it, and finally removes it through the long-press menu. The row is
 * found by reading each list entry's account field by reflection and comparing it with the object
 * that ConnectionManager returns for the AIM lookup. The second test opens an imto link to an AIM
 * buddy and checks that the link's dialog offers both AIM accounts the server holds.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: another IM network's account, from the launch pad's Accounts entry (AccountsActivity): added
 * on the account screen (AccountFragment), then disconnected, connected again and removed.
 */
@RunWith(RobolectricTestRunner.class)
public class ImAccountsTest {

    private static final String NAME = "hank@trillian.im";

    private SessionServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountJobsSupport.startServer();
        // Both tests sign in with this name and password.
        server.addAccount(NAME, "hank's password");
    }

    @After
    public void tearDown() {
        AccountJobsSupport.stopServer(server);
    }

    private static ConnectionManager.IdentityAccount aim() {
        // Returns null until the add finishes and again after the remove; the tests wait on both
        // changes.
        return ConnectionManager.getInstance().findIdentityAccount("AIM", "hank.aim", NAME);
    }

    /** The list position of the account's row (the list also holds this and earlier runs' identities). */
    private static int row(ExpandableListView list) throws Exception {
        // Idles first so the list shows any adapter updates still pending before it is scanned.
        AccountJobsSupport.idle();
        for (int i = 0; i < list.getCount(); i++) {
            Object entry = list.getItemAtPosition(i);   // the adapter's AccountEntry for an account row
            // Entries that are null, or whose class declares no field named account, are skipped.
            java.lang.reflect.Field account = entry == null ? null : fieldOrNull(entry.getClass(), "account");
            // The match is by reference, so the row must hold the very object that aim() returns.
            // While aim() is null, no row matches and the method returns -1.
            if (account != null && aim() != null && account.get(entry) == aim()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * getDeclaredField looks only at the class itself, so a field inherited from a superclass
     * gives null here.
     */
    private static java.lang.reflect.Field fieldOrNull(Class<?> type, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /** The account's row as shown in the list. */
    private static View shownRow(ExpandableListView list) throws Exception {
        // getChildAt counts only the children on screen, so the list position is offset by the
        // first visible one. For example, position 5 with position 3 first on screen is child 2. A
        // position of -1 gives a negative index, null, and the AssertionError below.
        View row = list.getChildAt(row(list) - list.getFirstVisiblePosition());
        if (row == null || !row.isShown()) {
            throw new AssertionError("the account's row is not shown");
        }
        return row;
    }

    /** Taps the account's row and confirms the dialog it brings (disconnect or connect). */
    private static void tapAndConfirm(AccountsActivity accounts) throws Exception {
        ExpandableListView list = accounts.getExpandableListView();
        int row = row(list);
        // The same row tap brings a disconnect dialog while the account is connected and a connect
        // dialog while it is not.
        list.performItemClick(shownRow(list), row, list.getItemIdAtPosition(row));
        SignInSupport.tap(((AlertDialog) AccountJobsSupport.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void anAccountIsAddedDisconnectedConnectedAndRemoved() throws Exception {
        InitialAppLoadingScreen start = AccountJobsSupport.signIn(NAME, "hank's password");
        AccountJobsSupport.tapMenuEntry(start, ResourceIds4.menuAccounts);
        AccountsActivity accounts = AccountJobsSupport.next(start, AccountsActivity.class);

        // The action bar's overflow menu, Add account
        View overflow = ContactsTestSupport.descendant(accounts.getWindow().getDecorView(), androidx.appcompat.widget.ActionMenuView.class).getChildAt(0);
        SignInSupport.tap(overflow);
        AccountJobsSupport.pick(accounts.getString(StringIds.add_account));
        TrillianActivity host = AccountJobsSupport.next(accounts, TrillianActivity.class);
        Fragment navHost = host.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        AccountFragment form = (AccountFragment) navHost.getChildFragmentManager().getFragments().get(0);
        // The form opens with AIM already selected, so only the username and password are typed.
        assertEquals("AIM", form.mediums[form.getSelectedServiceIndex()]);
        SignInSupport.type(host.findViewById(R.id.AccountScreen_Edit_Username), "hank.aim");
        SignInSupport.type(host.findViewById(R.id.AccountScreen_Edit_Password), "aim password");
        SignInSupport.tap(host.findViewById(R.id.AccountScreen_Button_Action));

        assertTrue("added", SignInSupport.waitFor(() -> aim() != null && aim().isConnected()));
        assertTrue("listed", SignInSupport.waitFor(() -> row(accounts.getExpandableListView()) >= 0));
        // the row shows the account's name and its status
        String rowText = ContactsTestSupport.text(shownRow(accounts.getExpandableListView()));
        // The row's text puts the name first and the status second, one per line.
        assertTrue(rowText, rowText.startsWith("hank.aim\nonline\n"));

        tapAndConfirm(accounts);
        assertTrue("disconnected", SignInSupport.waitFor(() -> !aim().isConnected()));
        tapAndConfirm(accounts);
        assertTrue("connected", SignInSupport.waitFor(() -> aim().isConnected()));

        // Remove, from the row's long-press menu
        assertTrue(shownRow(accounts.getExpandableListView()).performLongClick());
        AccountJobsSupport.pick(accounts.getString(StringIds.remove_account));
        SignInSupport.tap(((AlertDialog) AccountJobsSupport.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue("removed", SignInSupport.waitFor(() -> aim() == null));
        // Removing AIM leaves the sign-in's own ASTRA identity in place, and the hank.aim
        // connection goes away with it.
        assertNotNull(ConnectionManager.getInstance().findIdentityAccount("ASTRA", NAME, NAME));
        assertNull(ConnectionManager.getInstance().findConnection("AIM", "hank.aim"));
        assertTrue("the list follows", SignInSupport.waitFor(() -> row(accounts.getExpandableListView()) < 0));
    }

    @Test
    public void anImtoLinkForAServiceWithTwoAccountsOffersThoseTwo() throws Exception {
        // two AIM accounts, added from another device
        server.signInElsewhere(NAME);
        // Both AIM accounts are connected on the server before this device signs in, so the app
        // learns of them at sign-in.
        server.sendAs(NAME, "c=identityAccountConnect&medium=AIM&username=hank.one&password=p");
        server.sendAs(NAME, "c=identityAccountConnect&medium=AIM&username=hank.two&password=p");
        AccountJobsSupport.signIn(NAME, "hank's password");
        // The link is sent only once both connections are known; with just one, there would be no
        // list of accounts to check.
        assertTrue(SignInSupport.waitFor(() -> ConnectionManager.getInstance().countConnections("AIM") == 2));

        android.content.Intent link = new android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("imto://AIM/bud.aim"));
        // An imto SENDTO intent for AIM, delivered to the loading screen, brings a dialog whose
        // spinner lists the AIM accounts in the order they were added.
        org.robolectric.Robolectric.buildActivity(InitialAppLoadingScreen.class, link).setup();
        android.widget.Spinner accounts = ContactsTestSupport.descendant(AccountJobsSupport.latestDialog().getWindow().getDecorView(), android.widget.Spinner.class);
        assertEquals(2, accounts.getCount());
        assertEquals("hank.one", accounts.getItemAtPosition(0));
        assertEquals("hank.two", accounts.getItemAtPosition(1));
    }
}
