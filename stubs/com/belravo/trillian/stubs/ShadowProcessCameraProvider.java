package com.belravo.trillian.stubs;

import android.util.Size;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the phone's camera under CameraX (androidx.camera.lifecycle.ProcessCameraProvider):
 * this JVM has no camera, and CameraX refuses to bind use cases without one. Here the call's preview
 * and frame analysis are bound to a 640x480 camera that delivers no frames (no camera object is handed
 * back; the app does not use it), and the preview keeps no surface. Registered, with its nested shadows,
 * in src/test/resources/robolectric.properties.
 */
@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider", isInAndroidSdk = false)
public class ShadowProcessCameraProvider {

    @Implementation
    protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        return null;
    }

    /** A use case bound to the stand-in camera streams in the camera's one size. */
    @Implements(className = "androidx.camera.core.UseCase", isInAndroidSdk = false)
    public static class UseCaseShadow {

        @Implementation
        protected Size getAttachedSurfaceResolution() {
            return new Size(640, 480);
        }
    }

    /** The preview has no frames to show: its surface is not asked for. */
    @Implements(className = "androidx.camera.core.Preview", isInAndroidSdk = false)
    public static class PreviewShadow extends UseCaseShadow {

        @Implementation
        protected void setSurfaceProvider(Executor executor, Preview.SurfaceProvider provider) {
        }
    }
}
