/*
 * Starts the application's boot work through onBootCompleted when a BOOT_COMPLETED broadcast
 * arrives. Any other action, shutdown included, does nothing, and exceptions such as a null action
 * are logged.
 */
package com.belravo.trillian.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        try {
            if (!intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN") && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                TrillianApplication.instance.onBootCompleted();
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::onReceive: exception: "), "Trillian/App");
        }
    }
}
