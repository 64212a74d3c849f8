package com.belravo.trillian.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.caverock.androidsvg.SVG;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the app's native thorvg-lib (com.belravo.trillian.android.ThorVgLib), an Android
 * binary that cannot load here. SVG rendering is done with AndroidSVG (already a dependency of the
 * app) into ARGB pixels of the asked size; animated images are not loaded (null, as the native
 * library answers for data it cannot read). Registered for every Robolectric run in
 * src/test/resources/robolectric.properties.
 */
@Implements(className = "com.belravo.trillian.android.ThorVgLib", isInAndroidSdk = false)
public class ShadowThorVgLib {

    @Implementation
    protected static void __staticInitializer__() {
        // no System.loadLibrary("thorvg-lib")
    }

    @Implementation
    public static int[] renderSvgToBitmap(String svgContent, int width, int height) {
        if (svgContent == null || width <= 0 || height <= 0) return null;
        try {
            SVG svg = SVG.getFromString(svgContent);
            svg.setDocumentWidth(width);
            svg.setDocumentHeight(height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            svg.renderToCanvas(new Canvas(bitmap));
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            bitmap.recycle();
            return pixels;
        } catch (Throwable t) {
            return null;
        }
    }

    @Implementation
    public static Object loadAnimatedImage(String filePath, byte[] data, Point bounds) {
        return null;
    }
}
