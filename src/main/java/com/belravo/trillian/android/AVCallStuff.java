/*
 * Coordinates voice and video calls: each call is a CallInfo kept in connections_ and looked up by
 * callUUID, and the Action* methods move it through CallState, update its telecom AVConnection,
 * notification, power locks and call screen, and drop it from connections_ when it ends. On
 * Android O and later calls go through a self-managed phone account, and AVCallIntegrationService
 * finds the CallInfo by the username in the request address, so a CallInfo must be in connections_
 * before telecom is asked to add or place the call. Once a call reaches kConnected,
 * StartAudioSession runs a thread that reads 20 ms PCM frames from the microphone and sends them
 * through RtcLib, while ActionReceivedAudioFrame caches remote audio and writes it to an
 * AudioTrack built by InitAudioPlayer. Both audio paths stop and free their devices once they see
 * the state outside the three connected states. UpdatePowerLock picks wake locks from the state
 * and video flags, and UI work is posted to ActivityQueue.
 */
package com.belravo.trillian.android;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.google.android.material.snackbar.Snackbar;


import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Timer;
import java.util.Vector;

/**
 * Used as one shared instance through GetInstance; the constructor binds the Bluetooth headset
 * profile so route choice can check connected headsets when there is no telecom connection.
 */
@Keep
public class AVCallStuff {

    public static final String SCHEMA = "trillian_call";

    // Intent requests

    private static final String INTENT_REQUEST__START_OUTGOING_CALL =
            "com.belravo.trillian.android.AVCallStuff.StartOutgoingCall";
    /**
     * Both extras carry the username; HasIntentRequestToStartOutgoingCall checks only that the
     * start key is present.
     */
    private static final String INTENT_REQUEST_PARAM__USERNAME =
            "com.belravo.trillian.android.AVCallStuff.IntentRequestParam.Username";

    // WakeLock tags

    private static final String WAKELOCK_KEY_AUDIO =
            "com.belravo.trillian.android.AVCallStuff:wakelock_tag_audio";
    private static final String WAKELOCK_KEY_VIDEO =
            "com.belravo.trillian.android.AVCallStuff:wakelock_tag_video";
    private static final String WAKELOCK_KEY_PROXIMITY_SENSOR =
            "com.belravo.trillian.android.AVCallStuff:wakelock_tag_proximity_sensor";

    // Audio parameters

