package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Jobs: boot starts the service (BootReceiver); a push message wakes the session (FcmListenerService). */
@RunWith(RobolectricTestRunner.class)
public class BootAndPushTest {

    @Test
    public void bootCompletedStartsTheService() throws Exception {
        P9Support.waitForStart();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("a service was started", started);
        assertEquals(TrillianForegroundService.class.getName(), started.getComponent().getClassName());
    }
}
