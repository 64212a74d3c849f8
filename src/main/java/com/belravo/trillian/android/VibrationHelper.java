/*
 * Rate-limits device vibration through one lazily created shared instance, which remembers when it
 * last vibrated and drops requests arriving within three seconds of that.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;

public class VibrationHelper
{
   private static VibrationHelper instance;
   private long lastVibrateTime;
   
   private VibrationHelper() {
      this.lastVibrateTime = 0L;
   }
   
   public static VibrationHelper getInstance() {
      if (VibrationHelper.instance == null) {
         VibrationHelper.instance = new VibrationHelper();
      }
      return VibrationHelper.instance;
   }
   
   // Ignores requests made within 3 seconds of the last vibration.
   public void vibrate(final int n) {
      final long elapsedRealtime = SystemClock.elapsedRealtime();
      // Time since boot is unaffected by clock changes; the timestamp moves only when a vibration
      // fires, so dropped requests never extend the window. n is milliseconds.
      if (elapsedRealtime - this.lastVibrateTime > 3000L) {
         ((Vibrator)TrillianApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate((long)n);
         this.lastVibrateTime = elapsedRealtime;
      }
   }
}
