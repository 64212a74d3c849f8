package com.belravo.trillian.stubs;

import android.graphics.Point;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the app's native rlottie-lib (com.belravo.trillian.android.RlottieLib), an Android
 * binary that cannot load here. No Lottie player is available, so no animation is loaded (null,
 * as the native library answers for data it cannot read) and the emoji stores fall back to their
 * static images. Registered in src/test/resources/robolectric.properties.
 */
@Implements(className = "com.belravo.trillian.android.RlottieLib", isInAndroidSdk = false)
public class ShadowRlottieLib {

    @Implementation
    protected static void __staticInitializer__() {
        // no System.loadLibrary("rlottie-lib")
    }

    @Implementation
    public static Object loadAnimatedImage(String filename, byte[] data, Point size) {
        return null;
    }
}