    static final int SAMPLE_RATE = 48000;
    /**
     * Mono 16-bit PCM at 48 kHz is used for both capture and playback, so every audio frame is 2
     * bytes.
     */
    static final int CHANNEL_OUT_MASK = AudioFormat.CHANNEL_OUT_MONO;
    static final int CHANNEL_IN_MASK = AudioFormat.CHANNEL_IN_MONO;
    static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 48000 / 1000 * 2 = 96 bytes per millisecond; dividing by this turns byte counts into
     * milliseconds throughout, e.g. 1920 bytes / 96 = 20 ms.
     */
    static final int BYTES_FOR_1_MS = SAMPLE_RATE / 1000 * 2;
    static final int DURATION_FOR_LATENCY = 20; // ms
    /**
     * 96 * 20 = 1920 bytes, one 20 ms frame; the recording thread reads this many bytes per pass.
     */
    static final int BYTES_FOR_ONE_AUDIO_FRAME = BYTES_FOR_1_MS * DURATION_FOR_LATENCY;
    /**
     * The larger of twice the platform minimum and six 20 ms frames (6 * 1920 = 11520 bytes).
     */
    static final int BUFFER_SIZE_FOR_PLAYER = Math.max(
            AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_OUT_MASK, ENCODING) * 2,
            BYTES_FOR_ONE_AUDIO_FRAME * 6);
    /**
     * Twice the platform minimum for capture; the recording thread's read buffer is never smaller
     * than this.
     */
    static final int BUFFER_SIZE_FOR_RECORDER = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_IN_MASK, ENCODING) * 2;
    /**
     * Recorded audio is handed to RtcLib only in whole multiples of this size, which equals one 20
     * ms frame.
     */
    static final int BUFFER_SIZE_TO_SEND_RTC = 1920;
    /**
     * When playback has run dry, received audio is held back until 3 * 1920 = 5760 bytes (60 ms)
     * would be queued.
     */
    static final int FRAMES_COUNT_TO_CACHE_ON_EMPTY_BUFFER_ON_PLAYBACK = 3;

    // Preferences KEYs

    private static final String KEY_USERNAME = "trillian.username";

    // Permissions request codes

    private static final int PERMISSIONS_REQUEST_MANAGE_OWN_CALLS = ActivityBaseStuff.nextPermissionRequestCode();

    // Visualization

    private int lastAudioAmplitudeFromRecorder_;
    private int lastAudioAmplitudeFromPlayer_;
    private long lastAudioAmplitudeTimestamp_;

    // Instance

    private static AVCallStuff singelton_;

    // Remote/Local control devices

    BluetoothHeadset bluetoothProfileHeadset_;

    int ___testInd = 0;
    int testDelay = 0;

    /**
     * Looping ringback player for an outgoing call; StartOutgoingRinging replaces it and
     * StopOutgoingRinging frees it and sets it to null.
     */
    MediaPlayer playerOutgoingRinging_;
    /**
     * Created lazily by UpdatePowerLock as non-reference-counted locks, so repeated acquire calls
     * do not stack and a single release frees each one.
     */
    PowerManager.WakeLock wakeLockForAudio_;
    PowerManager.WakeLock wakeLockForVideo_;
    PowerManager.WakeLock wakeLockForProximitySensor_;

    private long timestampBaseUnix_;
    private long timestampBaseRelativeTime_;

    /**
     * Picture-in-picture listeners; AddListener skips duplicates and
     * OnIsInPictureInPictureStateChange calls each in turn.
     */
    private Vector<PictureInPictureListener> listeners_ = new Vector<>(3);

    // Calls

    enum CallState {
        /**
         * kConnected, kConnectedHeldByLocal and kConnectedHeldByRemote form the connected group
         * that the audio loop, duration timer, power lock and video mute signalling all test for;
         * every other state counts as not connected.
         */
        kDisconnected,
        kConnectingOutgoing,
        kConnectingIncoming,
        kWaitingForFirstByte,
        kConnected,
        kConnectedHeldByLocal,
        kConnectedHeldByRemote,
        kRemoteBusy,
        kRemoteDnd,
        kRemoteDeclined,
        kRemoteHangup,
        kRemoteTimedout,
    }

    /**
     * Per-call state shared by the Action* methods, the recording thread, the received-audio path
     * and the telecom AVConnection; the instance is also the lock guarding audioTrack swaps.
     */
    static class CallInfo {

        /**
         * Adding the same listener twice has no effect.
         */
        public void addListener(CallInfoListener listener) {
            if (!listener_.contains(listener))
                listener_.add(listener);
        }

        /**
         * Starts from the linked contact's display text when there is a contact, else the
         * username, and passes that and the username to formatInternational for the final text.
         */
        public String getDisplayName() {
            String result = username;
            ContactList.Contact contact = this.clEntry;
            if (null != contact)
                result = contact.getDisplayText();
            result = CountryDialCodes.formatInternational(result, username);
            return result;
        }

        interface CallInfoListener {
            /**
             * text is the formatted duration from CallDurationTask, or null when only the state
             * changed.
             */
            void onCallInfoChanged(CallInfo info, String text);
        }

        // State

        CallState state = CallState.kDisconnected;
        /**
         * Wall-clock millis set when ICE completes; CallDurationTask measures elapsed time from
         * it.
         */
        long connectedTimestamp = 0L;
        String callUUID;
        ContactList.Contact clEntry;
        String username;
        String accountName;
        boolean isIncoming;
        /**
         * Set when the call ended because another device answered, declined, was busy or in DND.
         */
        boolean answeredElsewhere = false;
        boolean feedbackShown = false;
        boolean avCallSupported = true;

        boolean localAudioMuted = false;
        boolean localVideoMuted = true;
        /**
         * Follows localVideoMuted on each change, but is forced to true while the call screen
         * reports local video hidden.
         */
        boolean localVideoMuteNotified = true;
        boolean localVideoPaused = true;
        boolean remoteVideoMuted = true;

        /**
         * Set by the first remote video frame; after that remoteVideoStalled stops per-frame UI
         * updates until remote video is muted, which clears it.
         */
        boolean remoteVideoReceived = false;
        boolean remoteVideoStalled = false;

        /**
         * Route flags tested with isFlagSet; InitAudioPlayer maps them to the telecom route and to
         * AudioManager speaker and Bluetooth SCO settings.
         */
        int audioRoute = CallAudioState.ROUTE_WIRED_OR_EARPIECE;
        /**
         * False until the first telecom audio-state callback, which picks the starting route
         * itself instead of taking telecom's.
         */
        boolean audioRouteInitialized = false;

        BluetoothDevice bluetoothDevice;
        int localVideoWidth = 1280;
        int localVideoHeight = 720;
        int localVideoFps = 30;

        boolean cameraInfoKnown = true;
        boolean cameraIsFrontFacing = true;
        boolean cameraIsVideoHorizontallyFlipped = true;
        int cameraRotationFlag = 1;

        int previousAudioRoute = -1;
        /**
         * The applied* fields record what InitAudioPlayer last applied; appliedRouteVersion 0
         * against audioRouteVersion 1 makes the first call always apply, and each route change
         * bumps audioRouteVersion to force a new apply.
         */
        int appliedAudioRoute = -1;
        BluetoothDevice appliedBluetoothDevice;
        int appliedRouteVersion = 0;
        int audioRouteVersion = 1;
        /**
         * Whether the route was applied while no recorder existed; when the recorder appears or
         * goes away InitAudioPlayer applies the route again.
         */
        boolean appliedWithoutRecorder = true;

        // Audio

        byte[] receivedAudioBuffer = new byte[192000];
        /**
         * receivedAudioBuffer holds 192000 bytes, 2000 ms at 96 bytes per ms; receivedAudioLength
         * is how much is queued and goes back to 0 after each write to the track.
         */
        int receivedAudioLength = 0;
        long playbackDelayStart = 0;
        /**
         * Wall-clock millis at which the audio written so far should finish playing; a value in
         * the past means the track has run dry.
         */
        double nextPlaybackTime = 0;

        /**
         * Platform output frames per buffer, read from AudioManager while this is 0 or less and
         * then cached.
         */
        int outputFramesPerBuffer = 0;
        byte[] frameBuffer = new byte[BYTES_FOR_ONE_AUDIO_FRAME];

        /**
         * Playback position estimate advanced from written byte counts rather than read back from
         * the track: 2 bytes per frame and 1000000 / 96 ns per byte.
         */
        long playbackFramePosition = 0;
        long playbackNanoTime = 0;
        AudioTimestamp playbackTimestampCurrent = new AudioTimestamp();
        long playbackFrameCountPrevious = 0;
        AudioRecord audioRecord;
        AudioTrack audioTrack;
        long recordBaseTime = 0;
        long lastAudioReceivedTime = 0;
        AudioTimestamp receivedTimestamp = new AudioTimestamp();
        AudioTimestamp playbackTimestamp = new AudioTimestamp();
        /**
         * Set while audio is cached after the track ran dry; the first accepted write clears it
         * and records the start frame and time.
         */
        boolean playbackStartPending = true;
        boolean playbackStarted = true;
        long lastRecordedFrame = 0;
        long playbackStartFramePosition = 0;
        long playbackStartNanoTime = 0;
        long playerStartNanoTime = 0;
        long recorderStartNanoTime = 0;
        AudioTimestamp recordTimestamp = new AudioTimestamp();

        /**
         * Weak link to this call's telecom AVConnection; set by createConnection, cleared when the
         * call is removed, and empty before O or before telecom creates the connection.
         */
        WeakReference connectionRef = new WeakReference<>(null);

        // Misc

        Timer durationTimer;
        boolean remoteAudioPending = false;
        boolean remoteVideoPending = true;
        boolean localVideoPending = false;
        boolean recordingEnabled = true;
        boolean recordingStopped = false;
        boolean videoStarted = false;
        final int videoFrameLogCount = 5;
        /**
         * Log budgets for video frames: each counts down from 5 to -1, so the first six sent or
         * received frames are logged even outside logged mode.
         */
        int sendVideoLogCountdown = 5;
        int receiveVideoLogCountdown = 5;

        /**
         * Cancelling the timer first stops the repeating CallDurationTask; listeners are then
         * notified with null text on ActivityQueue.
         */
        final void notifyStateChanged() {
            if (durationTimer != null) {
                durationTimer.cancel();
                durationTimer = null;
            }
            final CallInfo self = this;
            ActivityQueue.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    self.notifyListeners(self, null);
                }
            });
        }

        /**
         * Walks the listeners from the end by index so one may remove itself during its callback
         * without others being skipped; each listener's exception is swallowed.
         */
        final void notifyListeners(CallInfo info, String text) {
            try {
                for (int i = listener_.size() - 1; i >= 0; --i)
                    try {
                        listener_.elementAt(i).onCallInfoChanged(info, text);
                    } catch (Throwable ignored) {
                    }
            } catch (Throwable ignored) {
            }

        }

        public void removeListener(CallInfoListener listener) {
            this.listener_.remove(listener);
        }

        /**
         * Outside the connected group this only cancels the timer and notifies listeners, which is
         * how the end-of-call handlers push the final state; in a connected state it starts one
         * CallDurationTask repeating every 1000 ms from connectedTimestamp, unless a timer already
         * runs.
         */
        public void startDurationTimer() {
            CallState state = this.state;
            if (state != CallState.kConnected && state != CallState.kConnectedHeldByLocal && state != CallState.kConnectedHeldByRemote)
                this.notifyStateChanged();
            else if (this.durationTimer == null) {
                long startTimestamp = this.connectedTimestamp;
                CallDurationTask task = new CallDurationTask(this, this, startTimestamp);
                if (this.durationTimer == null)
                    this.durationTimer = new Timer();
                this.durationTimer.schedule(task, 0L, 1000L);
            }

        }

        /**
         * Listeners for state and duration changes, notified on ActivityQueue.
         */
        Vector<CallInfoListener> listener_ = new Vector<>();

        }

    /**
     * Live calls in creation order; GetActiveCall treats the last one as the active call.
     */
    Vector<CallInfo> connections_ = new Vector<>();

    /**
     * Held weakly so a finished call screen can be collected; cleared by
     * ResetCurrentAVCallScreenActivityForPictureInPicture.
     */
    WeakReference<AVCallScreenActivity> avCallScreenActivityForPictureInPicture_ = new WeakReference<>(null);

    /**
     * Requests the headset profile proxy asynchronously; until the callback fires
     * bluetoothProfileHeadset_ stays null and the headset path of HasSupportedBluetoothDevices
     * reports false. With no Bluetooth adapter nothing is requested.
     */
    public AVCallStuff() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (null != adapter) {
            adapter.getProfileProxy(TrillianApplication.getInstance(), new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.HEADSET)
                        bluetoothProfileHeadset_ = (BluetoothHeadset) proxy;
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.HEADSET)
                        bluetoothProfileHeadset_ = null;
                }
            }, BluetoothProfile.HEADSET);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // AV utils

    private void DeInitAudioPlayer(CallInfo info) {
        // Detaches the track under the CallInfo lock first so later readers of info.audioTrack see
        // null, then pauses, flushes, stops and releases it, each step guarded on its own so one
        // failing step does not skip release.
        if (null == info)
            return;

        AudioTrack audioTrack = info.audioTrack;

        synchronized (info) {
            info.audioTrack = null;
        }

        if (null != audioTrack) {
            try {
                audioTrack.pause();
            } catch (Throwable ignored) {
            }

            try {
                audioTrack.flush();
            } catch (Throwable ignored) {
            }

            try {
                audioTrack.stop();
            } catch (Throwable ignored) {
            }

            try {
                audioTrack.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Peak-based level: finds the largest positive 16-bit sample, converts it as 20 * log10(peak /
     * 1.0361106) - 30, clamps at 0 and scales by 100 / 80. A full-scale peak of 32767 gives 90 -
     * 30 = 60, i.e. 75%; a peak of 1000 gives about 29.7, i.e. 37%. Silence, negative-only samples
     * or length <= 0 give 0.
     */
    private int GetAudioAmplitudeInPercentsFromSample(final byte[] buffer, final int length) {
        if (length <= 0)
            return 0;
        try {
            final float decibelOffset = 1.0361106f;
            short maxVal = 0;

            // length / 2 samples are read, so an odd trailing byte is ignored.
            for (int i = 0; i < length / 2; ++i) {
                // Little-endian 16-bit PCM sample
                short amplitudeSample = (short)((buffer[i * 2 + 1] << 8) | (buffer[i * 2] & 0xFF));

                if (amplitudeSample > maxVal)
                    maxVal = amplitudeSample;
            }

            int percents = 0;
            if (maxVal > 0)
                percents = (int) (Math.max(0.0, Math.log10(maxVal / decibelOffset) * 20.0 - 30.0) * 100.0 / 80.0);

            return Math.min(100, Math.max(0, percents));
        } catch (Throwable ex) {
        }

        return 0;
    }

    /**
     * Bluetooth wins whenever a supported device is reported, then speaker for video calls, else
     * earpiece or wired headset.
     */
    final int GetBestInitialAudioRoute(final String callUUID, final boolean withVideo) {
        if (HasSupportedBluetoothDevices(callUUID))
            return CallAudioState.ROUTE_BLUETOOTH;
        if (withVideo)
            return CallAudioState.ROUTE_SPEAKER;
        return CallAudioState.ROUTE_WIRED_OR_EARPIECE;
    }

    /**
     * Returns the first contact in the ASTRA bucket for the username, or null when there is none.
     */
    public static ContactList.Contact GetCLEntry(final String username) {
        if (null == username)
            return null;
        ContactList.ContactBucket bucket = ContactList.getInstance().getContacts("ASTRA", username);
        if (null != bucket && null != bucket.contacts && bucket.contacts.size() > 0)
            return (ContactList.Contact) bucket.contacts.firstElement();
        return null;
    }

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static final AVCallStuff GetInstance() {
        if (null == singelton_)
            singelton_ = new AVCallStuff();
        return singelton_;
    }

    final PhoneAccountHandle GetPhoneAccountHandle() {
        ComponentName cn = new ComponentName(TrillianApplication.getInstance().getApplicationContext(), AVCallIntegrationService.class);
        PhoneAccountHandle handle = new PhoneAccountHandle(cn, "com.belravo.trillian.android");
        TelecomManager manager = GetTelecomManager();
        PhoneAccount.Builder builder = PhoneAccount.builder(handle, "com.belravo.trillian.android");
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            builder.setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
        builder.addSupportedUriScheme(AVCallStuff.SCHEMA);
        Uri uri = Uri.parse(AVCallStuff.SCHEMA + "://" + TrillianAPI.GetInstance().GetAstraAccountName());
        builder.setAddress(uri);
        PhoneAccount account = builder.build();
        manager.registerPhoneAccount(account);
        return handle;
    }

    final TelecomManager GetTelecomManager() {
        TelecomManager manager = (TelecomManager)TrillianApplication.getInstance().getSystemService(Context.TELECOM_SERVICE);
        return manager;
    }

    public static String GetUsernameFromIntentRequest(final Intent intent) {
        return intent.getStringExtra(INTENT_REQUEST_PARAM__USERNAME);
    }

    public static boolean HasIntentRequestToStartOutgoingCall(final Intent intent) {
        return intent.hasExtra(INTENT_REQUEST__START_OUTGOING_CALL);
    }

    /**
     * Only the start-outgoing-call request is recognized.
     */
    public static boolean HasIntentRequests(final Intent intent) {
        if (HasIntentRequestToStartOutgoingCall(intent))
            return true;
        return false;
    }

    /**
     * Applies the call's audio route to telecom and AudioManager and builds the AudioTrack once
     * the call is connected. It does anything only when there is no track, the route version
     * changed or the recorder appeared or vanished since the last apply; an existing track is kept
     * and only the route is applied again.
     */
    private void InitAudioPlayer(final CallInfo callInfo) {
        if (null == callInfo)
            return;
        AudioTrack audioTrack = callInfo.audioTrack;

        // E.g. after ActionCallSetAudioRoute raises audioRouteVersion to 2 while
        // appliedRouteVersion is 1, the next call applies the route again even though a track
        // exists.
        boolean initPlayer = audioTrack == null || callInfo.appliedRouteVersion != callInfo.audioRouteVersion || callInfo.appliedWithoutRecorder != (callInfo.audioRecord == null);

        if (!initPlayer)
            return;

        final AudioManager audioManager = (AudioManager)TrillianApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Read only while the cached value is 0 or less, so the property is queried once per call
        // in the normal case.
        if (callInfo.outputFramesPerBuffer <= 0) {
            String framesPerBuffer =  audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            callInfo.outputFramesPerBuffer =  Integer.parseInt(framesPerBuffer);
        }

        try {
            // With a telecom connection (O and later) the route is requested through it: speaker
            // first, then Bluetooth using the chosen device on P and later, else earpiece or
            // wired.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && callInfo.connectionRef.get() != null) {
                AVConnection conn = (AVConnection) callInfo.connectionRef.get();
                if (StringUtils.isFlagSet(callInfo.audioRoute, CallAudioState.ROUTE_SPEAKER)) {
                    conn.setAudioRoute(CallAudioState.ROUTE_SPEAKER);
                } else if (StringUtils.isFlagSet(callInfo.audioRoute, CallAudioState.ROUTE_BLUETOOTH)) {
                    BluetoothDevice device = callInfo.bluetoothDevice;
                    if (null != device && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        conn.requestBluetoothAudio(device);
                    else
                        conn.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
                } else {
                    conn.setAudioRoute(CallAudioState.ROUTE_WIRED_OR_EARPIECE);
                }
            }

            // SCO is started for Bluetooth and stopped otherwise, and speakerphone follows the
            // speaker flag, in addition to the telecom request.
            if (StringUtils.isFlagSet(callInfo.audioRoute, CallAudioState.ROUTE_BLUETOOTH)) {
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
            } else {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            }

            if (StringUtils.isFlagSet(callInfo.audioRoute, CallAudioState.ROUTE_SPEAKER))
                audioManager.setSpeakerphoneOn(true);
            else
                audioManager.setSpeakerphoneOn(false);

        } catch (Throwable ignored) {
        }

        // Recorded even if applying threw above, so the route is not applied again until the route
        // version or recorder presence changes.
        callInfo.appliedAudioRoute = callInfo.audioRoute;
        callInfo.appliedBluetoothDevice = callInfo.bluetoothDevice;
        callInfo.appliedRouteVersion = callInfo.audioRouteVersion;
        callInfo.appliedWithoutRecorder = callInfo.audioRecord == null;

        // The track is built only in a connected state; during outgoing ringing this method just
        // applies the route.
        if (null == callInfo.audioTrack) {
            if (callInfo.state == CallState.kConnected || callInfo.state == CallState.kConnectedHeldByLocal || callInfo.state == CallState.kConnectedHeldByRemote) {
                AudioTrack newTrack = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(ENCODING)
                                .setSampleRate(SAMPLE_RATE)
                                .setChannelMask(CHANNEL_OUT_MASK)
                                .build())
                        .setBufferSizeInBytes(BUFFER_SIZE_FOR_PLAYER)
                        .build();

                // If another thread installed a track meanwhile, it is torn down before the new
                // one replaces it.
                synchronized (callInfo) {
                    if (null != callInfo.audioTrack)
                        DeInitAudioPlayer(callInfo);
                    callInfo.audioTrack = newTrack;
                }

                audioTrack = newTrack;

                // playerStartNanoTime marks when playback started on the new track.
                audioTrack.play();
                callInfo.playerStartNanoTime = System.nanoTime();
            }
        }
    }

    /**
     * True on Android O and later, where self-managed telecom connections exist.
     */
    public static boolean IsSelfManagedConnectionSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return true;
        return false;
    }

    /**
     * Removes every entry with this callUUID, walking backward so removals do not shift unvisited
     * indexes, and clears each connectionRef.
     */
    private void RemoveCallByCallUUID(final String callUUID) {
        if (null == callUUID)
            return;

        LogAvCallFile.GetInstance().Write("AVCallStuff.RemoveCallByCallUUID Start callUUID = " + callUUID);

        for (int i = connections_.size() - 1; i >= 0; --i) {
            CallInfo cci = connections_.elementAt(i);
            if (StringUtils.areEqual(cci.callUUID, callUUID)) {
                cci.connectionRef.clear();
                connections_.removeElementAt(i);
            }
        }

        // Reports whether any call is still left.
        TrillianApplication.getInstance().updateActiveCallState(HasActiveCall());

        // With no calls left, the camera is unbound and every held wake lock is released.
        if (connections_.isEmpty()) {
            VideoCaptureController.getInstance().unbindCamera();
            StopPowerLock();
        }

        LogAvCallFile.GetInstance().Write("AVCallStuff.RemoveCallByCallUUID End callUUID = " + callUUID +
                " connections.size = " + connections_.size());

        // Per-call log files are deleted once no call screen is showing.
        if (null == GetCurrentAVCallScreenActivity())
            LogAvCallFile.GetInstance().RemoveAllFileLogs();
    }

    public static final void ResetIntentRequests(final Intent intent) {
        intent.removeExtra(INTENT_REQUEST__START_OUTGOING_CALL);
        intent.removeExtra(INTENT_REQUEST_PARAM__USERNAME);
    }

    /**
     * The username is stored under both keys; ResetIntentRequests removes both.
     */
    public static void SetIntentRequestToStartOutgoingCall(final Intent intent, final String username) {
        intent.putExtra(INTENT_REQUEST__START_OUTGOING_CALL, username);
        intent.putExtra(INTENT_REQUEST_PARAM__USERNAME, username);
    }

    /**
     * Posted to ActivityQueue: shows a Snackbar with an open-settings action on the top activity,
     * or a Toast when there is no top activity.
     */
    private void ShowNotEnoughOfPermissionsDialog() {
        ActivityQueue.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Activity topActivity = ActivityQueue.getInstance().getTopActivity();
                if (null != topActivity) {
                    // Falls back to the window's decor view when the activity has no snackbar
                    // container.
                    final View rootView = topActivity.findViewById(ResourceIds2.snackbarContainer);
                    final Snackbar snackbar = Snackbar.make(
                                (null != rootView ? rootView : topActivity.getWindow().getDecorView()),
                                ResourceIds4.notEnoughPermissionsForCall,
                                Snackbar.LENGTH_LONG)
                            .setAction(ThemeResources2.getInstance().getString2(ResourceIds4.openSettings), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                StringUtils.openAppSettings(TrillianApplication.getInstance());
                                            } catch (Throwable ex) {
                                            }
                                        }
                            });
                    // Raises the line limit to 10 so the long permissions message is not cut off.
                    TextView t = (TextView)snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                    t.setMaxLines(10);
                    snackbar.show();
                } else {
                    Toast.makeText(TrillianApplication.getInstance(), ResourceIds4.notEnoughPermissionsForCall, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Starts a named thread at audio priority that owns the microphone for the call: it sets
     * communication mode, prepares the player via InitAudioPlayer, then loops reading 20 ms frames
     * until the call leaves the connected group. It must run after the state is kConnected,
     * otherwise the loop frees everything on its first pass.
     */
    private void StartAudioSession(final CallInfo callInfo) {
        BackgroundExecutor.startThread("CALL_RECORD_AUDIO_THREAD_NAME", new Runnable() {
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                } catch (Throwable ignored) {
                }

                try {
                    timestampBaseUnix_ = 0;
                    timestampBaseRelativeTime_ = 0;
                    AudioManager audioManager = (AudioManager)TrillianApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    AudioTimestamp aT = new AudioTimestamp();

                    // Runs before the recorder exists, so appliedWithoutRecorder becomes true; the
                    // next InitAudioPlayer call after the recorder is built sees the change and
                    // applies the route again.
                    InitAudioPlayer(callInfo);

                    callInfo.audioRecord = new AudioRecord.Builder()
                            .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                            .setAudioFormat(
                                    new AudioFormat.Builder()
                                            .setEncoding(ENCODING)
                                            .setSampleRate(SAMPLE_RATE)
                                            .setChannelMask(CHANNEL_IN_MASK)
                                            .build()
                            )
                            .setBufferSizeInBytes(BUFFER_SIZE_FOR_RECORDER)
                            .build();

                    // The larger of the recorder's buffer size in 2-byte frames and
                    // BUFFER_SIZE_FOR_RECORDER; each read fills only the first 1920 bytes.
                    final byte[] buffer = new byte[Math.max(callInfo.audioRecord.getBufferSizeInFrames() * 2, BUFFER_SIZE_FOR_RECORDER)];
                    // Staging area for whole 1920-byte sends, three times the larger of the
                    // recorder buffer and one send unit, so leftover bytes plus a new read fit.
                    final byte[] sendBuffer = new byte[Math.max(BUFFER_SIZE_FOR_RECORDER, BUFFER_SIZE_TO_SEND_RTC) * 3];

                    callInfo.audioRecord.startRecording();
                    callInfo.recorderStartNanoTime = System.nanoTime();

                    double skipDelayMissHelper = 0.0;
                    long firstRecordTimestamp = -1;
                    long readStartTimestamp = 0;
                    long recordTimestamp = 0;
                    long previousRecordTimestamp = 0;
                    int sendBufferPos = 0;

                    while (true) {
                        CallState state = callInfo.state;
                        // Leaving the connected group stops and frees the recorder and the player,
                        // ending the thread.
                        if (state != CallState.kConnected && state != CallState.kConnectedHeldByLocal && state != CallState.kConnectedHeldByRemote) {
                            callInfo.audioRecord.stop();
                            callInfo.audioRecord.release();
                            callInfo.audioRecord = null;
                            DeInitAudioPlayer(callInfo);
                            return;
                        }

                        long readDelay = Math.max(0, recordTimestamp - readStartTimestamp - DURATION_FOR_LATENCY);
                        readStartTimestamp = System.currentTimeMillis();
                        long readStartNanoTime = System.nanoTime();

                        int readed = 0;
                        try {
                            // Blocks until 1920 bytes (20 ms) are read; a failed read leaves
                            // readed at 0 and falls through to the idle branch.
                            readed = callInfo.audioRecord.read(buffer, 0, BYTES_FOR_ONE_AUDIO_FRAME, AudioRecord.READ_BLOCKING);
                        } catch (Throwable ignored) {
                        }

                        // Audio is measured and sent only while unmuted and in plain kConnected;
                        // the held states keep the loop running but send nothing.
                        if (readed > 0 && !callInfo.localAudioMuted && callInfo.state == CallState.kConnected) {
                            lastAudioAmplitudeFromRecorder_ = GetAudioAmplitudeInPercentsFromSample(buffer, readed);
                            recordTimestamp = System.currentTimeMillis();
                            long recordNanoTime = System.nanoTime();

                            if (firstRecordTimestamp < 0)
                                firstRecordTimestamp = recordTimestamp;

                            lastAudioAmplitudeTimestamp_ = recordTimestamp;

                            if (previousRecordTimestamp != 0) {
                                // Time elapsed beyond the recorded audio is reported as skipped frames
                                skipDelayMissHelper += recordTimestamp - readed / (double) BYTES_FOR_1_MS - previousRecordTimestamp;
                                // E.g. a 1920-byte read covers 20 ms; if 45 ms passed since the
                                // previous record, 25 is added, 25 / 20 = 1 frame is reported as
                                // skipped and 5 ms carries over. A gap shorter than the audio read
                                // adds a negative amount.
                                long lostFrames = (long) (skipDelayMissHelper / DURATION_FOR_LATENCY);
                                if (lostFrames > 0) {
                                    skipDelayMissHelper %= DURATION_FOR_LATENCY;
                                    RtcLib.rtcAudioFrameSkip(callInfo.callUUID, (int) lostFrames);
                                    if (LogFile.GetInstance().IsInLoggedMode())
                                        LogAvCallFile.GetInstance().Write("AVCallStuff.rtcAudioFrameSkip callUUID = " + callInfo.callUUID +
                                                " lostFrames = " + lostFrames);
                                }
                            }

                            if (LogFile.GetInstance().IsInLoggedMode())
                                LogAvCallFile.GetInstance().Write("AVCallStuff.ActionSendAudioFrame callUUID = " + callInfo.callUUID +
                                        " data.length = " + readed + " timestamp = " + readStartTimestamp);

                            System.arraycopy(buffer, 0, sendBuffer, sendBufferPos, readed);
                            sendBufferPos += readed;

                            if (sendBufferPos >= BUFFER_SIZE_TO_SEND_RTC) {
                                // Sends the largest whole multiple of 1920 and moves the rest to
                                // the front, e.g. 2500 queued bytes send 1920 and keep 580 for the
                                // next pass.
                                int currentBufferSize = sendBufferPos / BUFFER_SIZE_TO_SEND_RTC * BUFFER_SIZE_TO_SEND_RTC;
                                RtcLib.sendAudioFrame(callInfo.callUUID, sendBuffer, currentBufferSize, readStartTimestamp);
                                if (sendBufferPos > currentBufferSize) {
                                    sendBufferPos -= currentBufferSize;
                                    System.arraycopy(sendBuffer, currentBufferSize, sendBuffer, 0, sendBufferPos);
                                } else {
                                    sendBufferPos = 0;
                                }
                            }

                            previousRecordTimestamp = recordTimestamp;
                        } else {
                            // Muted, held or failed reads report zero level so the meter drops.
                            lastAudioAmplitudeFromRecorder_ = 0;
                            lastAudioAmplitudeTimestamp_ = System.currentTimeMillis();
                        }
                    }

                } catch (Throwable ex) {
                    // Any failure frees the recorder and the player, and the thread then ends.
                    AudioRecord record = callInfo.audioRecord;
                    callInfo.audioRecord = null;
                    if (null != record) {
                        try {
                            record.release();
                        } catch (Throwable ignored) {
                        }
                    }
                    DeInitAudioPlayer(callInfo);
                }
            }
        });
    }

    /**
     * Stops any earlier ringback so only one looping player exists, applies the route (no track is
     * built while connecting), then loops the ringback in communication mode on a fresh audio
     * session.
     */
    final void StartOutgoingRinging(final CallInfo callInfo) {
        StopOutgoingRinging(callInfo);
        InitAudioPlayer(callInfo);

        LogAvCallFile.GetInstance().Write("AVCallStuff.StartOutgoingRinging");

        AudioManager audioManager = (AudioManager)TrillianApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        playerOutgoingRinging_ = MediaPlayer.create(TrillianApplication.getInstance(), SharedResourceIds.resIdThird,
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
                audioManager.generateAudioSessionId());

        playerOutgoingRinging_.setLooping(true);
        try {
            playerOutgoingRinging_.start();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each step is guarded on its own and the field ends as null, so with no player this only
     * logs.
     */
    private void StopOutgoingRinging(CallInfo callInfo) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.StopOutgoingRinging");
        try { if(playerOutgoingRinging_ != null) { playerOutgoingRinging_.stop(); } } catch (Throwable ex) { }
        try { if(playerOutgoingRinging_ != null) { playerOutgoingRinging_.release(); } } catch (Throwable ex) { }
        try { if(playerOutgoingRinging_ != null) { playerOutgoingRinging_.reset(); } } catch (Throwable ex) { }
        playerOutgoingRinging_ = null;
    }

    /**
     * Releases each wake lock that is held; called once the last call is removed.
     */
    private void StopPowerLock() {
        if(wakeLockForAudio_ != null && wakeLockForAudio_.isHeld())
            wakeLockForAudio_.release();

        if(wakeLockForVideo_ != null && wakeLockForVideo_.isHeld())
            wakeLockForVideo_.release();

        if(wakeLockForProximitySensor_ != null && wakeLockForProximitySensor_.isHeld())
            wakeLockForProximitySensor_.release();
    }

    /**
     * Uses the proximity rule from the state without forcing it off.
     */
    final void UpdatePowerLock(final CallInfo callInfo) {
        UpdatePowerLock(callInfo, false);
    }

    /**
     * Posted to ActivityQueue; does nothing when no call screen is on top or registered for
     * picture-in-picture.
     */
    private void UpdateUIState() {
        ActivityQueue.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (null != GetCurrentAVCallScreenActivity())
                    GetCurrentAVCallScreenActivity().updateUi();
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //

    public void ActionAcceptIncomingCall(final String callUUID) {
        // Accepting moves the call to kWaitingForFirstByte and marks the telecom connection
        // active; that state is not connected, so startDurationTimer only notifies listeners, and
        // RtcLib is told to accept last.
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionAcceptIncomingCall callUUID = " + callUUID);

        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            cci.state = CallState.kWaitingForFirstByte;

            AVConnection conn = (AVConnection) cci.connectionRef.get();
            if (null != conn)
                conn.setActive();

            cci.startDurationTimer();

            TrillianNotificationManager.updateCallNotification(cci);

            RtcLib.actionAccept(cci.callUUID, cci.accountName, cci.username);
        }

        UpdateUIState();
    }

    /**
     * The *ElsewhereIncomingCall handlers end the call as kDisconnected with answeredElsewhere set
     * and a LOCAL cause, without telling RtcLib to hang up. The state is set before
     * startDurationTimer so listeners get the final state, and removal comes last.
     */
    public void ActionAnsweredElsewhereIncomingCall(final String callUUID) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionAnsweredElsewhereIncomingCall callUUID = " + callUUID);

        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            cci.state = CallState.kDisconnected;
            cci.answeredElsewhere = true;
            StopOutgoingRinging(cci);

            AVConnection conn = (AVConnection) cci.connectionRef.get();
            if (null != conn) {
                conn.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                conn.destroy();
            }

            cci.startDurationTimer();

            TrillianNotificationManager.updateCallNotification(cci);

            RemoveCallByCallUUID(callUUID);
        }

        UpdateUIState();
    }

    /**
     * Same steps as ActionAnsweredElsewhereIncomingCall.
     */
    public void ActionBusyElsewhereIncomingCall(final String callUUID) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionBusyElsewhereIncomingCall callUUID = " + callUUID);

        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            cci.state = CallState.kDisconnected;
            cci.answeredElsewhere = true;
            StopOutgoingRinging(cci);

            AVConnection conn = (AVConnection) cci.connectionRef.get();
            if (null != conn) {
                conn.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                conn.destroy();
            }

            cci.startDurationTimer();

            TrillianNotificationManager.updateCallNotification(cci);

            RemoveCallByCallUUID(callUUID);
        }

        UpdateUIState();
    }

    /**
     * Toggles cameraInfoKnown and asks the capture controller to refresh the camera.
     */
    public void ActionCallFlipVideoCamera(String callUUID) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionCallFlipVideoCamera callUUID = " + callUUID);

        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            cci.cameraInfoKnown = !cci.cameraInfoKnown;
            VideoCaptureController.getInstance().refreshCamera(false);
            UpdateUIState();
        }
    }

    /**
     * Moves the call into kConnected and starts media. The state must be set before
     * StartAudioSession, whose loop stops outside the connected group, and connectedTimestamp
     * before startDurationTimer, which counts from it.
     */
    public void ActionCallICECompleted(String callUUID) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionCallICECompleted callUUID = " + callUUID);

        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            cci.state = CallState.kConnected;
            cci.connectedTimestamp = System.currentTimeMillis();
            // forceSignalTuneOn makes it send VIDEO_MUTE or VIDEO_UNMUTE now that the call is
            // connected, even though the paused flag is unchanged.
            ActionCallLocalVideoPaused(callUUID, cci.localVideoPaused, true);
            UpdatePowerLock(cci);
            StopOutgoingRinging(cci);
            cci.startDurationTimer();
            TrillianNotificationManager.updateCallNotification(cci);
            StartAudioSession(cci);
            TuneOnSpeakersToBestState(cci);
            TrillianApplication.getInstance().updateActiveCallState(HasActiveCall());
            UpdateUIState();
        }
    }

    /**
     * Only flips the flag; the recording loop reads it each pass and sends nothing while muted.
     */
    public void ActionCallLocalAudioMute(String callUUID, boolean audioMuted) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionCallLocalAudioMute " +
                "callUUID = " + callUUID + " muted = " + audioMuted);

        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci && cci.localAudioMuted != audioMuted) {
            cci.localAudioMuted = audioMuted;
            UpdateUIState();
        }
    }

    /**
     * Stores the mute flag and, only in a connected state, signals the peer: VIDEO_MUTE when local
     * video is muted or paused, else VIDEO_UNMUTE. Before connection the flag is just kept and
     * ActionCallICECompleted sends the signal later.
     */
    public void ActionCallLocalVideoMute(final String callUUID, final boolean videoMuted) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionCallLocalVideoMute " +
                "callUUID = " + callUUID + " muted = " + videoMuted);

        final CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            if (cci.localVideoMuted != videoMuted) {
                cci.localVideoMuted = videoMuted;
                cci.localVideoMuteNotified = videoMuted;

                if (AVCallScreenActivity.isLocalVideoHidden(cci))
                    cci.localVideoMuteNotified = true;

                UpdatePowerLock(cci);

                boolean videoMuteNeeded = cci.localVideoMuted || cci.localVideoPaused;

                if (cci.state == CallState.kConnected || cci.state == CallState.kConnectedHeldByLocal || cci.state == CallState.kConnectedHeldByRemote)
                    TrillianAPI.
                            GetInstance().
                            RtcSignalMessageSend(
                                    cci.callUUID,
                                    cci.accountName,
                                    cci.username,
                                    videoMuteNeeded ? "VIDEO_MUTE" : "VIDEO_UNMUTE",
                                    "",
                                    0);

                UpdateUIState();
            }

            TuneOnSpeakersToBestState(cci);
        }
    }

    /**
     * Delegates without forcing, so a signal goes out only when the paused flag changes.
     */
    public void ActionCallLocalVideoPaused(String callUUID, boolean videoPaused) {
        ActionCallLocalVideoPaused(callUUID, videoPaused, false);
    }

    /**
     * Muting remote video clears remoteVideoStalled, so the next remote frame refreshes the UI
     * again.
     */
    public void ActionCallRemoteVideoMuted(String callUUID, boolean videoMuted) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionCallRemoteVideoMuted callUUID = " +
                callUUID + " muted = " + videoMuted);

        final CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci && cci.remoteVideoMuted != videoMuted) {
            cci.remoteVideoMuted = videoMuted;

            if (videoMuted)
                cci.remoteVideoStalled = false;

            UpdatePowerLock(cci);
            TuneOnSpeakersToBestState(cci);
            UpdateUIState();
        }
    }

    /**
     * Devices are compared by reference. Each change bumps audioRouteVersion so the next
     * InitAudioPlayer call applies it; that happens at once only while an outgoing call is
     * ringing, otherwise on the next received audio chunk or telecom audio-state callback.
     */
    public void ActionCallSetAudioRoute(final String callUUID, final int audioRoute, final BluetoothDevice device) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionCallSetAudioRoute callUUID = " + callUUID + " audioRoute = " + audioRoute);

        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci && (cci.audioRoute != audioRoute || cci.bluetoothDevice != device)) {
            cci.audioRoute = audioRoute;
            cci.bluetoothDevice = device;
            cci.audioRouteVersion ++;

            if (cci.state == CallState.kConnectingOutgoing)
                InitAudioPlayer(cci);

            UpdateUIState();
        }
    }

    /**
     * Rejects with a REJECTED cause and tells RtcLib to hang up, unlike the elsewhere handlers.
     */
    public void ActionDeclineIncomingCall(String callUUID) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionDeclineIncomingCall callUUID = " + callUUID);

        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            cci.state = CallState.kDisconnected;

            AVConnection conn = (AVConnection) cci.connectionRef.get();
            if (null != conn) {
                conn.setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
                conn.destroy();
            }

            cci.startDurationTimer();
            TrillianNotificationManager.updateCallNotification(cci);
            RtcLib.actionHangUp(cci.callUUID, cci.accountName, cci.username);
            RemoveCallByCallUUID(callUUID);
        }
        UpdateUIState();
    }

    /**
     * Same steps as ActionAnsweredElsewhereIncomingCall.
     */
    public void ActionDeclinedElsewhereIncomingCall(final String callUUID) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionDeclinedElsewhereIncomingCall callUUID = " + callUUID);

        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            cci.state = CallState.kDisconnected;
            cci.answeredElsewhere = true;
            StopOutgoingRinging(cci);

            AVConnection conn = (AVConnection) cci.connectionRef.get();
            if (null != conn) {
                conn.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                conn.destroy();
            }

            cci.startDurationTimer();

            TrillianNotificationManager.updateCallNotification(cci);

            RemoveCallByCallUUID(callUUID);
        }

        UpdateUIState();
    }

    /**
     * Same steps as ActionAnsweredElsewhereIncomingCall.
     */
    public void ActionDndElsewhereIncomingCall(String callUUID) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionDndElsewhereIncomingCall callUUID = " + callUUID);

        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            cci.state = CallState.kDisconnected;
            cci.answeredElsewhere = true;
            StopOutgoingRinging(cci);

            AVConnection conn = (AVConnection) cci.connectionRef.get();
            if (null != conn) {
                conn.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                conn.destroy();
            }

            cci.startDurationTimer();

            TrillianNotificationManager.updateCallNotification(cci);

            RemoveCallByCallUUID(callUUID);
        }

        UpdateUIState();
    }

    /**
     * Local hang-up with a LOCAL cause, RtcLib hang-up and removal; AVConnection.onDisconnect ends
     * up here too.
     */
    public void ActionHangUpCurrentCall(String callUUID) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionHangUpCurrentCall callUUID = " + callUUID);

        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            cci.state = CallState.kDisconnected;
            StopOutgoingRinging(cci);

            AVConnection conn = (AVConnection) cci.connectionRef.get();
            if (null != conn) {
                conn.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                conn.destroy();
            }

            cci.startDurationTimer();

            TrillianNotificationManager.updateCallNotification(cci);

            RtcLib.actionHangUp(cci.callUUID, cci.accountName, cci.username);

            RemoveCallByCallUUID(callUUID);
        }

        UpdateUIState();
    }

    /**
     * The remote side answered: the call waits in kWaitingForFirstByte, and ringback keeps playing
     * until ActionCallICECompleted stops it.
     */
    public void ActionOnContactAnsweredOutgoingCall(String callUUID) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionOnContactAnsweredOutgoingCall callUUID = " + callUUID);

        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            cci.state = CallState.kWaitingForFirstByte;

            AVConnection conn = (AVConnection) cci.connectionRef.get();
            if (null != conn)
                conn.setActive();

            cci.startDurationTimer();

            TrillianNotificationManager.updateCallNotification(cci);
        }

        UpdateUIState();
    }

    /**
     * Remote-ended outgoing calls map their states to telecom causes: busy and DND to BUSY,
     * declined to REJECTED, hang-up to REMOTE, timeout to MISSED; none of them notify RtcLib.
     */
    public void ActionOnContactBusyOutgoingCall(String callUUID) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionOnContactBusyOutgoingCall callUUID = " + callUUID);

        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            cci.state = CallState.kRemoteBusy;
            StopOutgoingRinging(cci);

            AVConnection conn = (AVConnection) cci.connectionRef.get();
            if (null != conn) {
                conn.setDisconnected(new DisconnectCause(DisconnectCause.BUSY));
                conn.destroy();
            }

            cci.startDurationTimer();

            TrillianNotificationManager.updateCallNotification(cci);

            RemoveCallByCallUUID(callUUID);
        }

        UpdateUIState();
    }

    /**
     * Same steps as ActionOnContactBusyOutgoingCall, with kRemoteDeclined and a REJECTED cause.
     */
    public void ActionOnContactDeclinedOutgoingCall(String callUUID) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionOnContactDeclinedOutgoingCall callUUID = " + callUUID);

        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            cci.state = CallState.kRemoteDeclined;
            StopOutgoingRinging(cci);

            AVConnection conn = (AVConnection) cci.connectionRef.get();
            if (null != conn) {
                conn.setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
                conn.destroy();
            }

            cci.startDurationTimer();

            TrillianNotificationManager.updateCallNotification(cci);

            RemoveCallByCallUUID(callUUID);
        }

        UpdateUIState();
    }

    /**
     * Same steps as ActionOnContactBusyOutgoingCall, with kRemoteDnd.
     */
    public void ActionOnContactDndOutgoingCall(String callUUID) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionOnContactDndOutgoingCall callUUID = " + callUUID);

        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            cci.state = CallState.kRemoteDnd;
            StopOutgoingRinging(cci);

            AVConnection conn = (AVConnection) cci.connectionRef.get();
            if (null != conn) {
                conn.setDisconnected(new DisconnectCause(DisconnectCause.BUSY));
                conn.destroy();
            }

            cci.startDurationTimer();

            TrillianNotificationManager.updateCallNotification(cci);

            RemoveCallByCallUUID(callUUID);
        }

        UpdateUIState();
    }

    /**
     * Same steps as ActionOnContactBusyOutgoingCall, with kRemoteHangup and a REMOTE cause.
     */
    public void ActionOnContactHangUpCurrentCall(String callUUID) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionOnContactHangUpCurrentCall callUUID = " + callUUID);

        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            cci.state = CallState.kRemoteHangup;
            StopOutgoingRinging(cci);

            AVConnection conn = (AVConnection) cci.connectionRef.get();
            if (null != conn) {
                conn.setDisconnected(new DisconnectCause(DisconnectCause.REMOTE));
                conn.destroy();
            }

            cci.startDurationTimer();

            TrillianNotificationManager.updateCallNotification(cci);

            RemoveCallByCallUUID(callUUID);
        }

        UpdateUIState();
    }

    /**
     * Same steps as ActionOnContactBusyOutgoingCall, with kRemoteTimedout and a MISSED cause.
     */
    public void ActionOnContactTimedoutOutgoingCall(String callUUID) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionOnContactTimedoutOutgoingCall callUUID = " + callUUID);

        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            cci.state = CallState.kRemoteTimedout;
            StopOutgoingRinging(cci);

            AVConnection conn = (AVConnection) cci.connectionRef.get();
            if (null != conn) {
                conn.setDisconnected(new DisconnectCause(DisconnectCause.MISSED));
                conn.destroy();
            }

            cci.startDurationTimer();

            TrillianNotificationManager.updateCallNotification(cci);

            RemoveCallByCallUUID(callUUID);
        }

        UpdateUIState();
    }

    /**
     * Plays one received PCM chunk. Outside the connected group the player is torn down; otherwise
     * the chunk is either cached while the track has run dry and under 5760 bytes would be queued,
     * or appended and the whole queue written without blocking.
     */
    public void ActionReceivedAudioFrame(String callUUID, final byte[] data) {
        if (LogFile.GetInstance().IsInLoggedMode())
            LogAvCallFile.GetInstance().Write("AVCallStuff.ActionReceivedAudioFrame " +
                "callUUID = " + callUUID +
                " data.length = " + (null != data ? data.length : 0));

        if (null == data)
            return;

        // The level is updated even when no call matches callUUID.
        lastAudioAmplitudeFromPlayer_ = GetAudioAmplitudeInPercentsFromSample(data, data.length);
        lastAudioAmplitudeTimestamp_ = System.currentTimeMillis();

        CallInfo callInfo = GetCallInfoByCallUUID(callUUID);
        if (null != callInfo) {
            if (callInfo.state == CallState.kConnected || callInfo.state == CallState.kConnectedHeldByLocal || callInfo.state == CallState.kConnectedHeldByRemote) {
                InitAudioPlayer(callInfo);

                long sourceSniffTimestamp = System.currentTimeMillis();
                long systemSniffTimestampNano = System.nanoTime();

                // When playback has run dry, a few frames are cached before playing again
                if (callInfo.nextPlaybackTime < sourceSniffTimestamp &&
                        callInfo.receivedAudioLength + data.length < BYTES_FOR_ONE_AUDIO_FRAME * FRAMES_COUNT_TO_CACHE_ON_EMPTY_BUFFER_ON_PLAYBACK) {
                    // E.g. after a dry spell two 1920-byte chunks are cached (1920, then 3840
                    // bytes); the third would make 5760, not below the limit, so it is appended
                    // and all 5760 bytes are written.
                    callInfo.playbackStartPending = true;

                    callInfo.playbackTimestamp.framePosition = callInfo.receivedTimestamp.framePosition;
                    callInfo.playbackTimestamp.nanoTime = callInfo.receivedTimestamp.nanoTime;

                    // The delay clock starts only with the first cached chunk.
                    if (callInfo.receivedAudioLength <= 0)
                        callInfo.playbackDelayStart = sourceSniffTimestamp;

                    System.arraycopy(data, 0, callInfo.receivedAudioBuffer, callInfo.receivedAudioLength, data.length);
                    callInfo.receivedAudioLength += data.length;

                    callInfo.lastAudioReceivedTime = 0;

                    return;
                }

                // Bytes beyond the 192000-byte queue are dropped.
                int copyLength = Math.min(data.length,
                        Math.max(0, callInfo.receivedAudioBuffer.length - callInfo.receivedAudioLength));
                System.arraycopy(data, 0, callInfo.receivedAudioBuffer, callInfo.receivedAudioLength, copyLength);
                callInfo.receivedAudioLength += copyLength;

                if (null != callInfo.audioTrack) {

                    // Time spent caching is reported to RtcLib once per refill, then the clock is
                    // reset to 0.
                    int playbackDelayMs = (int) (sourceSniffTimestamp - callInfo.playbackDelayStart);

                    if (playbackDelayMs > 0 && callInfo.playbackDelayStart > 0) {
                        callInfo.playbackDelayStart = 0;
                        RtcLib.rtcAddRemotePlaybackAudioDelay(callUUID, playbackDelayMs);
                    }

                    // After a dry spell the playback clock restarts from now instead of a stale
                    // past value.
                    if (callInfo.nextPlaybackTime < sourceSniffTimestamp) {
                        callInfo.nextPlaybackTime = sourceSniffTimestamp;
                        callInfo.playbackNanoTime = systemSniffTimestampNano;
                    }

                    // The non-blocking write returns the bytes accepted, or a negative error code.
                    int writeResult = callInfo.audioTrack.write(callInfo.receivedAudioBuffer, 0, callInfo.receivedAudioLength, AudioTrack.WRITE_NON_BLOCKING);

                    // E.g. 5760 accepted bytes push nextPlaybackTime 60 ms ahead.
                    callInfo.nextPlaybackTime += writeResult / (double) BYTES_FOR_1_MS;

                    long musicCurrentFrame = callInfo.playbackFramePosition;
                    long musicCurrentTimeStampInNanos = callInfo.playbackNanoTime;

                    if (callInfo.playbackStartPending && writeResult > 0) {
                        callInfo.playbackStartPending = false;
                        callInfo.playbackStarted = true;
                        callInfo.playbackStartFramePosition = musicCurrentFrame;
                        callInfo.playbackStartNanoTime = systemSniffTimestampNano;
                    }

                    // 2 bytes per mono frame: 1920 bytes add 960 frames and 1920 * 1000000 / 96 =
                    // 20000000 ns.
                    callInfo.playbackFramePosition = musicCurrentFrame + writeResult / 2;
                    callInfo.playbackNanoTime = musicCurrentTimeStampInNanos + writeResult * 1000000L / BYTES_FOR_1_MS;
                }

                // The queue is emptied even when the track accepted fewer bytes; the rest is not
                // kept.
                callInfo.receivedAudioLength = 0;
            } else {
                DeInitAudioPlayer(callInfo);
            }

        }
    }

    /**
     * Handles each remote frame on the named background thread: updates camera parameters when
     * asked, passes the frame to the call screen and decides whether the UI and power lock need a
     * refresh.
     */
    public void ActionReceivedVideoFrame(final String callUUID, final byte[] data, final int w, final int h, final boolean updateCameraParams, final boolean cameraIsFrontFacing, final boolean cameraIsVideoHorizontallyFlipped, final int cameraRotationFlag) {
        BackgroundExecutor.postToThread("CALL_VIDEO_FRAME_RECEIVED_THREAD_NAME", new Runnable() {
            @Override
            public void run() {
                CallInfo cci = GetCallInfoByCallUUID(callUUID);
                boolean updateUI = true;

                boolean updatePowerLock = false;

                if(LogFile.GetInstance().IsInLoggedMode() || cci != null && cci.receiveVideoLogCountdown >= 0) {
                    if(cci != null && cci.receiveVideoLogCountdown >= 0) {
                        --cci.receiveVideoLogCountdown;
                    }

                    LogAvCallFile.GetInstance().Write("AVCallStuff.ActionReceivedVideoFrame callUUID = " + callUUID + " data.length = " + (data != null?data.length:0) + " w = " + w + " h = " + h + " updateCameraParams = " + updateCameraParams + " cameraIsFrontFacing = " + cameraIsFrontFacing + " cameraIsVideoHorizontallyFlipped = " + cameraIsVideoHorizontallyFlipped + " cameraRotationFlag = " + cameraRotationFlag);
                }

                if(cci != null) {
                    if(updateCameraParams) {
                        cci.cameraIsFrontFacing = cameraIsFrontFacing;
                        cci.cameraIsVideoHorizontallyFlipped = cameraIsVideoHorizontallyFlipped;
                        cci.cameraRotationFlag = cameraRotationFlag;
                    }

                    // The UI is refreshed per frame until remoteVideoReceived and
                    // remoteVideoStalled are both true; the first frame also refreshes the power
                    // lock, since received remote video can keep the video lock.
                    if(!cci.remoteVideoReceived || !cci.remoteVideoStalled) {
                        if(!cci.remoteVideoReceived) {
                            cci.remoteVideoReceived = true;
                            updatePowerLock = true;
                        }

                        if(!cci.remoteVideoMuted) {
                            cci.remoteVideoStalled = true;
                        }
                    } else {
                        updateUI = false;
                    }

                    if(updatePowerLock) {
                        UpdatePowerLock(cci);
                    }

                    // Frames are displayed only while remote video is not muted.
                    if(!cci.remoteVideoMuted) {
                        AVCallScreenActivity.pushRemoteVideoFrame(callUUID, data, w, h, cameraIsFrontFacing, cameraIsVideoHorizontallyFlipped, cameraRotationFlag);
                    }

                    if(updateUI) {
                        UpdateUIState();
                    }
                }
            }
        });
    }

    /**
     * Sends a captured frame only in plain kConnected with local video neither muted nor paused;
     * data must not be null here, as its length is read for the send.
     */
    public void ActionSendVideoFrame(final CallInfo cci, final byte[] data, final int w, final int h, final long timestamp, final boolean cameraIsFrontFacing, final boolean cameraIsVideoHorizontallyFlipped, final int cameraRotationFlag) {
        if (null != cci && cci.state == CallState.kConnected && !cci.localVideoMuted && !cci.localVideoPaused) {
            if (LogFile.GetInstance().IsInLoggedMode() || cci.sendVideoLogCountdown >= 0) {
                if (cci.sendVideoLogCountdown >= 0)
                    --cci.sendVideoLogCountdown;

                LogAvCallFile.GetInstance().Write("AVCallStuff.ActionSendVideoFrame " +
                    "callUUID = " + cci.callUUID +
                    " data.length = " + (null != data ? data.length : 0) +
                    " w = " + w +
                    " h = " + h +
                    " timestamp = " + timestamp +
                    " cameraIsFrontFacing = " + cameraIsFrontFacing +
                    " cameraIsVideoHorizontallyFlipped = " + cameraIsVideoHorizontallyFlipped +
                    " cameraRotationFlag = " + cameraRotationFlag);
            }

            RtcLib.sendVideoFrame(cci.callUUID, data, data.length, w, h, timestamp, cameraIsFrontFacing, cameraIsVideoHorizontallyFlipped, cameraRotationFlag);
        }
    }

    /**
     * Records the capture size and rate for the call and refreshes the UI.
     */
    public void ActionSetLocalVideoParams(String callUUID, int w, int h, int fps) {
        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            cci.localVideoWidth = w;
            cci.localVideoHeight = h;
            cci.localVideoFps = fps;
            LogAvCallFile.GetInstance().Write("AVCallStuff.ActionSetLocalVideoParams callUUID = " + callUUID + " w = " + w + " h = " + h + " fps = " + fps);
            UpdateUIState();
        }
    }

    /**
     * Screens, registers and announces an incoming call: declines it when a phone call is active
     * (before O) or calls are disabled, then asks for permissions. The CallInfo is created only on
     * success; on failure the call is hung up and the permissions message shown.
     */
    public void ActionStartIncomingCall(final String username, final String callUUID, final boolean videoOffered) {
        LogAvCallFile.GetInstance().UseNextFile();

        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionStartIncomingCall username = " + username + " callUUID = " + callUUID + " video" + videoOffered);
        lastAudioAmplitudeFromRecorder_ = 0;
        lastAudioAmplitudeFromPlayer_ = 0;
        lastAudioAmplitudeTimestamp_ = 0;

        // The do/while(false) lets a failing telephony check break out and carry on.
        do {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    TelephonyManager t = (TelephonyManager)TrillianApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                    // A busy phone line rejects the call at once and posts a call notification for
                    // the caller instead.
                    if (null != t && t.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                        RtcLib.actionHangUp(callUUID, TrillianAPI.GetInstance().GetAstraAccountName(), username);
                        TrillianNotificationManager.postCallNotification(username, AVCallStuff.GetCLEntry(username));
                        return;
                    }
                }
            } catch (Throwable alE) {
                break;
            }
        } while (false);

        try {
            if (!IsAVCallSupported()) {
                RtcLib.actionHangUp(callUUID, TrillianAPI.GetInstance().GetAstraAccountName(), username);
                return;
            }
        } catch (Throwable alE) {
        }

        RequestPermissions(new Runnable() {
            @Override
            public void run() {
                CallInfo callInfo = new CallInfo();
                // Added to connections_ before addNewIncomingCall so AVCallIntegrationService can
                // find it by username.
                connections_.add(callInfo);
                callInfo.callUUID = callUUID;
                callInfo.username = username;
                callInfo.accountName = TrillianAPI.GetInstance().GetAstraAccountName();
                callInfo.isIncoming = true;
                callInfo.remoteVideoMuted = !videoOffered;
                callInfo.avCallSupported = IsAVCallSupportedFor(username, "ASTRA", false, true);
                callInfo.localVideoMuted = !videoOffered;
                // The CallInfo has no telecom connection yet, so only the headset profile can
                // report Bluetooth here.
                callInfo.audioRoute = GetBestInitialAudioRoute(callInfo.callUUID, videoOffered);
                callInfo.clEntry = GetCLEntry(username);
                callInfo.state = CallState.kConnectingIncoming;
                callInfo.localVideoMuteNotified = !videoOffered;
                UpdatePowerLock(callInfo);

                if (IsSelfManagedConnectionSupported()) {
                    TelecomManager manager = GetTelecomManager();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, GetPhoneAccountHandle());
                    Uri uri = Uri.parse(SCHEMA + "://" + username);
                    bundle.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, uri);
                    manager.addNewIncomingCall(GetPhoneAccountHandle(), bundle);
                } else {
                    TrillianNotificationManager.updateCallNotification(callInfo);
                }

                TrillianNotificationManager.updateCallNotification(callInfo);

                TrillianApplication.getInstance().updateActiveCallState(HasActiveCall());
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The caller is hung up even when permissions are refused.
                try {
                    RtcLib.actionHangUp(callUUID, TrillianAPI.GetInstance().GetAstraAccountName(), username);
                } catch (Throwable ignored) {
                }

                ShowNotEnoughOfPermissionsDialog();
            }
        });
    }

    /**
     * Does nothing when calls are disabled; otherwise StartOutgoingCallTask runs once permissions
     * are granted.
     */
    public void ActionStartOutgoingCall(final String username, final boolean videoWanted) {
        LogAvCallFile.GetInstance().UseNextFile();

        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionStartOutgoingCall username = " + username + " video = " + videoWanted);
        lastAudioAmplitudeFromRecorder_ = 0;
        lastAudioAmplitudeFromPlayer_ = 0;
        lastAudioAmplitudeTimestamp_ = 0;

        try {
            if (!IsAVCallSupported())
                return;
        } catch (Throwable alE) { }

        RequestPermissions(new StartOutgoingCallTask(this, username, videoWanted));
    }

    /**
     * Missed incoming call: MISSED cause, RtcLib hang-up and removal; also used when telecom fails
     * to create either kind of connection.
     */
    public void ActionTimedoutIncomingCall(String callUUID) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionTimedoutIncomingCall callUUID = " + callUUID);

        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            cci.state = CallState.kDisconnected;

            AVConnection conn = (AVConnection) cci.connectionRef.get();
            if (null != conn) {
                conn.setDisconnected(new DisconnectCause(DisconnectCause.MISSED));
                conn.destroy();
            }

            cci.startDurationTimer();

            TrillianNotificationManager.updateCallNotification(cci);

            RtcLib.actionHangUp(cci.callUUID, cci.accountName, cci.username);

            RemoveCallByCallUUID(callUUID);
        }

        UpdateUIState();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void AddListener(PictureInPictureListener listener) {
        // Adding the same listener twice has no effect.
        if (!listeners_.contains(listener))
            listeners_.addElement(listener);
    }

    /**
     * Launches the call screen for each call, newest first.
     */
    public void DisplayActiveCallScreen() {
        for (int i = connections_.size() - 1; i >= 0; --i) {
            CallInfo info = connections_.elementAt(i);
            AVCallScreenActivity.launch(info.callUUID);
        }
    }

    /**
     * Needs a telecom connection and Android P or later; returns null otherwise.
     */
    public BluetoothDevice GetActiveBluetoothDevice(final String callUUID) {
        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            AVConnection conn = (AVConnection) cci.connectionRef.get();
            if (null != conn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && null != conn.getCallAudioState())
                return conn.getCallAudioState().getActiveBluetoothDevice();
        }
        return null;
    }

    /**
     * The newest call in connections_, or null when there is none.
     */
    public CallInfo GetActiveCall() {
        final int lastCallIndex = connections_.size() - 1;
        CallInfo res = null;
        if (lastCallIndex >= 0)
            res = connections_.elementAt(lastCallIndex);
        return res;
    }

    /**
     * The louder of the last recorded and last received levels.
     */
    public int GetAudioAmplitudeVisualizationInPercents() {
        return Math.max(lastAudioAmplitudeFromPlayer_, lastAudioAmplitudeFromRecorder_);
    }

    /**
     * Returns the first match, scanned under the connections_ lock; null for a null UUID.
     */
    public CallInfo GetCallInfoByCallUUID(final String callUUID) {
        if (null == callUUID)
            return null;
        synchronized (connections_) {
            for (CallInfo ci : connections_)
                if (StringUtils.areEqual(ci.callUUID, callUUID))
                    return ci;
        }
        return null;
    }

    /**
     * First call whose username matches; AVCallIntegrationService uses it, so two calls with the
     * same username resolve to the earlier one.
     */
    public CallInfo GetCallInfoByUsername(final String username) {
        if (null == username)
            return null;
        for (CallInfo ci : connections_)
            if (StringUtils.areEqual(ci.username, username))
                return ci;
        return null;
    }

    /**
     * Unknown or removed calls read as kDisconnected.
     */
    public CallState GetCallState(String callUUID) {
        CallState state = CallState.kDisconnected;
        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci)
            state = cci.state;
        return state;
    }

    /**
     * Prefers the call screen on top, else the one registered for picture-in-picture, else null.
     */
    public AVCallScreenActivity GetCurrentAVCallScreenActivity() {
        AVCallScreenActivity activity = null;
        if (ActivityQueue.getInstance().getTopActivity() instanceof AVCallScreenActivity)
            activity = (AVCallScreenActivity)ActivityQueue.getInstance().getTopActivity();
        else
            activity = avCallScreenActivityForPictureInPicture_.get();
        return activity;
    }

    public AVCallScreenActivity GetCurrentAVCallScreenActivityForPictureInPicture() {
        return avCallScreenActivityForPictureInPicture_.get();
    }

    public long GetLastGetAudioAmplitudeVisualizationInPercentsTimestamp() {
        return lastAudioAmplitudeTimestamp_;
    }

    /**
     * Null without a telecom connection, before Android P or without an audio state.
     */
    public Collection<BluetoothDevice> GetSupportedBluetoothDevices(final String callUUID) {
        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci) {
            AVConnection conn = (AVConnection) cci.connectionRef.get();
            if (null != conn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && null != conn.getCallAudioState())
                return conn.getCallAudioState().getSupportedBluetoothDevices();
        }
        return null;
    }

    public boolean HasActiveCall() {
        return null != GetActiveCall();
    }

    /**
     * With a telecom connection on O or later, uses the connection's device list, so before P this
     * is false; otherwise any device connected on the headset profile counts, and the answer is
     * false while the proxy is not bound.
     */
    public boolean HasSupportedBluetoothDevices(String callUUID) {
        boolean res = false;
        final CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (IsSelfManagedConnectionSupported() && null != cci && null != cci.connectionRef.get()) {
            if (null != GetSupportedBluetoothDevices(callUUID) && !GetSupportedBluetoothDevices(callUUID).isEmpty())
                res = true;
        } else {
            if (null != bluetoothProfileHeadset_)
                if (null == bluetoothProfileHeadset_.getConnectedDevices() || bluetoothProfileHeadset_.getConnectedDevices().isEmpty())
                    res = false;
                else
                    res = true;
        }
        return res;
    }

    /**
     * Calls are off when the global option string is "0" or when the current account's
     * hasIntSetting check for trillian.voice with 0 holds.
     */
    public boolean IsAVCallSupported() {
        if (StringUtils.areEqual(
                GlobalPersistentStorage.getInstance().
                getString3("GLOBAL_OPTION_ENABLE_VOICE_AND_VIDEO_CALLS"), "0"))
            return false;
        if (AstraAccountsStorage.getInstance().getCurrentAccount().hasIntSetting("trillian.voice", 0))
            return false;
        return true;
    }

    /**
     * Checks run in order: calls disabled, alwaysSupported set or a non-ASTRA account give false,
     * and a username starting with + gives false when checkForCrack is set. Then a pro account
     * gives true, a business account follows the trillian.voice setting, and without checkForCrack
     * the answer is true; only otherwise is the own account name checked.
     */
    public boolean IsAVCallSupportedFor(final String username, final String accountName, final boolean alwaysSupported, final boolean checkForCrack) {
        if (!IsAVCallSupported())
            return false;
        if (alwaysSupported || !StringUtils.areEqual(accountName, "ASTRA"))
            return false;
        if (username.startsWith("+") && checkForCrack)
            return false;

        if (TrillianAPI.GetInstance().GetCurrentAstraAccount().isPro())
            return true;

        if (TrillianAPI.GetInstance().IsBusinessAccount())
            return !AstraAccountsStorage.getInstance().getCurrentAccount().hasIntSetting("trillian.voice", 0);

        if (!checkForCrack)
            return true;

        String selfName = TrillianAPI.GetInstance().GetAstraAccountName();
        // The first 20 hex characters of the hash of the UTF-8 account name are looked up in the
        // fixed list; no match gives false.
        String hashBucket = StringUtils.toHashHex(StringUtils.getBytes(selfName, "UTF-8")).substring(0, 20);

        if (StringUtils.indexOf(new String[] {
                "22a98ccf30fb40fad500",
                "76bbec60779f38a377fc",
                "95dcb7a6c14e4ad570f3",
                "336626359705884b18ef",
                "0f0be59c9662d1f178e0",
                "4b86bf51575f21f933bf",
                "1ab00b448657a5306c9a",
                "578762a9f2dc1cfad7f1",
                "47dfb8e1cb7e5f8b0aeb",
                "56906e5a4edf1363ab04",
                "a96508282cd1b49843b8",
                "353c5908d5d8f64508ee",
                "d9620a9e1f2022c28398",
                "e68493ee314b46eed175",
                "1f6e4f128b126dfb9d93",
                "f31a348414ada841cb7e",
                "78ad1b7203a991cf7efb",
                "6af073c880eaa881105e",
                "17884a73a316ecec9e59",
                "5b230880a6928d865464",
                "e2c213a6337938a01e88",
                "ed4ca2a9015fada39e28" }, hashBucket) < 0)
        {
            return false;
        }

        return true;
    }

    /**
     * Size is read once before the loop; each listener's exception is swallowed.
     */
    public void OnIsInPictureInPictureStateChange(final boolean pip) {
        final int size = listeners_.size();
        for (int i = 0; i < size; ++i)
            try {
                listeners_.elementAt(i).onPictureInPictureStateChanged(pip);
            } catch (Throwable ex) {
            }
    }

    /**
     * Refreshes the application's active-call state.
     */
    public void OnTurnTokenUpdate() {
        TrillianApplication.getInstance().updateActiveCallState(HasActiveCall());
    }

    public void RemoveListener(PictureInPictureListener listener) {
        listeners_.removeElement(listener);
    }

    /**
     * Uses the permissions message as the failure action.
     */
    public void RequestPermissions(final Runnable success) {
        RequestPermissions(success, new Runnable() {
            @Override
            public void run() {
                ShowNotEnoughOfPermissionsDialog();
            }
        });
    }

    /**
     * Clears only when the given activity is the registered one, so an older screen closing does
     * not unset a newer one.
     */
    public void ResetCurrentAVCallScreenActivityForPictureInPicture(final AVCallScreenActivity activity) {
        if (avCallScreenActivityForPictureInPicture_.get() == activity)
            avCallScreenActivityForPictureInPicture_ = new WeakReference<>(null);
    }

    public void SetCurrentAVCallScreenActivityForPictureInPicture(final AVCallScreenActivity activity) {
        avCallScreenActivityForPictureInPicture_ = new WeakReference<>(activity);
    }

    /**
     * Hides the bar without an active call; otherwise picks the incoming, outgoing or in-call
     * text, with kWaitingForFirstByte split by isIncoming, filled from key/value pairs for the
     * name and the bar's current duration text.
     */
    public <B extends View & CallBar> void SetUpTopActiveCallBarUI(final B callBar) {
        final CallInfo cci = GetActiveCall();
        final String du = callBar.getCallTitle();
        callBar.setVisibility(null != cci ? View.VISIBLE : View.GONE);
        if (null != cci) {
            TextView dn = ((TextView)callBar.findViewById(ResourceIds2.activeCallBarTitle));
            String[] args = new String[] {
                    "name",
                    cci.getDisplayName(),
                    "duration",
                    null != du ? du : ""
            };
            if (cci.state == CallState.kConnectingIncoming ||
                    (cci.state == CallState.kWaitingForFirstByte && cci.isIncoming))
                dn.setText(ThemeResources2.getInstance().getFormattedString(ResourceIds4.activeCallBarIncoming, args));
            else if (cci.state == CallState.kConnectingOutgoing ||
                    (cci.state == CallState.kWaitingForFirstByte && !cci.isIncoming))
                dn.setText(ThemeResources2.getInstance().getFormattedString(ResourceIds4.activeCallBarOutgoing, args));
            else
                dn.setText(ThemeResources2.getInstance().getFormattedString(ResourceIds4.activeCallBarInCall, args));
        }
    }

    /**
     * forceDisable releases the proximity lock even when the state would want it.
     */
    public void UpdateProximitySensorState(final CallInfo cci, final boolean forceDisable) {
        UpdatePowerLock(cci, forceDisable);
    }

    /**
     * Picks locks from the call state: while connecting only the full video lock; while connected
     * the audio lock plus either the video lock (local video on, or remote video unmuted and
     * received) or the proximity lock; in any other state the video lock for 15 s. A null call
     * releases every held lock.
     */
    private void UpdatePowerLock(final CallInfo cci, final boolean forceProximityLockDisable) {
        boolean needLockForVideo = false, needLockForAudio = false, needClassicWakelockForVideo = false, needLockForProximitySensor = false;

        if(cci != null) {
            if(cci.state == CallState.kConnectingIncoming || cci.state == CallState.kConnectingOutgoing || cci.state == CallState.kWaitingForFirstByte) {
                needLockForVideo = true;
                needLockForProximitySensor = false;
            } else if(cci.state == CallState.kConnected || cci.state == CallState.kConnectedHeldByLocal || cci.state == CallState.kConnectedHeldByRemote) {
                needLockForVideo = !cci.localVideoMuted || (!cci.remoteVideoMuted && cci.remoteVideoReceived);
                needLockForProximitySensor = !needLockForVideo;
                needLockForAudio = true;
            } else {
                needClassicWakelockForVideo = true;
            }
        }

        if(forceProximityLockDisable) {
            needLockForProximitySensor = false;
        }

        try {
            if(wakeLockForAudio_ == null) {
                PowerManager pm = (PowerManager)TrillianApplication.getInstance().getSystemService(Context.POWER_SERVICE);
                // A full or partial audio lock, chosen by useFullWakeLockForAudio.
                if (StringUtils.useFullWakeLockForAudio())
                    wakeLockForAudio_ = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, WAKELOCK_KEY_AUDIO);
                else
                    wakeLockForAudio_ = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY_AUDIO);
                wakeLockForAudio_.setReferenceCounted(false);
            }
        } catch (Throwable t) {
        }

        try {
            if(wakeLockForVideo_ == null) {
                PowerManager pm = (PowerManager)TrillianApplication.getInstance().getSystemService(Context.POWER_SERVICE);
                wakeLockForVideo_ = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, WAKELOCK_KEY_VIDEO);
                wakeLockForVideo_.setReferenceCounted(false);
            }
        } catch (Throwable t) {
        }

        try {
            if(wakeLockForProximitySensor_ == null) {
                PowerManager pm = (PowerManager)TrillianApplication.getInstance().getSystemService(Context.POWER_SERVICE);
                // The proximity lock exists only where the device supports that level, and stays
                // null otherwise.
                if(pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    wakeLockForProximitySensor_ = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, WAKELOCK_KEY_PROXIMITY_SENSOR);
                    wakeLockForProximitySensor_.setReferenceCounted(false);
                }
            }
        } catch (Throwable t) {
        }

        if(wakeLockForVideo_ != null) {
            if(needClassicWakelockForVideo) {
                // A timed acquire keeps the screen on for 15 s after the call leaves the
                // connecting and connected states.
                wakeLockForVideo_.acquire(15000L);
            } else if(needLockForVideo) {
                if(!wakeLockForVideo_.isHeld()) {
                    wakeLockForVideo_.acquire();
                }
            } else if(wakeLockForVideo_.isHeld()) {
                wakeLockForVideo_.release();
            }
        }

        if(wakeLockForAudio_ != null) {
            if(needLockForAudio) {
                if(!wakeLockForAudio_.isHeld()) {
                    wakeLockForAudio_.acquire();
                }
            } else if(wakeLockForAudio_.isHeld()) {
                wakeLockForAudio_.release();
            }
        }

        try {
            if(wakeLockForProximitySensor_ != null) {
                if(needLockForProximitySensor) {
                    if(!wakeLockForProximitySensor_.isHeld()) {
                        wakeLockForProximitySensor_.acquire();
                    }
                } else if(wakeLockForProximitySensor_.isHeld()) {
                    // Release waits until nothing is near the sensor before the screen turns back
                    // on.
                    wakeLockForProximitySensor_.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
                }
            }
        } catch (Throwable t) {
        }

    }

    private void TuneOnSpeakersToBestState(final CallInfo cci) {
    }

    /**
     * Sends the video mute signal like ActionCallLocalVideoMute when the paused flag changes or
     * forceSignalTuneOn is set, but only in a connected state.
     */
    public void ActionCallLocalVideoPaused(String callUUID, boolean videoPaused, boolean forceSignalTuneOn) {
        LogAvCallFile.GetInstance().Write("AVCallStuff.ActionCallLocalVideoPaused callUUID = " + callUUID + " paused = " + videoPaused);
        CallInfo cci = GetCallInfoByCallUUID(callUUID);
        if (null != cci && (cci.localVideoPaused != videoPaused || forceSignalTuneOn)) {
            cci.localVideoPaused = videoPaused;
            boolean videoMuteNeeded = (cci.localVideoMuted || cci.localVideoPaused);
            if (cci.state == CallState.kConnected || cci.state == CallState.kConnectedHeldByLocal || cci.state == CallState.kConnectedHeldByRemote)
                TrillianAPI.GetInstance().RtcSignalMessageSend(cci.callUUID,
                        cci.accountName,
                        cci.username,
                        videoMuteNeeded ? "VIDEO_MUTE" : "VIDEO_UNMUTE",
                        "", 0);
            UpdateUIState();
        }
    }

    /**
     * Builds the list by API level: MANAGE_OWN_CALLS from O, USE_FULL_SCREEN_INTENT from Q, media
     * read permissions from 33 or storage permissions before it, BLUETOOTH_CONNECT from 31. With
     * no top activity, success runs at once without any check.
     */
    public void RequestPermissions(final Runnable success, final Runnable fail) {
        String[] permissions = null;
        Vector<String> permissionsList = new Vector<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            permissionsList.add(Manifest.permission.MANAGE_OWN_CALLS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            permissionsList.add(Manifest.permission.USE_FULL_SCREEN_INTENT);

        permissionsList.add(Manifest.permission.RECORD_AUDIO);
        permissionsList.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= 33) {
            permissionsList.add(Manifest.permission.READ_MEDIA_AUDIO);
            permissionsList.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissionsList.add(Manifest.permission.READ_MEDIA_VIDEO);
        }
        else
        {
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        permissionsList.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        permissionsList.add(Manifest.permission.BLUETOOTH);
        if (Build.VERSION.SDK_INT >= 31) {
            permissionsList.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        permissionsList.add(Manifest.permission.READ_PHONE_STATE);
        if (null != ActivityQueue.getInstance().getTopActivity()) {
            permissions = new String[0];
            ActivityBaseStuff.checkOrRequestPermissions(ActivityQueue.getInstance().getTopActivity(), permissionsList.toArray(permissions), PERMISSIONS_REQUEST_MANAGE_OWN_CALLS, success, fail);
        }
        else
        {
            success.run();
        }
    }

    public static class AVCallIntegrationService extends ConnectionService {

        private String getCallUUID(final ConnectionRequest request) {
            String callUUID = null;
            String username = getUsername(request);
            CallInfo callInfo = AVCallStuff.GetInstance().GetCallInfoByUsername(username);
            if (null != callInfo)
                callUUID = callInfo.callUUID;
            return callUUID;
        }

        /**
         * Returns null when no call has that username. Otherwise links AVConnection and CallInfo
         * both ways (weakly from CallInfo), shows the contact's display text or the username, and
         * marks the connection ringing or dialing.
         */
        private Connection createConnection(final boolean isIncoming, final ConnectionRequest request) {
            String username = getUsername(request);
            CallInfo callInfo = AVCallStuff.GetInstance().GetCallInfoByUsername(username);
            if (null == callInfo)
                return null;

            AVConnection conn = new AVConnection();
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1)
                conn.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
            conn.setVideoState(request.getVideoState());
            conn.callInfo = callInfo;
            callInfo.connectionRef = new WeakReference<>(conn);

            ContactList.Contact contact = callInfo.clEntry;
            String dn = null != contact ? contact.getDisplayText() : username;

            conn.setAddress(getAddress(request), TelecomManager.PRESENTATION_ALLOWED);
            conn.setCallerDisplayName(dn, TelecomManager.PRESENTATION_ALLOWED);

            if (isIncoming)
                conn.setRinging();
            else
                conn.setDialing();

            return conn;
        }

        /**
         * Falls back to the address placed in the extras when the request carries none.
         */
        private Uri getAddress(final ConnectionRequest request) {
            Uri res = request.getAddress();
            if (null == res && request.getExtras().containsKey(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS))
                res = (Uri)request.getExtras().getParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS);
            return res;
        }

        private String getUsername(ConnectionRequest request) {
            String username = null;
            Uri uri = getAddress(request);
            if (null != uri)
                username = uri.getAuthority();
            return username;
        }

        @Override
        public Connection onCreateIncomingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
            return createConnection(true, request);
        }

        /**
         * Ends the call as missed and tells the user; with no matching call getCallUUID returns
         * null and the end handler finds nothing to end.
         */
        @Override
        public void onCreateIncomingConnectionFailed(PhoneAccountHandle handle, ConnectionRequest request) {
            super.onCreateIncomingConnectionFailed(handle, request);
            LogAvCallFile.GetInstance().Write("AVCallIntegrationService.onCreateIncomingConnectionFailed() request = " + request);
            AVCallStuff.GetInstance().ActionTimedoutIncomingCall(getCallUUID(request));
            Toast.makeText(TrillianApplication.getInstance(), ResourceIds4.incomingCallFailed, Toast.LENGTH_LONG).show();
        }

        @Override
        public Connection onCreateOutgoingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
            return createConnection(false, request);
        }

        /**
         * Failed outgoing calls are also ended through ActionTimedoutIncomingCall.
         */
        @Override
        public void onCreateOutgoingConnectionFailed(PhoneAccountHandle handle, ConnectionRequest request) {
            super.onCreateOutgoingConnectionFailed(handle, request);
            LogAvCallFile.GetInstance().Write("AVCallIntegrationService.onCreateOutgoingConnectionFailed() request = " + request);
            AVCallStuff.GetInstance().ActionTimedoutIncomingCall(getCallUUID(request));
            Toast.makeText(TrillianApplication.getInstance(), ResourceIds4.outgoingCallFailed, Toast.LENGTH_LONG).show();
        }
    }

    public interface PictureInPictureListener {
        void onPictureInPictureStateChanged(boolean isInPictureInPictureMode);
    }

    /**
     * Telecom connection for one call; forwards system call actions to the AVCallStuff singleton
     * by callInfo.callUUID.
     */
    public static class AVConnection extends Connection {

        /**
         * Set by createConnection before the connection is returned to telecom.
         */
        CallInfo callInfo;

        @Override
        public void onAnswer() {
            super.onAnswer();
            LogAvCallFile.GetInstance().Write("AVConnection.onAnswer()");
            AVCallStuff.GetInstance().ActionAcceptIncomingCall(callInfo.callUUID);
        }

        /**
         * The first callback picks the starting route itself and bumps audioRouteVersion so
         * InitAudioPlayer applies it; later ones copy telecom's route and, on P and later, the
         * active Bluetooth device, without bumping the version, so InitAudioPlayer applies them
         * only when its other triggers hold.
         */
        @Override
        public void onCallAudioStateChanged(CallAudioState state) {
            super.onCallAudioStateChanged(state);
            LogAvCallFile.GetInstance().Write("AVConnection.onCallAudioStateChanged() state = " + state);

            if (!callInfo.audioRouteInitialized) {
                callInfo.audioRoute = singelton_.GetBestInitialAudioRoute(callInfo.callUUID, !callInfo.localVideoMuted);
                callInfo.audioRouteVersion ++;
                GetInstance().InitAudioPlayer(callInfo);
                callInfo.audioRouteInitialized = true;
            } else {
                callInfo.audioRoute = state.getRoute();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    callInfo.bluetoothDevice = state.getActiveBluetoothDevice();
                GetInstance().InitAudioPlayer(callInfo);
            }

            GetInstance().UpdateUIState();
        }

        /**
         * A system disconnect is handled as a local hang-up.
         */
        @Override
        public void onDisconnect() {
            super.onDisconnect();
            LogAvCallFile.GetInstance().Write("AVConnection.onDisconnect()");
            AVCallStuff.GetInstance().ActionHangUpCurrentCall(callInfo.callUUID);
        }

        /**
         * Hold and unhold are only logged; the held states are not set here.
         */
        @Override
        public void onHold() {
            super.onHold();
            LogAvCallFile.GetInstance().Write("AVConnection.onHold()");
        }

        /**
         * A system reject is handled as a declined incoming call.
         */
        @Override
        public void onReject() {
            super.onReject();
            LogAvCallFile.GetInstance().Write("AVConnection.onReject()");
            AVCallStuff.GetInstance().ActionDeclineIncomingCall(callInfo.callUUID);
        }

        /**
         * The self-managed incoming call is shown through the call notification.
         */
        @Override
        public void onShowIncomingCallUi() {
            super.onShowIncomingCallUi();
            LogAvCallFile.GetInstance().Write("AVConnection.onShowIncomingCallUi()");

            TrillianNotificationManager.updateCallNotification(callInfo);
        }

        @Override
        public void onUnhold() {
            super.onUnhold();
            LogAvCallFile.GetInstance().Write("AVConnection.onUnhold()");
        }
    }

    /** A view that shows the active call (LaunchPadScreen's and HomeFragment's call bars). */
    public interface CallBar {
        String getCallTitle();
    }
}
