package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;

import com.belravo.trillian.stubs.SessionServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Job: the passcode lock, where the account's policy asks for one: set it, the app locks when it
 * comes back after five minutes away, a wrong code is refused and the right one unlocks; then it
 * is changed in the account's settings.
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

    /** Presses the keypad's keys: digits, and x for the delete key. */
    private static void press(PasscodeScreen lock, String keys) {
        TableLayout keypad = lock.findViewById(ResourceIds2.keypadTable);
        for (char key : keys.toCharArray()) {
            String tag = key == 'x' ? "-1" : String.valueOf(key);
            for (int row = 0; row < keypad.getChildCount(); row++) {
                ViewGroup r = (ViewGroup) keypad.getChildAt(row);
                for (int i = 0; i < r.getChildCount(); i++) {
                    if (tag.equals(r.getChildAt(i).getTag())) {
                        r.getChildAt(i).performClick();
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
        ((EditText) create.get().findViewById(ResourceIds2.newPinInput)).setText("2468");
        ((EditText) create.get().findViewById(ResourceIds2.confirmPinInput)).setText("2468");
        Shadows.shadowOf(create.get()).clickMenuItem(0);
        assertTrue(create.get().isFinishing());
        create.pause().stop().destroy();
        assertEquals("2468", PasscodeScreen.getStoredPasscode(ALICE));

        // Away for six minutes, then back: locked.
        app.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        app.restart().resume();
        PasscodeScreen lock = SettingsTestKit.shown(PasscodeScreen.class).get();
        press(lock, "1111");
        assertFalse(lock.isFinishing());
        // Cleared with the delete key, then the right code
        press(lock, "xxxx2468");
        assertTrue(lock.isFinishing());

        // Changed in the account's settings: the old code, then the new one twice.
        TrillianActivity host = Robolectric.buildActivity(TrillianActivity.class).setup().get();
        androidx.navigation.Navigation.findNavController(host, R.id.nav_host_fragment).navigate(R.id.settingsTrillianFragment);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        androidx.preference.PreferenceFragmentCompat settings = (androidx.preference.PreferenceFragmentCompat)
                host.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
        settings.findPreference("trillian_screen.passcodeEdit").performClick();
        android.app.Dialog change = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        DialogHelper.getField(change, 0).requestFocus();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogHelper.getField(change, 0).setText("2468");
        DialogHelper.getField(change, 1).setText("1357");
        DialogHelper.getField(change, 2).setText("1357");
        DialogHelper.getButton(change, 0).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("1357", PasscodeScreen.getStoredPasscode(ALICE));
    }
}
