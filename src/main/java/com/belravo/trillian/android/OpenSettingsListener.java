/*
 * Opens the app's system settings page through StringUtils.openAppSettings, using the application
 * instance, and logs any failure.
 */
package com.belravo.trillian.android;

import android.view.View;

public final class OpenSettingsListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        try {
            StringUtils.openAppSettings(TrillianApplication.instance);
        } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::onClick: exception: "), "Trillian/Media");
        }
    }
}
