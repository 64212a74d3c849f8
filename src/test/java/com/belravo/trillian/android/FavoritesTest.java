package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Job: favorites: contacts picked in the favorites list are pinned, and the list then shows them first, checked; unpicked, they are unpinned. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    private static final String ALICE = "alice@trillian.im";
    private static final String BOB = "bob@trillian.im";
    private static final String CAROL = "carol@trillian.im";

    private SessionServer server;

    @After
    public void tearDown() {
        SettingsTestKit.stop(server);
    }

    private static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(text(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** The row of the list that shows this text. */
    private static int rowOf(ListView list, String shown) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list.getAdapter().getView(i, null, list)).contains(shown)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void pickedContactsBecomeFavorites() throws Exception {
        server = SettingsTestKit.startServer(ALICE, BOB, CAROL);
        server.addContact(ALICE, BOB, "Friends");
        server.addContact(ALICE, CAROL, "Work");
        server.setProfile(BOB, "Bob Builder", null, null);
        // Both are signed in elsewhere: the list offers the contacts who are online.
        SettingsTestKit.signInElsewhere(server, BOB);
        SettingsTestKit.signInElsewhere(server, CAROL);
        SettingsTestKit.signIn(ALICE);
        assertTrue(SignInSupport.waitFor(() -> ContactList.getInstance().getContacts("ASTRA", CAROL) != null));

        // The launch pad's favorites item
        ActivityQueue.showActivity(WizardFavoritesListScreen.class);
        ActivityController<WizardFavoritesListScreen> screen = SettingsTestKit.shown(WizardFavoritesListScreen.class);
        ListView list = screen.get().getListView();
        int bob = rowOf(list, "Bob Builder");
        assertTrue(bob > 0);
        list.performItemClick(list.getAdapter().getView(bob, null, list), bob, bob);
        Shadows.shadowOf(screen.get()).clickMenuItem(0);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        ContactList.Contact bobContact = (ContactList.Contact) ContactList.getInstance().getContacts("ASTRA", BOB).contacts.firstElement();
        assertTrue(MessageWindows.getInstance().isPinned(bobContact));

        // Opened again: bob heads the list under the favorites header, checked.
        ActivityQueue.showActivity(WizardFavoritesListScreen.class);
        screen = SettingsTestKit.shown(WizardFavoritesListScreen.class);
        list = screen.get().getListView();
        String header = screen.get().getString(ResourceIds4.favoritesHeaderLabel);
        assertEquals(0, rowOf(list, header));
        assertEquals(1, rowOf(list, "Bob Builder"));
        assertTrue(list.isItemChecked(1));
        assertTrue(!list.isItemChecked(rowOf(list, CAROL)));

        // Unticked and saved, bob is a favorite no more.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Shadows.shadowOf(screen.get()).clickMenuItem(0);
        screen.pause().stop().destroy();
        assertTrue(!MessageWindows.getInstance().isPinned(bobContact));
        ActivityQueue.showActivity(WizardFavoritesListScreen.class);
        list = SettingsTestKit.shown(WizardFavoritesListScreen.class).get().getListView();
        assertEquals(-1, rowOf(list, header));
        assertTrue(!list.isItemChecked(rowOf(list, "Bob Builder")));
    }
}
