/*
 * Creates the indeterminate progress dialog shown while the expired-password requests run. It
 * keeps the submit handler, used for the screen's resources, and the connection that
 * CancelProgressClickListener uses to abort the request in flight.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

class ProgressDialogFactory implements ActivityQueue.DialogFactory {
    final ExpiredPasswordSubmitHandler submitHandler;
    final ConnectionThread connection;

    ProgressDialogFactory(final ExpiredPasswordSubmitHandler submitHandler, final ConnectionThread connection) {
        this.submitHandler = submitHandler;
        this.connection = connection;
    }

    @Override
    public Dialog createDialog(final int requestCode, final Activity activity, final ActivityQueue.DismissListenerHolder holder) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        // Not cancelable, so back presses do not close it; the cancel button or a removal by id
        // does.
        dialog.setCancelable(false);
        dialog.setButton(-2, this.submitHandler.dialog.screen.getResources().getText(ResourceIds4.cancel), new CancelProgressClickListener(this));
        return dialog;
    }
}
