/*
 * Runs audio and video calls between alice, signed in in the app, and bob, who acts through a
 * DeviceTestSupport.Peer on the same SessionServer. Bob sends rtc signalling commands and awaits
 * the app's rtc_signal replies one by one, in the order the app sends them. setUp makes each
 * account a contact of the other, marks alice pro, grants the call permissions and waits until bob
 * is in alice's contact list. The tests reach the call screen through the ringing notification's
 * full-screen intent, then use callScreen to build the activity that intent started.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.widget.TextView;

import com.belravo.trillian.stubs.AudioDevice;
import com.belravo.trillian.stubs.RtcEngine;
import com.belravo.trillian.stubs.SessionServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;

/** Job: call a contact and answer a call, mute, video on and off, hang up (signalling through the stand-in server). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RtcEngine.class, AudioDevice.class }, instrumentedPackages = "com.belravo.trillian.android.RtcLib")
public class CallTest {

    private static final String ALICE = "alice@trillian.im";
    private static final String BOB = "bob@trillian.im";

    private SessionServer server;
    private DeviceTestSupport.Peer bob;
    private InitialAppLoadingScreen launchPad;

    @Before
    public void setUp() throws Exception {
        server = AccountJobsSupport.startServer();
        server.addAccount(ALICE, "correct horse");
        server.addAccount(BOB, "battery staple");
        // Each account lists the other, so the app's contact list can hold bob, which the end of
        // setUp waits for.
        server.addContact(ALICE, BOB, "Buddies");
        server.addContact(BOB, ALICE, "Buddies");
        // a paid account: the call screen offers mute and video to it (AVCallStuff.IsAVCallSupportedFor)
        server.setPro(ALICE);
        // the device plays the app's ring tones (each a two-second sound here)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // the user granted what a call asks for
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS,
                Manifest.permission.USE_FULL_SCREEN_INTENT, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.READ_PHONE_STATE);
        // signed in from the launcher: the launch pad is on screen, as a user has it
        launchPad = AccountJobsSupport.signIn(ALICE, "correct horse");
        // Bob's client starts after alice is signed in. The wait then makes sure bob is in the
        // app's contact list under ASTRA before any test starts a call.
        bob = new DeviceTestSupport.Peer(server, BOB, "battery staple");
        assertTrue(SignInSupport.waitFor(() -> ContactList.getInstance().findContact(BOB, "ASTRA", true) != null));
    }

    @After
    public void tearDown() {
        AccountJobsSupport.stopServer(server);
    }

    private static AVCallScreenActivity callScreen() {
        // Idling first records any pending activity starts. The queue is then drained until an
        // AVCallScreenActivity intent appears, and other started screens are discarded. The
        // activity is built from that very intent so it gets whatever the app put in it; if the
        // queue runs out, the assertion fails.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent shown = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shown != null && !AVCallScreenActivity.class.getName().equals(shown.getComponent().getClassName()))
            shown = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("call screen shown", shown);
        return Robolectric.buildActivity(AVCallScreenActivity.class, shown).setup().get();
    }

    /** The incoming call's notification: it opens the call screen full-screen while it rings. */
    private static Notification ringingNotification() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The first posted notification that has a fullScreenIntent is taken as the ringing one;
        // null means none is posted yet, which callers poll on.
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications())
            if (n.fullScreenIntent != null)
                return n;
        return null;
    }

    @Test
    public void aCallToAContactIsAnsweredMutedGivenVideoAndHungUp() throws Exception {
        // bob's call is answered and hung up by him: the call screen offers to call him again
        bob.send("c=rtcSignalMessageSend&call=call-1&name=alice%40trillian.im&type=CALL_AUDIO");
        assertTrue("call notification", SignInSupport.waitFor(() -> ringingNotification() != null));
        // Sending the full-screen intent is how the user reaches the call screen from the ringing
        // notification.
        ringingNotification().fullScreenIntent.send();
        AVCallScreenActivity ended = callScreen();
        SignInSupport.tap(ended.findViewById(ViewIds.accept_button));
        // After the accept, bob sees ACCEPT and then VIDEO_MUTE, since a connected call reports
        // its video off.
        assertEquals("ACCEPT", bob.await("rtc_signal").get("type"));
        assertEquals("VIDEO_MUTE", bob.await("rtc_signal").get("type"));
        bob.send("c=rtcSignalMessageSend&call=call-1&name=alice%40trillian.im&type=HANGUP");
        // The call button showing on the same screen means the ended call left it up, offering to
        // call bob again.
        assertTrue(ContactsTestSupport.waitFor(() -> ended.findViewById(ViewIds.call_button).isShown()));
        // the call's rating is skipped, and bob called again
        assertTrue(SignInSupport.waitFor(() -> AccountJobsSupport.latestDialog() instanceof androidx.appcompat.app.AlertDialog));
        // The rating dialog's negative button skips the rating.
        SignInSupport.tap(((androidx.appcompat.app.AlertDialog) AccountJobsSupport.latestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE));
        SignInSupport.tap(ended.findViewById(ViewIds.call_button));
        assertTrue(ContactsTestSupport.waitFor(() -> AVCallStuff.GetInstance().HasActiveCall()));
        // The app chooses the call id, so it is read from bob's ring signal. It is then used for
        // his ACCEPT and for every state lookup below.
        Map<String, String> ring = bob.await("rtc_signal");
        assertEquals("CALL_AUDIO", ring.get("type"));
        assertEquals(ALICE, ring.get("from"));
        String call = ring.get("call");
        AVCallScreenActivity screen = callScreen();

        bob.send("c=rtcSignalMessageSend&call=" + call + "&name=alice%40trillian.im&type=ACCEPT");
        assertTrue("connected", SignInSupport.waitFor(() -> AVCallStuff.GetInstance().GetCallState(call) == AVCallStuff.CallState.kConnected));
        // once connected, the call tells the other side its video is off
        assertEquals("VIDEO_MUTE", bob.await("rtc_signal").get("type"));

        // mute: the microphone is off for this call
        SignInSupport.tap(screen.findViewById(ViewIds.mute_audio_button));
        // Muting is checked only as local state; unlike video, no signal to bob is awaited for it.
        assertTrue(AVCallStuff.GetInstance().GetCallInfoByCallUUID(call).localAudioMuted);

        // video on, then off: the other side is told
        SignInSupport.tap(screen.findViewById(ViewIds.mute_video_button));
        // Video starts muted on the call, so the first tap turns it on (VIDEO_UNMUTE) and the
        // second turns it off again (VIDEO_MUTE).
        assertFalse(AVCallStuff.GetInstance().GetCallInfoByCallUUID(call).localVideoMuted);
        assertEquals("VIDEO_UNMUTE", bob.await("rtc_signal").get("type"));
        SignInSupport.tap(screen.findViewById(ViewIds.mute_video_button));
        assertTrue(AVCallStuff.GetInstance().GetCallInfoByCallUUID(call).localVideoMuted);
        assertEquals("VIDEO_MUTE", bob.await("rtc_signal").get("type"));

        // hang up
        SignInSupport.tap(screen.findViewById(ViewIds.end_call_button));
        assertEquals("HANGUP", bob.await("rtc_signal").get("type"));
        // The hang-up must also clear the active call.
        assertTrue(SignInSupport.waitFor(() -> !AVCallStuff.GetInstance().HasActiveCall()));
    }

    @Test
    public void aCallFromAContactRingsAndIsAnswered() throws Exception {
        ShadowTelecomManager telecom = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class));
        // In MANUAL mode the incoming call is held until the test allows it. Here that happens
        // only after the call is seen reaching telecom.
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL);
        bob.send("c=rtcSignalMessageSend&call=call-7&name=alice%40trillian.im&type=CALL_AUDIO");
        // kConnectingIncoming is the state while the call rings, before it is answered.
        assertTrue("ringing", SignInSupport.waitFor(() -> AVCallStuff.GetInstance().GetCallState("call-7") == AVCallStuff.CallState.kConnectingIncoming));

        // the system's telecom takes the app's self-managed call
        assertTrue(SignInSupport.waitFor(() -> !telecom.getAllIncomingCalls().isEmpty()));
        telecom.allowIncomingCall(telecom.getLastIncomingCall());
        assertTrue("call notification", SignInSupport.waitFor(() -> ringingNotification() != null));
        Notification ringing = ringingNotification();
        ringing.fullScreenIntent.send();
        AVCallScreenActivity screen = callScreen();
        SignInSupport.tap(screen.findViewById(ViewIds.accept_button));

        assertEquals("ACCEPT", bob.await("rtc_signal").get("type"));
        assertTrue("connected", SignInSupport.waitFor(() -> AVCallStuff.GetInstance().GetCallState("call-7") == AVCallStuff.CallState.kConnected));

        // the launch pad's call bar tells of the call
        TextView bar = launchPad.findViewById(ResourceIds2.activeCallBarTitle);
        // The bar's text is polled because it is updated after the call connects.
        assertTrue(SignInSupport.waitFor(() -> bar.isShown() && bar.getText().toString().startsWith("In call with")));
    }
}
