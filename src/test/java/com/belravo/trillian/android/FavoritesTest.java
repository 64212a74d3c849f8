package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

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

    /** The row the favorites list shows with this text, as laid out on the screen; null if it shows none. */
    private static View rowOf(ListView list, String shown) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ContactsTestSupport.text(list.getChildAt(i)).contains(shown)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Whether the row shows its tick ticked; it must show the tick. */
    private static boolean ticked(View row) {
        CompoundButton tick = ContactsTestSupport.descendant(row, CompoundButton.class);
        assertTrue(tick.isShown());
        return tick.isChecked();
    }

    /** The user opens the favorites from the launch pad's menu. */
    private static ActivityController<WizardFavoritesListScreen> open(InitialAppLoadingScreen start) {
        AccountJobsSupport.tapMenuEntry(start, ResourceIds4.menuFavorites);
        return SettingsTestKit.shown(WizardFavoritesListScreen.class);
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
        InitialAppLoadingScreen start = AccountJobsSupport.signIn(ALICE, SettingsTestKit.PASSWORD);
        assertTrue(SignInSupport.waitFor(() -> ContactList.getInstance().getContacts("ASTRA", CAROL) != null));

        // The launch pad's favorites item: bob's row is ticked where it shows, and the choice saved
        ActivityController<WizardFavoritesListScreen> screen = open(start);
        ListView list = screen.get().getListView();
        assertTrue(list.getPositionForView(rowOf(list, "Bob Builder")) > 0);
        SettingsTestKit.touch(rowOf(list, "Bob Builder"));
        assertTrue(ticked(rowOf(list, "Bob Builder")));
        assertTrue(!ticked(rowOf(list, CAROL)));
        AccountJobsSupport.tapAction(screen.get(), ResourceIds4.commitButtonLabel);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        ContactList.Contact bobContact = (ContactList.Contact) ContactList.getInstance().getContacts("ASTRA", BOB).contacts.firstElement();
        assertTrue(MessageWindows.getInstance().isPinned(bobContact));

        // Opened again: bob heads the list under the favorites header, ticked.
        screen = open(start);
        list = screen.get().getListView();
        String header = screen.get().getString(ResourceIds4.favoritesHeaderLabel);
        assertEquals(0, list.getPositionForView(rowOf(list, header)));
        assertEquals(1, list.getPositionForView(rowOf(list, "Bob Builder")));
        assertTrue(list.isItemChecked(1) && ticked(rowOf(list, "Bob Builder")));
        assertTrue(!list.isItemChecked(list.getPositionForView(rowOf(list, CAROL))));

        // Unticked and saved, bob is a favorite no more.
        SettingsTestKit.touch(rowOf(list, "Bob Builder"));
        assertTrue(!ticked(rowOf(list, "Bob Builder")));
        AccountJobsSupport.tapAction(screen.get(), ResourceIds4.commitButtonLabel);
        screen.pause().stop().destroy();
        assertTrue(!MessageWindows.getInstance().isPinned(bobContact));
        list = open(start).get().getListView();
        assertNull(rowOf(list, header));
        assertTrue(!list.isItemChecked(list.getPositionForView(rowOf(list, "Bob Builder"))));
    }
}
