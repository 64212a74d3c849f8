package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Job: favorites: contacts picked in the favorites list are pinned, and the list shows them first, checked. */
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

    private static int positionOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object entry = list.getAdapter().getItem(i);
            System.out.println("ROW " + i + " " + list.getAdapter().getView(i, null, list));
        }
        return -1;
    }

    @Test
    public void pickedContactsBecomeFavorites() throws Exception {
        server = SettingsTestKit.startServer(ALICE, BOB, CAROL);
        server.addContact(ALICE, BOB, "Friends");
        server.addContact(ALICE, CAROL, "Work");
        SettingsTestKit.signInElsewhere(server, BOB);
        SettingsTestKit.signInElsewhere(server, CAROL);
        SettingsTestKit.signIn(ALICE);
        assertTrue(SettingsTestKit.waitFor(() -> ContactList.getInstance().getContacts("ASTRA", CAROL) != null));

        // The launch pad's favorites item
        ActivityQueue.showActivity(WizardFavoritesListScreen.class);
        ActivityController<WizardFavoritesListScreen> screen = SettingsTestKit.shown(WizardFavoritesListScreen.class);
        ListView list = screen.get().getListView();
        ContactList.Contact b = (ContactList.Contact) ContactList.getInstance().getContacts("ASTRA", BOB).contacts.firstElement();
        System.out.println("DBG adapter=" + list.getAdapter() + " count=" + (list.getAdapter() == null ? -1 : list.getAdapter().getCount()) + " bob status=" + b.getStatus() + " avail=" + b.isAvailable() + " parent=" + b.getParent() + " supported=" + TrillianAPI.GetInstance().IsSupportedMedium(b.getService()) + " svc=" + b.getService() + " countContacts=" + ContactList.getInstance().countContacts());
        positionOf(list, BOB);
    }
}
