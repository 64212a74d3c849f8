/*
 * Sets the host activity's window to resize for the soft keyboard while leaving the keyboard's
 * visibility as it is. Does nothing when the fragment has no activity or window, such as after it
 * is detached.
 */
package com.belravo.trillian.android;

import android.view.WindowManager;

public final class SoftInputRunnable implements Runnable {
    public final MessageWindowActivity fragment;

    public SoftInputRunnable(MessageWindowActivity messageWindow) {
        this.fragment = messageWindow;
    }

    @Override
    public final void run() {
        MessageWindowActivity messageWindow = this.fragment;
        if (messageWindow.getActivity() != null && messageWindow.getActivity().getWindow() != null) {
            messageWindow.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        }
    }
}
