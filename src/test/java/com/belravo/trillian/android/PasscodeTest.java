package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import events.PasscodeChangedEvent;

/**
 * The passcode rules: a passcode changed in the settings dialog is kept for its account (the dialog
 * posts the change on the app's event bus, the passcode screen stores it), and the dialog refuses a
 * change when the old passcode given is not the stored one.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    @Test
    public void aChangedPasscodeIsKeptForItsAccount() {
        AstraAccountsStorage.getInstance().addAccount("alice@example.test", "alice", null, null, false, true, false);
        // The dialog reads the stored passcode before it posts a change, as here.
        assertNull(PasscodeScreen.getStoredPasscode("alice@example.test"));

        EventDispatcher.getDefault().post(new PasscodeChangedEvent(2, "alice@example.test", "2468"));

        assertEquals("2468", PasscodeScreen.getStoredPasscode("alice@example.test"));
    }

    @Test
    public void aChangeWithAWrongOldPasscodeIsRefused() {
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        PasscodeChangeCallback callback = new PasscodeChangeCallback();
        DialogHelper.DialogBuilder builder = DialogHelper.createDialog(activity, "Change passcode", "Change", "Cancel", callback, new PasscodeCancelCallback());
        builder.addField("Old passcode", "");
        builder.addField("New passcode", "");
        builder.addField("Confirm new passcode", "");
        Dialog dialog = builder.build();
        // Shown as the settings screen shows it: the fields are the shown dialog's views.
        dialog.show();
        builder.getFieldView(0).setText("1111");
        builder.getFieldView(1).setText("2468");
        builder.getFieldView(2).setText("2468");

        // No passcode is stored for the (signed-out) account, so "1111" is not the old one: the
        // Change button leaves the dialog open.
        SettingsTestKit.touch(DialogHelper.getButton(dialog, 0));
        assertTrue(dialog.isShowing());
        assertNull(PasscodeScreen.getStoredPasscode(TrillianAPI.GetInstance().GetAstraAccountName()));
    }
}
