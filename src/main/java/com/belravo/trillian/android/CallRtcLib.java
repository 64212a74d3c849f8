/*
 * Declares static native methods, bound at run time through JNI to a native library, that Java
 * code calls to drive calls, pass audio and video frame bytes, relay signal messages and set the
 * log level; calling one before that library is loaded throws UnsatisfiedLinkError.
 */
package com.belravo.trillian.android;

class CallRtcLib {
    /**
     * Public and starts false; nothing in this class reads or changes it.
     */
    public static boolean libraryLoaded = false;

    public static native void actionAccept(String str, String str2, String str3);

    public static native void actionCallAudio(String str, String str2, String str3);

    public static native void actionCallVideo(String str, String str2, String str3);

    public static native void actionHangUp(String str, String str2, String str3);

    public static native boolean hasIPAddressesSet();

    public static native void initialize(String str, String str2, String str3, String str4);

    public static native void rtcAddRemotePlaybackAudioDelay(String str, int i);

    public static native void rtcAudioFrameSkip(String str, int i);

    public static native void rtcSignalMessageReceive(String str, String str2, String str3, String str4, String str5, int i);

    public static native void sendAudioFrame(String str, byte[] bArr, int i, long j);

    public static native void sendVideoFrame(String str, byte[] bArr, int i, int i2, int i3, long j, boolean z, boolean z2, int i4);

    public static native void setLogLevel(int i);

    public static native void updateIPAddresses();

    public static native void updateTurnToken(String str, String str2, String str3);
}
