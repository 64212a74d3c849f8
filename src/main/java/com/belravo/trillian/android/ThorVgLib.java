package com.belravo.trillian.android;

import android.graphics.Point;

class ThorVgLib {
    static {
        // The native library loads the first time this class is used. If it can't load, every call
        // here fails.
        System.loadLibrary("thorvg-lib");
    }

    /**
     * Renders SVG content into pixel data of the given size.
     */
    public static native int[] renderSvgToBitmap(String svgContent, int width, int height);

    /**
     * Loads an animated image from the given path and bytes.
     */
    public static native AnimatedImage loadAnimatedImage(String filePath, byte[] data, Point bounds);
}
