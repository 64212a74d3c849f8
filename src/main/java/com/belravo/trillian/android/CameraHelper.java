package com.belravo.trillian.android;

import android.hardware.Camera;

import java.util.List;

public class CameraHelper
{
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Always returns 0, whichever cameras the device has or whichever way they face.
     */
    public static int getDefaultCameraInstanceId()
    {
        int camId = 0;
        return camId;
    }

    /**
     * Picks the size whose height is closest to h, considering only sizes within 0.1 of the w/h
     * aspect ratio. If none qualifies, it takes the closest height regardless of ratio. Returns
     * null for a null or empty list. Example: w=640, h=480 gives a target of 1.333, so 1280x720
     * (1.778) is skipped, and 640x480 (height diff 0) beats 800x600 (diff 120).
     */
    public static Camera.Size getOptimalPreviewSize(List<android.hardware.Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        android.hardware.Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        for (android.hardware.Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            // A strict comparison keeps the earliest of several equally close sizes.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // Reset so the fallback pass is not limited by the first pass.
            minDiff = Double.MAX_VALUE;
            for (android.hardware.Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /** Opens the default camera. */
    public static Camera getDefaultCameraInstance()
    {
        return Camera.open();
    }

    /** Opens the first back-facing camera, or returns null if there is none. */
    public static Camera getDefaultBackFacingCameraInstance()
    {
        return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }
    public static int getDefaultBackFacingCameraInstanceId() {
        return getDefaultCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /** Opens the first front-facing camera, or returns null if there is none. */
    public static Camera getDefaultFrontFacingCameraInstance()
    {
        return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }
    public static int getDefaultFrontFacingCameraInstanceId() {
        return getDefaultCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /** Returns the info of the camera with the given id. */
    public static Camera.CameraInfo GetCameraInfo(int cameraID)
    {
        Camera.CameraInfo camInf = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraID, camInf);
        return camInf;
    }

    /** Opens the first camera facing the given direction, or returns null if there is none. */
    private static Camera getDefaultCamera(int facingDir)
    {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facingDir) {
                // The first match in id order wins. Camera.open throws if the camera cannot be
                // opened, for example when another client holds it.
                return Camera.open(i);
            }
        }
        return null;
    }

    /** Returns the id of the first camera facing the given direction, or -1 if there is none. */
    private static int getDefaultCameraId(int facingDir)
    {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facingDir) {
                return i;
            }
        }
        return -1;
    }
}
