/*
 * Decides for each camera frame whether to forward it, then sends it into the call or hands it to
 * the local preview. All state lives in VideoCaptureController: the bound flag, the session, the
 * snapshot view and the rate counters, which are updated here per frame to thin the camera rate to
 * the session's rate. Frames from an analyzer whose use case has been replaced are discarded, and
 * each return path closes the image.
 */
package com.belravo.trillian.android;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

class FrameAnalyzer implements ImageAnalysis.Analyzer {
    /**
     * The use case this analyzer was registered on, compared with the singleton's current one
     * after a rebind.
     */
    final ImageAnalysis imageAnalysis;
    final VideoCaptureController controller;
    final boolean clearSnapshot;

    FrameAnalyzer(VideoCaptureController _controller, ImageAnalysis _imageAnalysis, boolean _clearSnapshot) {
        controller = _controller;
        imageAnalysis = _imageAnalysis;
        clearSnapshot = _clearSnapshot;
    }

    @Override
    public void analyze(ImageProxy image) {
        // A mismatch means bindCameraUseCases has built a newer use case, so this analyzer is
        // stale.
        if (!controller.useCasesBound || (imageAnalysis != VideoCaptureController.instance.analysisUseCase)) {
            image.close();
            return;
        }

        // Only the first frame after a bind consumes the flag; the view is cleared on the UI
        // thread because this runs on the analysis executor.
        if (controller.imageViewPending) {
            controller.imageViewPending = false;
            if (clearSnapshot)
                DialogManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        controller.snapshotImage.setImageBitmap(null);
                    }
                });
        }

        int rotationDegrees = image.getImageInfo().getRotationDegrees();
        // The session is read once per frame, so an unbind on the UI thread cannot null it mid-frame.
        final AVCallStuff.CallInfo callSession = controller.callSession;
        // Sending needs a connected call with local video neither muted nor paused; preview needs
        // the call screen to show video.
        boolean bIsVideoStartedSend = ((callSession != null) && (callSession.state == AVCallStuff.CallState.kConnected) && !callSession.localVideoMuted && !callSession.localVideoPaused);
        boolean bIsPreviewVisible = ((callSession != null) && AVCallScreenActivity.isVideoCallActive(callSession));

        if (callSession == null || (!bIsVideoStartedSend && !bIsPreviewVisible)) {
            image.close();
            return;
        }

        final long frameTimeMillis = System.currentTimeMillis();
        int requestedFps = Math.min(15, callSession.localVideoFps);

        boolean bFpsFlag;
        {
            //FPS statistics
            if (controller.fpsWindowStartMillis <= 0) {
                // A start of zero marks no open window, as after a bind; this frame becomes index
                // 0 of a new one.
                controller.cameraFps = 0;
                controller.droppedFrames = 0;
                controller.fpsWindowStartMillis = frameTimeMillis;
                controller.fpsWindowFrames = 1;
            }
            else if (frameTimeMillis - controller.fpsWindowStartMillis >= 1000) {
                // The rate is frames over elapsed milliseconds with integer division: 31 frames
                // over 1020 ms gives 30.
                controller.fpsWindowFrames++;
                controller.cameraFps = (controller.fpsWindowFrames * 1000) / (frameTimeMillis - controller.fpsWindowStartMillis);
                controller.droppedFrames = 0;
                controller.fpsWindowStartMillis = frameTimeMillis;
                controller.fpsWindowFrames = 1;
            }
            else {
                controller.fpsWindowFrames++;
                // droppedFrames counts frames since the window opened, so it is this frame's index
                // within it.
                controller.droppedFrames++;
            }

            //Dropping frames
            bFpsFlag = true;
            // Up to double the target, every droppingStep-th frame is dropped; above double, every
            // droppingStep-th frame is kept. Camera 20, target 15: diff 5, step 4, frames 0, 4, 8
            // are dropped and about 15 kept. Camera 30, target 10: diff 20 exceeds 10 and becomes
            // 10, step 3, frames 0, 3, 6 are kept.
            if ((controller.cameraFps > 0) && (controller.cameraFps > requestedFps)) {
                int fpsDiff = (int)(controller.cameraFps - requestedFps);
                boolean bNeedToDrop = true;
                if (requestedFps < fpsDiff) {
                    fpsDiff = requestedFps;
                    bNeedToDrop = false;
                }
                int droppingStep = (int)controller.cameraFps / fpsDiff;
                bFpsFlag = ((controller.droppedFrames % droppingStep) != 0);

                if (!bNeedToDrop)
                    bFpsFlag = !bFpsFlag;

                if (controller.droppedFrames == 0)
                    bFpsFlag = !bNeedToDrop;
            }

            if (bFpsFlag) {
                //FPS statistics
                if (controller.statWindowStartMillis <= 0) {controller.statWindowStartMillis = frameTimeMillis; controller.statWindowFrames = 1;}
                else if (frameTimeMillis - controller.statWindowStartMillis >= 10000) {
                    // Every ten seconds the forwarded rate is logged: 151 frames over 10050 ms
                    // gives 15.
                    controller.statWindowFrames++;
                    long stat_fps = (controller.statWindowFrames * 1000) / (frameTimeMillis - controller.statWindowStartMillis);
                    LogAvCallFile.GetInstance().Write("CaptureVideoStuff.ImageAnalysis.analyze FPS statistic for last 10 sec (target_fps = " + requestedFps + " camera_fps = " + controller.cameraFps + " stat_fps = " + stat_fps + ")");

                    controller.statWindowStartMillis = frameTimeMillis;
                    controller.statWindowFrames = 1;
                }
                else controller.statWindowFrames++;

                controller.lastFrameMillis = frameTimeMillis;

                // pack the YUV planes into one buffer
                byte[] frame = controller.packYuv420(image);
                // packYuv420 returns the controller's shared buffer, which the next frame
                // overwrites.
                int width = image.getWidth(); int height = image.getHeight(); int rotationdegrees = 0;
                // Degrees become quarter turns 0 to 3; any other value leaves 0.
                switch (rotationDegrees) {
                    case 0:
                        rotationdegrees = 0;
                        break;
                    case 90:
                        rotationdegrees = 1;
                        break;
                    case 180:
                        rotationdegrees = 2;
                        break;
                    case 270:
                        rotationdegrees = 3;
                        break;
                }

                long timestampus = frameTimeMillis;

                // send the image out to the network for other parties
                if (bIsVideoStartedSend)
                    AVCallStuff.GetInstance().ActionSendVideoFrame(controller.callSession, frame, width, height, timestampus, controller.isLandscapeTarget(), controller.isLandscapeTargetNow(), rotationdegrees);
                // or show it in the local preview
                else if (bIsPreviewVisible) {
                    // The preview is fed only when not sending; callId stays null if reading it
                    // throws.
                    String callId = null;
                    try {callId = controller.callSession.callUUID;} catch (Throwable ignored) {}
                    AVCallScreenActivity.pushLocalVideoFrame(callId, frame, width, height, controller.isLandscapeTarget(), controller.isLandscapeTargetNow(), rotationdegrees);
                }
            }
        }

        // Closing releases the image so CameraX can deliver the next one.
        image.close();
    }
}
