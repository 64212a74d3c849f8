/*
 * Validator passed to the password-change input dialog beside the submit validator; it accepts
 * every input by always returning true.
 */
package com.belravo.trillian.android;

import android.content.DialogInterface;

class AcceptAllDialogHandler implements DialogUtils.Validator {
    final PasswordChangeDialog dialog;

    AcceptAllDialogHandler(final PasswordChangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean validate(final DialogInterface dialogInterface) {
        return true;
    }
}
