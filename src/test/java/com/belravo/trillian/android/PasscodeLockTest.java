package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;

import com.belravo.trillian.stubs.SessionServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Job: the passcode lock, where the account's policy asks for one: set it, the app locks when it
 * comes back after five minutes away, a wrong code is refused and the right one unlocks; then it
 * is changed on the account screen, where a wrong old code is refused.
 * (The passcode screen's clock is Robolectric's, so the five minutes can pass.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belravo.trillian.android.PasscodeScreen")
public class PasscodeLockTest {

    private static final String ALICE = "alice@trillian.im";

    private SessionServer server;

    @After
    public void tearDown() {
        SettingsTestKit.stop(server);
    }

    /** The user taps the keypad's keys: digits, and x for the delete key. */
    private static void press(PasscodeScreen lock, String keys) {
        TableLayout keypad = lock.findViewById(ResourceIds2.keypadTable);
        for (char key : keys.toCharArray()) {
            String tag = key == 'x' ? "-1" : String.valueOf(key);
            for (int row = 0; row < keypad.getChildCount(); row++) {
                ViewGroup r = (ViewGroup) keypad.getChildAt(row);
                for (int i = 0; i < r.getChildCount(); i++) {
                    if (tag.equals(r.getChildAt(i).getTag())) {
                        SettingsTestKit.touch(r.getChildAt(i));
                    }
                }
            }
        }
    }

    @Test
    public void aPasscodeIsSetThenAskedForOnReturn() throws Exception {
        server = SettingsTestKit.startServer(ALICE);
        server.setSetting(ALICE, "trillian.authentication.pincode", "1");
        // The start screen shown after signing in asks for a passcode to be set.
        ActivityController<InitialAppLoadingScreen> app = SettingsTestKit.signIn(ALICE);
        ActivityController<PasscodeScreen> create = SettingsTestKit.shown(PasscodeScreen.class);
        app.pause().stop();
        SignInSupport.type(create.get().findViewById(ResourceIds2.newPinInput), "2468");
        SignInSupport.type(create.get().findViewById(ResourceIds2.confirmPinInput), "2468");
        SettingsTestKit.touch(ContactsTestSupport.withText(create.get().getWindow().getDecorView(), create.get().getString(StringIds.saveText)));
        assertTrue(create.get().isFinishing());
        SignInSupport.closed(create, app);
        assertEquals("2468", PasscodeScreen.getStoredPasscode(ALICE));

        // Away for six minutes, then back: locked.
        app.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        app.restart().resume();
        ActivityController<PasscodeScreen> locked = SettingsTestKit.shown(PasscodeScreen.class);
        app.pause().stop();
        PasscodeScreen lock = locked.get();
        // keys a finger can hit on a phone (48 dp at least)
        View key = lock.findViewById(ResourceIds2.keypadTable).findViewWithTag("5");
        assertTrue("a key of " + key.getWidth() + " px", key.getWidth() >= 48 * lock.getResources().getDisplayMetrics().density);
        press(lock, "1111");
        assertFalse(lock.isFinishing());
        // Cleared with the delete key, then the right code
        press(lock, "xxxx2468");
        assertTrue(lock.isFinishing());
        SignInSupport.closed(locked, app);

        // Changed on the account screen (the launch pad's menu): a wrong old code is refused, then
        // the old code and the new one twice.
        AccountJobsSupport.tapMenuEntry(app.get(), ResourceIds4.menuTrillian);
        ActivityController<TrillianScreen> account = SettingsTestKit.shown(TrillianScreen.class);
        app.pause().stop();
        androidx.preference.PreferenceFragmentCompat settings = (androidx.preference.PreferenceFragmentCompat) account.get().getSupportFragmentManager().getFragments().get(0);
        SettingsTestKit.tapPreference(settings, "trillian_screen.passcodeEdit");
        android.app.Dialog change = ShadowDialog.getLatestDialog();
        ViewGroup inputs = change.findViewById(ResourceIds2.inputContainer);
        EditText[] fields = { (EditText) inputs.getChildAt(0), (EditText) inputs.getChildAt(1), (EditText) inputs.getChildAt(2) };
        SignInSupport.type(fields[0], "1111");
        SignInSupport.type(fields[1], "1357");
        SignInSupport.type(fields[2], "1357");
        SettingsTestKit.touch(change.findViewById(android.R.id.button1));
        android.app.Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(ContactsTestSupport.text(refused.getWindow().getDecorView()).contains(account.get().getString(ResourceIds4.wrongPasscodeMessage)));
        SettingsTestKit.touch(refused.findViewById(android.R.id.button1));
        assertEquals("2468", PasscodeScreen.getStoredPasscode(ALICE));
        SignInSupport.type(fields[0], "2468");
        SettingsTestKit.touch(change.findViewById(android.R.id.button1));
        assertFalse(change.isShowing());
        assertEquals("1357", PasscodeScreen.getStoredPasscode(ALICE));
    }
}
