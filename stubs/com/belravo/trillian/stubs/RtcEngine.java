package com.belravo.trillian.stubs;

import com.belravo.trillian.android.AVCallStuff;
import com.belravo.trillian.android.TrillianAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the app's native call engine (libav_calls-lib.so, which RtcLib loads with
 * System.loadLibrary and calls through its native methods); that Android binary cannot load here.
 * Robolectric runs this class in place of RtcLib's methods: register it with
 * {@code @Config(shadows = RtcEngine.class, instrumentedPackages = "com.belravo.trillian.android")}.
 *
 * It does the engine's signalling between two signed-in users, through the session server's
 * rtcSignalMessageSend (TrillianAPI.RtcSignalMessageSend) and the messages handed back to
 * rtcSignalMessageReceive: a call sends CALL_AUDIO or CALL_VIDEO and the other side rings
 * (AVCallStuff.ActionStartIncomingCall); accepting sends ACCEPT, and both sides connect
 * (ActionOnContactAnsweredOutgoingCall, ActionCallICECompleted); hanging up sends HANGUP, which ends
 * the other side's call (ActionOnContactHangUpCurrentCall). VIDEO_MUTE and VIDEO_UNMUTE, which AVCallStuff sends itself, reach
 * ActionCallRemoteVideoMuted. Audio and video frames are not carried: media needs the real engine.
 */
@Implements(className = "com.belravo.trillian.android.RtcLib", isInAndroidSdk = false)
public class RtcEngine {
	/** Calls this engine knows, by call id: the account and the other user. */
	private static final Map<String, String[]> calls = new HashMap<>();

	@Implementation
	protected static void loadLibrary() {
		ReflectionHelpers.setStaticField(classOfRtcLib(), "loaded", true);
	}

	private static Class<?> classOfRtcLib() {
		try {
			return Class.forName("com.belravo.trillian.android.RtcLib");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected static void setLogLevel(int logLevel) {
	}

	@Implementation
	protected static void initialize(String from, String to, String sid, String iceServersJson) {
	}

	@Implementation
	protected static void updateTurnToken(String from, String to, String iceServersInfo) {
	}

	@Implementation
	protected static boolean hasIPAddressesSet() {
		return true;
	}

	@Implementation
	protected static void updateIPAddresses() {
	}

	// The app passes (call id, account, user name) to the three-string actions.

	@Implementation
	protected static void actionCallAudio(String callId, String account, String username) {
		startCall(callId, account, username, "CALL_AUDIO");
	}

	@Implementation
	protected static void actionCallVideo(String callId, String account, String username) {
		startCall(callId, account, username, "CALL_VIDEO");
	}

	private static synchronized void startCall(String callId, String account, String username, String type) {
		calls.put(callId, new String[] { account, username });
		TrillianAPI.GetInstance().RtcSignalMessageSend(callId, account, username, type, "", 0);
	}

	@Implementation
	protected static void actionAccept(String callId, String account, String username) {
		synchronized (RtcEngine.class) {
			calls.put(callId, new String[] { account, username });
		}
		TrillianAPI.GetInstance().RtcSignalMessageSend(callId, account, username, "ACCEPT", "", 0);
		AVCallStuff.GetInstance().ActionCallICECompleted(callId);
	}

	@Implementation
	protected static void actionHangUp(String callId, String account, String username) {
		synchronized (RtcEngine.class) {
			if (calls.remove(callId) == null)
				return;
		}
		TrillianAPI.GetInstance().RtcSignalMessageSend(callId, account, username, "HANGUP", "", 0);
	}

	/** A signal from the other side: sid is the call id, fromId the user who sent it. */
	@Implementation
	protected static void rtcSignalMessageReceive(String sid, String type, String fromId, String toId, String data, int timeReceived) {
		AVCallStuff calls = AVCallStuff.GetInstance();
		if ("CALL_AUDIO".equals(type) || "CALL_VIDEO".equals(type)) {
			synchronized (RtcEngine.class) {
				RtcEngine.calls.put(sid, new String[] { toId, fromId });
			}
			calls.ActionStartIncomingCall(fromId, sid, "CALL_VIDEO".equals(type));
		} else if ("ACCEPT".equals(type)) {
			calls.ActionOnContactAnsweredOutgoingCall(sid);
			calls.ActionCallICECompleted(sid);
		} else if ("HANGUP".equals(type)) {
			synchronized (RtcEngine.class) {
				RtcEngine.calls.remove(sid);
			}
			calls.ActionOnContactHangUpCurrentCall(sid);
		} else if ("VIDEO_MUTE".equals(type) || "VIDEO_UNMUTE".equals(type)) {
			calls.ActionCallRemoteVideoMuted(sid, "VIDEO_MUTE".equals(type));
		}
	}

	@Implementation
	protected static void rtcAddRemotePlaybackAudioDelay(String sid, int timeStamp) {
	}

	@Implementation
	protected static void rtcAudioFrameSkip(String sid, int numFramesSkipped) {
	}

	@Implementation
	protected static void sendAudioFrame(String sid, byte[] audioBytes, int audioLength, long audioPresentationTimeStamp) {
	}

	@Implementation
	protected static void sendVideoFrame(String sid, byte[] videoBytes, int width, int height, int rowStride, long videoPresentationTimeStamp,
			boolean isOrientationLandscape, boolean displayRotationSet, int displayRotationDegreesClockwise) {
	}
}
