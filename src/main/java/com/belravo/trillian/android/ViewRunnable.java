package com.belravo.trillian.android;

import android.view.View;

/** Asks a view to have the window insets applied again once it is laid out. */
final class ViewRunnable implements Runnable {

    final View view;
    final int mode;

    ViewRunnable(View view, int mode) {
        this.view = view;
        this.mode = mode;
    }

    @Override
    public void run() {
        view.requestApplyInsets();
    }
}
