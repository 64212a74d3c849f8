/*
 * Confirm handler for the change-passcode dialog, which reads old, new and repeated passcode from
 * fields 0, 1 and 2. It checks, in this order, the old passcode against the one stored for the
 * logged-in account, a minimum length of four, and that both new entries match. Each failed check
 * shows its own message and returns false; only a full pass posts a PasscodeChangedEvent with the
 * account name and new passcode and returns true.
 */
package com.belravo.trillian.android;

import android.app.Dialog;
import android.content.DialogInterface;

import events.PasscodeChangedEvent;

public final class PasscodeChangeCallback
        implements DialogHelper.DialogCallback {

    @Override
    public final boolean onConfirm(DialogInterface dialog) {
        Dialog dlg = (Dialog) dialog;
        String oldPasscode = DialogHelper.getFieldText(dlg, 0);
        String newPasscode = DialogHelper.getFieldText(dlg, 1);
        String newPasscodeConfirm = DialogHelper.getFieldText(dlg, 2);
        String accountIdentityId = TrillianAPI.GetInstance().GetAstraAccountName();

        if (!StringUtils.isEqual(PasscodeScreen.getStoredPasscode(accountIdentityId), oldPasscode)) {
            ActivityNavigator.showMessage(R.string.TEXT__PasscodeScreen__Alert__OldPasscodeIncorrect, null);
            return false;
        }
        // A three-digit passcode such as 123 is rejected here; 1234 passes.
        if (newPasscode.length() < 4) {
            ActivityNavigator.showMessage(R.string.TEXT__PasscodeScreen__Alert__PasscodeWrongLength, null);
            return false;
        }
        if (!newPasscode.equals(newPasscodeConfirm)) {
            ActivityNavigator.showMessage(R.string.TEXT__PasscodeScreen__Alert__NewPasscodesDoNotMatch, null);
            return false;
        }

        EventDispatcher bus = EventDispatcher.getDefault();
        PasscodeChangedEvent event = new PasscodeChangedEvent(2, accountIdentityId, newPasscode);
        bus.post(event);

        return true;
    }
}
