/*
 * Loads the native "rlottie-lib" library when the class is initialised and exposes its
 * animated-image loader.
 */
package com.belravo.trillian.android;

import android.graphics.Point;

abstract class RlottieLib
{
    static
    {
        System.loadLibrary("rlottie-lib");
    }
 
    public native  static AnimatedImage loadAnimatedImage(String filename, byte[] data, Point size);
}
