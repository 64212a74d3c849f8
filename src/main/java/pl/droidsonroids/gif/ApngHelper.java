/*
 * Declares one native call, whose library the static block loads during class initialization,
 * before any call can reach it.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

// JNI bridge for rendering APNG frames

public class ApngHelper {

    static {
        LibraryLoader.loadLibrary();
    }

    /**
     * Takes the previous frame's region and dispose method, then the new frame's pixels, offset
     * and blend method.
     */
    public static native long apngRenderFrame(
            Bitmap prevFrame,
            int [] prevData,
            int fcTL_prevX,
            int fcTL_prevY,
            int fcTL_prevWidth,
            int fcTL_prevHeight,
            int fcTL_prevDisposeMethod,
            int width,
            int height,

            int [] data,
            int dataLength,
            int x,
            int y,
            int fcTL_blendMethod
    );
}
