/*
 * Wraps the native "av_calls-lib" audio/video call library as static native methods. loadLibrary
 * must run before any native method is used; it loads the library once and sets its log level. The
 * remaining methods carry call actions, ICE/TURN setup, signalling messages and raw audio and
 * video frames, all keyed by session id.
 */
package com.belravo.trillian.android;

abstract class RtcLib
{
    /**
     * Plain static flag, shared process-wide.
     */
    private static boolean loaded = false;

    public static boolean isLoaded() {
        return loaded;
    }

    public static void loadLibrary() {
        if (loaded) return;

        // The flag is set before System.loadLibrary runs, and every later call returns at once at
        // the check above.
        loaded = true;
        System.loadLibrary("av_calls-lib");
        // Verbose level 0 when the app log is in logged mode, otherwise level 1.
        setLogLevel(LogFile.GetInstance().IsInLoggedMode() ? 0 : 1);
    }
 
    public native static void actionAccept(String from, String to, String sid);
    public native static void actionCallAudio(String from, String to, String sid);
    public native static void actionCallVideo(String from, String to, String sid);
    public native static void actionHangUp(String from, String to, String sid);

    public native static boolean hasIPAddressesSet();
    public native static void updateIPAddresses();
    public native static void initialize(String from, String to, String sid, String iceServersJson);
    public native static void updateTurnToken(String from, String to, String iceServersInfo);
    public native static void setLogLevel(int logLevel);
	public native static void rtcAddRemotePlaybackAudioDelay(String sid, int timeStamp);
	public native static void rtcAudioFrameSkip(String sid, int numFramesSkipped);
	public native static void rtcSignalMessageReceive(String sid, String type, String fromId, String toId, String data, int timeReceived);
	public native static void sendAudioFrame(String sid, byte[] audioBytes, int audioLength, long audioPresentationTimeStamp);
	public native static void sendVideoFrame(String sid, byte[] videoBytes, int width, int height, int rowStride, long videoPresentationTimeStamp, boolean isOrientationLandscape, boolean displayRotationSet, int displayRotationDegreesClockwise);
}
