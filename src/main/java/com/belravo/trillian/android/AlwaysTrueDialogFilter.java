/*
 * Dialog callback whose onConfirm accepts every dialog by always returning true.
 */
package com.belravo.trillian.android;

import android.content.DialogInterface;

final class AlwaysTrueDialogFilter implements DialogHelper.DialogCallback {

    @Override
    public final boolean onConfirm(DialogInterface dialog) {
        return true;
    }

}
