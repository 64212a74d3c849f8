/*
 * Tells the user that the voice-call permission was denied. With a current activity it shows a
 * long snackbar on the root layout, or on the decor view when that is missing, with a Settings
 * action. Otherwise it falls back to SnackbarHelper.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

public final class PermissionDeniedSnackbar implements Runnable {
    @Override // java.lang.Runnable
    public final void run() {
        Activity activity = ActivityNavigator.activityTracker.getCurrentActivity();
        if (activity != null) {
            View rootView = activity.findViewById(R.id.root_layout);
            if (rootView == null) {
                rootView = activity.getWindow().getDecorView();
            }
            Snackbar snackbar = Snackbar.make(rootView, R.string.TEXT__MessageWindowScreen__Permission__Denied__VoiceCall, Snackbar.LENGTH_LONG);
            snackbar.setAction(StringResourceHelper.getString(R.string.TEXT__Button__Settings), new OpenSettingsListener());
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(10);
            snackbar.show();
            return;
        }
        SnackbarHelper.show(R.string.TEXT__MessageWindowScreen__Permission__Denied__VoiceCall);
    }
}
