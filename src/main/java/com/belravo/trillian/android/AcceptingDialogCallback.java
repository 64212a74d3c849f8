/*
 * Dialog callback that accepts every confirmation by always returning true.
 */
package com.belravo.trillian.android;

import android.content.DialogInterface;

public final class AcceptingDialogCallback
        implements DialogHelper.DialogCallback {
    @Override
    public final boolean onConfirm(DialogInterface dialog) {
        return true;
    }
}
