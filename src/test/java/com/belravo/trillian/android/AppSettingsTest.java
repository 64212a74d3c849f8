package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs: the app settings (theme and accent colour, signed out, from the sign-in screen's menu; the
 * account's message and notification options, signed in, from the launch pad's menu) kept across a
 * restart and applied to the screens; the mobile indicator and status message told to the server, then
 * and at the sign-in after a sign-out and a restart of the app in a new process; read receipts and auto history told to the server and shown ticked again; a
 * paid-only option stays locked for an account that is not pro; an app ended while signed in comes back, after a restart
 * in a new process, with its contacts and chats.
 */
@RunWith(Restart.NewProcess.class)
public class AppSettingsTest {

    private static final String ALICE = "alice@trillian.im";

    @Test
    public void aThemeAndAccentChosenInTheSettingsAreKeptAndApplied() throws Exception {
        SettingsTestKit.waitForStoredSettings();
        ActivityController<GlobalPreferencesScreen> controller = SettingsTestKit.openPreferencesSignedOut();
        PreferenceFragmentCompat fragment = preferences(controller);
        // The user picks the second entry (black) in the theme list, then an accent for it.
        SettingsTestKit.tapPreference(fragment, "global_prefs.theme");
        String black = ((ListPreference) fragment.findPreference("global_prefs.theme")).getEntries()[1].toString();
        SettingsTestKit.touch(ContactsTestSupport.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), black));
        SettingsTestKit.tapPreference(fragment, "global_prefs.themeAccentColorForDarkTheme");
        String accentName = GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_DARK[3].name;
        SettingsTestKit.touch(ContactsTestSupport.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), accentName));
        SettingsTestKit.back(controller.get());
        controller.pause().stop().destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The screen saves on the dialog job thread; the storage flush then hops to the default one.
        SettingsTestKit.drain("JobThreads.ModalDialog_Stuff_Thread");
        SettingsTestKit.waitForStoredSettings();

        // A restart: the stored settings are read again.
        GlobalPersistentStorage.GetInstance().ReadStorage();
        assertEquals("black", GlobalPersistentStorage.GetInstance().GetOptionValue("GLOBAL_OPTION_APP_THEME"));
        assertEquals("3", GlobalPersistentStorage.GetInstance().GetOptionValue("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME"));

        // The next screen is dark, and shows the chosen accent.
        ShortLoginScreen again = Robolectric.buildActivity(ShortLoginScreen.class).setup().get();
        TypedValue light = new TypedValue();
        again.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
        int accentColor = GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_DARK[3].color;
        assertEquals((accentColor & 0xFFFFFF) | 0x15000000,
                ((ColorDrawable) again.findViewById(R.id.status_text).getBackground()).getColor());
    }

    @Test
    public void theAccountsOptionsAreKeptAcrossASignOutAndARestart() throws Throwable {
        SessionServer server = SettingsTestKit.startServer(ALICE);
        // The user let the app post notifications.
        Shadows.shadowOf((android.app.Application) TrillianApplication.getAppContext()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        try {
            ActivityController<InitialAppLoadingScreen> home = SettingsTestKit.signIn(ALICE);
            ActivityController<GlobalPreferencesScreen> controller = openSettings(home.get());
            home.pause().stop();
            PreferenceFragmentCompat fragment = preferences(controller);
            StringBuilder ticked = new StringBuilder();
            for (String key : TICKS) {
                ticked.append(!((CheckBoxPreference) fragment.findPreference(key)).isChecked()).append(',');
                SettingsTestKit.tapPreference(fragment, key);
            }
            // Automatic away is on; the user unticks the mobile indicator and types a status message in its dialog.
            assertTrue(((CheckBoxPreference) fragment.findPreference("global_prefs.setAway")).isChecked());
            SettingsTestKit.tapPreference(fragment, "global_prefs.mobileIndicator");
            SettingsTestKit.tapPreference(fragment, "global_prefs.messageEdit");
            androidx.appcompat.app.AlertDialog edit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            SignInSupport.type((android.widget.EditText) edit.findViewById(android.R.id.edit), "Back after lunch");
            SignInSupport.tap(edit.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
            String accountsBefore = GlobalPersistentStorage.GetInstance().GetOptionValue("AstraAccountsStorage.accounts.dat");
            SettingsTestKit.back(controller.get());
            SignInSupport.closed(controller, home);
            assertTrue(SignInSupport.waitFor(() -> java.util.Arrays.equals(new String[] { "off", "Back after lunch" }, server.clientPresenceOf(ALICE))));
            // The account's options are written a moment later (the app's save timer); then the user signs out from the launch pad's menu.
            assertTrue(SignInSupport.waitFor(() -> !java.util.Objects.equals(accountsBefore,
                    GlobalPersistentStorage.GetInstance().GetOptionValue("AstraAccountsStorage.accounts.dat"))));
            AccountJobsSupport.tapMenuEntry(home.get(), ResourceIds4.menuLogout);
            assertTrue(SignInSupport.waitFor(() -> !server.hasSession(ALICE)));
            // The app shows its sign-in again: it has taken the sign-out in.
            assertTrue(SignInSupport.waitFor(() -> {
                android.content.Intent next = Shadows.shadowOf((android.app.Application) TrillianApplication.getAppContext()).getNextStartedActivity();
                return next != null && next.getComponent() != null && ShortLoginScreen.class.getName().equals(next.getComponent().getClassName());
            }));

            System.setProperty(TICKED, ticked.toString());
            Restart.newProcess(AfterRestart.class);
            // The sign-in after the restart told the server the account's stored mobile indicator and message.
            assertEquals(java.util.Arrays.asList("off", "Back after lunch"), java.util.Arrays.asList(server.clientPresenceOf(ALICE)));
        } finally {
            server.close();
        }
    }

    private static final String[] TICKS = { "global_prefs.showReadReceipts", "global_prefs.saveOutgoingImages", "global_prefs.notificationShowMessagePreviews" };
    private static final String TICKED = "AppSettingsTest.ticked";

    /** The app started again in a new process: the short sign-in shows the account, whose options are as the user left them. */
    @RunWith(Restart.NewProcess.class)
    public static class AfterRestart {

        @Test
        public void theAccountSignsInWithItsOptions() throws Exception {
            // The device keeps the permission the user gave.
            Shadows.shadowOf((android.app.Application) TrillianApplication.getAppContext()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
            ActivityController<InitialAppLoadingScreen> start = SignInSupport.start();
            ActivityController<ShortLoginScreen> login = SettingsTestKit.shown(ShortLoginScreen.class);
            start.pause().stop();
            assertEquals(ALICE, ((android.widget.EditText) login.get().findViewById(R.id.username_field)).getText().toString());
            SignInSupport.submit(login.get(), ALICE, SettingsTestKit.PASSWORD);
            assertTrue(SignInSupport.waitFor(() -> TrillianAPI.GetInstance().IsSessionReady() && login.get().isFinishing()));
            SignInSupport.closed(login, start);
            assertTrue(SignInSupport.waitFor(() -> SignInSupport.content(start.get()) instanceof LaunchPadScreen));
            PreferenceFragmentCompat fragment = preferences(openSettings(start.get()));
            StringBuilder ticked = new StringBuilder();
            for (String key : TICKS) {
                ticked.append(((CheckBoxPreference) fragment.findPreference(key)).isChecked()).append(',');
            }
            assertEquals(System.getProperty(TICKED), ticked.toString());
        }
    }

    /**
     * Alice chats with bob, leaves the app while signed in, and Android ends its process; started again from the
     * launcher, the app shows her contacts and the chat, and what she sends from it reaches bob.
     */
    @Test
    public void anAppEndedWhileSignedInComesBackWithItsContactsAndChats() throws Throwable {
        SessionServer server = SettingsTestKit.startServer(ALICE, BOB);
        server.addContact(ALICE, BOB, "Friends");
        server.signInElsewhere(BOB);
        try {
            SettingsTestKit.signIn(ALICE);
            ActivityController<MessageWindowsActivity> chat = ChatTestSupport.openChatWithBob();
            SignInSupport.type(chat.get().findViewById(R.id.MessageWindowScreen_NewMessage), "see you later");
            SignInSupport.tap(chat.get().findViewById(R.id.MessageWindowScreen_Button_Send));
            assertTrue(ContactsTestSupport.waitFor(() -> bobsChat(server).contains("see you later")));
            // she leaves the app (Restart stops its screens), which Android then ends
            Restart.newProcess(BackFromTheLauncher.class);
            // bob gets what she sent from the kept chat
            assertTrue(ContactsTestSupport.waitFor(() -> bobsChat(server).contains("back again")));
        } finally {
            server.close();
        }
    }

    private static final String BOB = "bob@trillian.im";

    /** The chat with alice as bob's client gets it from the server. */
    private static String bobsChat(SessionServer server) throws Exception {
        return java.net.URLDecoder.decode(server.sendAs(BOB, "c=messageGet&window=1"), "UTF-8");
    }

    /** The new process, started from the launcher: the launch pad with her contacts, and her chat with bob. */
    @RunWith(Restart.NewProcess.class)
    public static class BackFromTheLauncher {
        @Test
        public void theLaunchPadShowsTheContactsAndTheChat() throws Exception {
            ActivityController<InitialAppLoadingScreen> start = SignInSupport.start();
            assertTrue(SignInSupport.waitFor(() -> SignInSupport.content(start.get()) instanceof LaunchPadScreen));
            // her chat with bob is kept, and opens from his row
            assertEquals(1, MessageWindows.getInstance().getWindowCount());
            ActivityController<MessageWindowsActivity> chat = ChatTestSupport.openChatWithBob();
            assertEquals(1, MessageWindows.getInstance().getWindowCount());
            SignInSupport.type(chat.get().findViewById(R.id.MessageWindowScreen_NewMessage), "back again");
            SignInSupport.tap(chat.get().findViewById(R.id.MessageWindowScreen_Button_Send));
            MessageWindows.MessageWindow w = MessageWindowsActivity.GetCurrentMessageWindowActivity().messageWindow;
            assertTrue("her message in the chat", ContactsTestSupport.waitFor(() -> ChatTestSupport.shows(w, "back again")));
        }
    }

    /** The launch pad's menu entry Settings, as the user taps it. */
    private static ActivityController<GlobalPreferencesScreen> openSettings(InitialAppLoadingScreen start) throws Exception {
        AccountJobsSupport.tapMenuEntry(start, ResourceIds4.menuSettings);
        return AccountJobsSupport.started(start, GlobalPreferencesScreen.class);
    }

    private static PreferenceFragmentCompat preferences(ActivityController<GlobalPreferencesScreen> settings) {
        return (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(ResourceIds2.preferencesContainer);
    }

    @Test
    public void readReceiptsAndAutoHistoryTickedInTheSettingsReachTheServerAndStayTicked() throws Exception {
        SessionServer server = SettingsTestKit.startServer(ALICE);
        try {
            InitialAppLoadingScreen start = AccountJobsSupport.signIn(ALICE, SettingsTestKit.PASSWORD);
            ActivityController<GlobalPreferencesScreen> controller = openSettings(start);
            PreferenceFragmentCompat fragment = preferences(controller);
            CheckBoxPreference receipts = fragment.findPreference("global_prefs.sendReadReceipts");
            CheckBoxPreference autoHistory = fragment.findPreference("global_prefs.autoHistory");
            assertFalse(receipts.isChecked());
            assertFalse(autoHistory.isChecked());
            SettingsTestKit.tapPreference(fragment, "global_prefs.sendReadReceipts");
            SettingsTestKit.tapPreference(fragment, "global_prefs.autoHistory");
            controller.pause().stop().destroy();
            AccountJobsSupport.idle();
            assertTrue(SignInSupport.waitFor(() -> "1".equals(server.privacyOf(ALICE, "privacyReadReceiptsSet"))
                    && "1".equals(server.privacyOf(ALICE, "privacyAutoHistorySet"))));
            // The user stays signed in, and the settings opened again show both ticked.
            Thread.sleep(1000);
            assertTrue(TrillianAPI.GetInstance().IsSessionReady());
            fragment = preferences(openSettings(start));
            assertTrue(((CheckBoxPreference) fragment.findPreference("global_prefs.sendReadReceipts")).isChecked());
            assertTrue(((CheckBoxPreference) fragment.findPreference("global_prefs.autoHistory")).isChecked());
        } finally {
            SettingsTestKit.stop(server);
        }
    }

    @Test
    public void onlineHistoryStaysLockedForAnAccountThatIsNotPro() throws Exception {
        SessionServer server = SettingsTestKit.startServer(ALICE);
        try {
            ActivityController<InitialAppLoadingScreen> home = SettingsTestKit.signIn(ALICE);
            assertFalse(TrillianAPI.GetInstance().GetCurrentAstraAccount().isPro());
            ActivityController<GlobalPreferencesScreen> controller = openSettings(home.get());
            PreferenceFragmentCompat fragment = preferences(controller);
            CheckBoxPreference history = fragment.findPreference("global_prefs.saveHistoryOnline");
            SettingsTestKit.tapPreference(fragment, "global_prefs.saveHistoryOnline");

            // Left off, and the upgrade screen is offered instead.
            assertFalse(history.isChecked());
            SettingsTestKit.shown(BillingActivity.class);
        } finally {
            SettingsTestKit.stop(server);
        }
    }
}
