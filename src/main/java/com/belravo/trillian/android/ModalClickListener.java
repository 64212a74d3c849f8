/*
 * Dialog click handler that moves the stored action to a named background thread and dismisses the
 * dialog at once, without waiting for the action to finish.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.content.DialogInterface;

class ModalClickListener implements DialogInterface.OnClickListener {
    final MessageStore messageStore;
    final Activity activity;
    final Runnable runnable;

    ModalClickListener(MessageStore messageStore, Activity activity, Runnable runnable) {
        this.messageStore = messageStore;
        this.activity = activity;
        this.runnable = runnable;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        // The click index is passed along; ModalClickRunnable decides whether the action runs.
        BackgroundExecutor.executeOnThread("JobThreads.ModalDialog_Stuff_Thread", new ModalClickRunnable(this, which));
        dialog.dismiss();
    }
}
