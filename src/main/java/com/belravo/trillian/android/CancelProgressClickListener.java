/*
 * Handles the cancel button of the expired-password progress dialog: it removes that dialog by its
 * id, then cancels the current request on the connection held by the factory, ignoring any
 * failure.
 */
package com.belravo.trillian.android;

import android.content.DialogInterface;

class CancelProgressClickListener implements DialogInterface.OnClickListener {
    final ProgressDialogFactory factory;

    CancelProgressClickListener(final ProgressDialogFactory factory) {
        this.factory = factory;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        ActivityQueue.getInstance().removeDialog2(ShortLoginScreen.expiredPasswordProgressDialogId);
        try {
            this.factory.connection.cancelRequest(this.factory.connection.getBody());
        }
        catch (Throwable t) {}
    }
}
