/*
 * Runs after a push wake-up: with a logged-in session it turns battery-saving mode off, which the
 * log records as the start of polling; without one it only logs the failure.
 */
package com.belravo.trillian.android;

class WakeUpRunnable implements Runnable {
    final FcmListenerService service;

    WakeUpRunnable(FcmListenerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (TrillianAPI.GetInstance().IsAstraLoggedIn()) {
            LogFile.GetInstance().Write("GCMStuff.onMessageReceived: FCM wake up: start polling");

            TrillianAPI.GetInstance().SetBatterySavingMode(false);

        } else {
            LogFile.GetInstance().Write("GCMStuff.onMessageReceived: FCM wake up FAILED: no session");
        }
    }
}
