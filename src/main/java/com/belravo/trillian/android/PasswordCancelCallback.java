/*
 * Cancel callback for the password dialog; it always returns true, accepting the cancel.
 */
package com.belravo.trillian.android;

import android.content.DialogInterface;

public final class PasswordCancelCallback
        implements DialogHelper.DialogCallback {
    @Override
    public final boolean onConfirm(DialogInterface dialog) {
        return true;
    }
}
