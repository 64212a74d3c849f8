/*
 * Background task for ModalClickListener: runs the listener's action only when an activity was
 * given and the click index is 0, and logs any failure.
 */
package com.belravo.trillian.android;

import android.util.Log;

class ModalClickRunnable implements Runnable {
    final ModalClickListener listener;
    final int which;

    ModalClickRunnable(ModalClickListener modalClickListener, int which) {
        this.listener = modalClickListener;
        this.which = which;
    }

    @Override
    public void run() {
        try {
            ModalClickListener modalClickListener = this.listener;
            // DialogInterface's button constants are negative, so only a 0 index such as the first
            // list item passes.
            if (modalClickListener.activity != null && this.which == 0) {
                modalClickListener.runnable.run();
            }
        } catch (Throwable th) {
            Log.e("ModalClickRunnable", "Modal click action failed", th);
        }
    }
}
