package com.belravo.trillian.android;

/**
 * Deferred task that sets the soft-input mode on the fragment's window.
 */
public final class SoftInputRunnable implements Runnable {
    public final MessageWindowActivity fragment;

    public SoftInputRunnable(MessageWindowActivity messageWindow) {
        this.fragment = messageWindow;
    }

    @Override
    public final void run() {
        MessageWindowActivity messageWindow = this.fragment;
        // Does nothing once the fragment has lost its activity or window.
        if (messageWindow.getActivity() != null && messageWindow.getActivity().getWindow() != null) {
            // 17 is SOFT_INPUT_ADJUST_RESIZE (16) combined with SOFT_INPUT_STATE_UNCHANGED (1).
            messageWindow.getActivity().getWindow().setSoftInputMode(17);
        }
    }
}
