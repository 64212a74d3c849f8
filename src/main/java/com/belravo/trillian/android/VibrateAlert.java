/*
 * Wraps the system vibrator so that vibrations cannot follow each other closely. A request is
 * ignored if the last vibration that actually ran started 3000 ms or less before it.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;

public class VibrateAlert {
    private static final long TIMEOUT_BETWEEN_TWO_VIBRATES = 3000;

    private static VibrateAlert singelton_;
    private long lastVibrateTime_;

    public static VibrateAlert GetInstance() {
        if (singelton_ == null) {
            singelton_ = new VibrateAlert();
        }
        return singelton_;
    }
    private VibrateAlert() {
    }
    public void Vibrate(int milliseconds) {
        long now;
        now = SystemClock.elapsedRealtime();
        // For example, after a vibration at 10000, a call at 12000 is skipped and a call at 13001
        // vibrates. Skipped calls do not move lastVibrateTime_.
        if (now - lastVibrateTime_ > TIMEOUT_BETWEEN_TWO_VIBRATES) {
            ((Vibrator) TrillianApplication.GetTrillianAppInstance().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
            lastVibrateTime_ = now;
        }
    }
    public boolean isVibrateSupported() {
        return true;
    }
}
