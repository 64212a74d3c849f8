/*
 * Runnable that dismisses the given PopupWindow and swallows any throwable, so a failed dismiss
 * never reaches the caller.
 */
package com.belravo.trillian.android;

import android.widget.PopupWindow;

final class PopupDismissTask implements Runnable {

    private final PopupWindow window;

    PopupDismissTask(PopupWindow window) {
        this.window = window;
    }

    @Override
    public void run() {
        try {
            this.window.dismiss();
        } catch (Throwable ignored) {}
    }
}
