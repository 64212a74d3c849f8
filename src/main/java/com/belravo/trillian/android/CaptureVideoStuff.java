/*
 * Runs the camera side of a video call with CameraX and turns YUV frames into bitmaps for display.
 * StartRawVideoCapture first asks for camera permission, then moves to the UI thread, obtains the
 * camera provider once and calls BindCameraUseCases, which binds a Preview and an ImageAnalysis
 * use case to the preview view's owner. The analyzer runs on one shared executor thread, thins
 * frames to a target rate of at most 15 per second, packs each frame into an I420 byte array and
 * hands it either to the call for sending or to the call screen for local display. The boundWith_
 * fields record what was last bound so a repeat bind with the same settings returns early, and
 * StopVideoCapture clears that state on the UI thread. SetUpWithConvertedYuvByteArrayToBitmap
 * converts YUV byte arrays to RGBA bitmaps with RenderScript, keeping separate allocations and a
 * rotating set of three bitmaps for each video slot.
 */
package com.belravo.trillian.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Used as a process-wide singleton through GetInstance; the analyzer reads the current use case
 * back through that singleton to tell a live analyzer from one that has been replaced.
 */
public class CaptureVideoStuff {

    /**
     * Set to null when a use case is unbound, which tells BindCameraUseCases to build a new one.
     */
    private Preview useCasePreview_;
    private ImageAnalysis useCaseImageAnalysis_;
    private ProcessCameraProvider cameraProvider_;

    /**
     * The view references are stored by StartRawVideoCaptureHelper and cleared by
     * StopVideoCapture; GetContext and GetLifecycleOwner are derived from previewView_.
     */
    private PreviewView previewView_;
    private ViewGroup previewViewFrame_;
    private ViewGroup previewViewShadowFrame_;
    private ImageView previewViewShotImage_;
    /**
     * Set when BindCameraUseCases puts a snapshot of the old preview into the shot image. The
     * first analyzed frame after the rebind clears it, so the snapshot is removed at most once per
     * bind.
     */
    private boolean isPreviewViewShotImageSet_ = false;

    private AVCallStuff.CallInfo callInfo_;

    /**
     * The preview box's long edge in pixels, taken from 200 dip; at a density of 2 it is 400 px.
     */
    private int maxPreviewSize_ = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(200.0f);

    /**
     * A request code drawn once per process, so permission results for this class can be told
     * apart from other requests.
     */
    private static final int PERMISSIONS_REQUEST_ID = ActivityBaseStuff.GenerateNextRequestPermissionCodeID();
    
    /**
     * Becomes true only at the very end of a successful BindCameraUseCases and false at the start
     * of a rebind or a stop; the analyzer drops every frame while it is false.
     */
    private boolean bound = false;
    /**
     * The values in effect at the last bind. BindCameraUseCases compares them with the current
     * values and skips the whole rebind when they match.
     */
    private int boundWith_usingCameraSelectorLensFacing_ = -1;
    private int boundWith_localVideoWidth = -1;
    private int boundWith_localVideoHeight = -1;
    private int boundWith_localVideoFPS = -1;
    private boolean boundWith_cameraIsFrontFacing;
    private boolean boundWith_cameraIsVideoHorizontallyFlipped;
    private int boundWith_targetRotation;
    private PreviewView boundWith_previewView;
    /**
     * Static and single-threaded, so every analyze call runs one after another on this thread, and
     * the fps counters below are only advanced there.
     */
    private static ExecutorService cameraExecutor_ = Executors.newSingleThreadExecutor();

    /**
     * The calcFps counters measure the rate at which the camera delivers frames over windows of at
     * least one second, and the statFps counters measure kept frames over ten-second windows for
     * the log; BindCameraUseCases zeroes them all.
     */
    private long timestampBaseUnix_;
    private long timestampBaseRelativeTime_;
    private long lastSentVideoFrameTimestamp_;
    private long task_calcFps_startTimestamp_;
    private long task_calcFps_frames_;
    private long task_calcFps_lastFps_;
    private long task_calcFps_frameIndex_;
    private long task_statFps_startTimestamp_;
    private long task_statFps_frames_;
    /**
     * ImageToI420_Ver1 returns this same array for every frame of the same size, so its contents
     * are overwritten by the next analyzed frame.
     */
    static byte[] s_frame_i420_YUV; //resue buffer for better performance
    static byte[] s_buf_yPlane; //resue buffer for better performance
    static byte[] s_buf_uPlane; //resue buffer for better performance
    static byte[] s_buf_vPlane; //resue buffer for better performance
    /**
     * Created on the first conversion and shared by the three rendering states.
     */
    private RenderScript rs_;

    /**
     * One independent rendering state for each VideoSlot, so sizes and bitmaps for remote video,
     * the big local preview and the avatar never interfere.
     */
    VideoFrameRenderingState videoFrameRenderingState_for_RemoteVideo_ = new VideoFrameRenderingState();
    VideoFrameRenderingState videoFrameRenderingState_for_BigLocalVideoPreview_ = new VideoFrameRenderingState();
    VideoFrameRenderingState videoFrameRenderingState_for_Avatar_ = new VideoFrameRenderingState();

    /**
     * Three bitmaps of equal size used in rotation. remoteVideoFrameIndex modulo 3 picks which one
     * receives the next frame and which one is shown.
     */
    private class BitmapObjects {
        private Bitmap remoteVideoFrame1;
        private Bitmap remoteVideoFrame2;
        private Bitmap remoteVideoFrame3;
        private int remoteVideoFrameIndex = 0;
    }

    /**
     * Per-slot conversion state. The RenderScript allocations are sized by calls made without an
     * ImageView, and the bitmaps are sized by calls made with one.
     */
    private class VideoFrameRenderingState {
        private Allocation input_;
        private Allocation output_;
        private Type rgbaType_;
        private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic_;
        private Type yuvType_;
        private int rsLastUsedWidth_ = -1;
        private int rsLastUsedHeight_ = -1;
        private BitmapObjects previousBitmapObjects_ = new BitmapObjects();
        private BitmapObjects currentBitmapObjects_ = new BitmapObjects();
        /**
         * True when a bitmap is waiting to be shown. A call with an ImageView clears it after
         * showing that bitmap, and no new frame is converted until then.
         */
        private boolean remoteVideoFrameUIWaitingForUpdate_ = false;
        /**
         * Set when the incoming width or height differs from the size the bitmaps were last built
         * for, and cleared when they are rebuilt.
         */
        private boolean requiresBitmapReCreation_ = true;
    }

    private static CaptureVideoStuff singelton_;

    /**
     * Creates the instance on the first call; every later call returns that same instance.
     */
    public static final CaptureVideoStuff GetInstance() {
        if (singelton_ == null) {
            singelton_ = new CaptureVideoStuff();
        }
        return singelton_;
    }

    /**
     * Null before the first start and after StopVideoCapture has run.
     */
    public Context GetContext() {
        if (previewView_ != null) {
            return previewView_.getContext();
        }
        return null;
    }

    /**
     * The preview view's context has to be a LifecycleOwner, such as the hosting activity, or the
     * cast throws; a null context gives null.
     */
    private LifecycleOwner GetLifecycleOwner() {
        return (LifecycleOwner)GetContext();
    }

    /**
     * Uses the permission-denied message as the failure path.
     */
    public void RequestPermissions(Runnable okPermissionsCallback) {
        RequestPermissions(okPermissionsCallback, new Runnable() {
            @Override
            public void run() {
                ShowNotEnoughOfPermissionsDialog();
            }
        });
    }

    /**
     * Shows a long Snackbar on the foreground activity's root layout, or on its decor view if
     * there is no root layout, with a Settings action that opens the app's details screen. Any
     * error from that action is ignored. With no foreground activity, a Toast shows the same text
     * instead.
     */
    private void ShowNotEnoughOfPermissionsDialog() {
      ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
          @SuppressLint("StringFormatInvalid")
          @Override
          public void run() {
              Activity activity = ActivityQueue.GetInstance().GetForegroundActivity();
              if (activity != null) {
                  View activityRootView = (View)activity.findViewById(R.id.root_layout);
                  if (activityRootView == null) {
                      activityRootView = (View)activity.getWindow().getDecorView();
                  }
                  Snackbar snackbar = Snackbar
                     .make(
                         /*view*/activityRootView,
                         /*text*/
                         R.string.TEXT__MessageWindowScreen__Permission__Denied__VideoCall, /*duration*/
                         Snackbar.LENGTH_LONG)
                     .setAction(
                         /*text*/
                         ResourcesStuff.GetInstance()
                                 .GetString(R.string.TEXT__Button__Settings),
                         /*click handler*/
                         new View.OnClickListener() {
                             @Override
                             public void onClick(View view) {
                                 try {
                                     Utils.StartInstalledAppDetailsActivity(TrillianApplication.GetTrillianAppInstance());
                                 } catch (Throwable err) {
                                 }
                             }
                         });
                  // Lets a long denial message wrap across up to ten lines instead of being cut
                  // short.
                  TextView tv = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                  tv.setMaxLines(10);
                  snackbar.show();
              } else {
                  Toast.makeText(
                      TrillianApplication.GetTrillianAppInstance(),
                      R.string.TEXT__MessageWindowScreen__Permission__Denied__VideoCall, Toast.LENGTH_LONG).show();
              }

          }
      });
    }

    /**
     * Asks only for the camera permission. With no foreground activity nothing is requested and
     * neither callback runs, so capture does not start.
     */
    private void RequestPermissions(Runnable okPermissionsCallback, Runnable failedPermissionsCallback) {
        Vector<String> permissions = new Vector<String>();
        permissions.add(Manifest.permission.CAMERA);
        if (ActivityQueue.GetInstance().GetForegroundActivity() != null) {
            ActivityBaseStuff.RequestAppPermissions(ActivityQueue.GetInstance().GetForegroundActivity(),
                permissions.toArray(new String[0]), PERMISSIONS_REQUEST_ID, okPermissionsCallback, failedPermissionsCallback);
        }
    }

    /**
     * The capture is set up only after the permission callback reports success, and then always on
     * the UI thread, because the helper touches views and binds CameraX.
     */
    public void StartRawVideoCapture(boolean resetPreviousCameraSnapshotAfterCameraReInited, final PreviewView previewView, final ViewGroup previewViewShadowFrame, final ImageView previewViewShotImage, final ViewGroup previewViewFrame, final AVCallStuff.CallInfo callInfo, final Runnable cb) {
        RequestPermissions(new Runnable() {
            @Override
            public void run() {
                ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                    @Override
                    public void run() {
                        StartRawVideoCaptureHelper(resetPreviousCameraSnapshotAfterCameraReInited, previewView, previewViewShadowFrame, previewViewShotImage, previewViewFrame, callInfo, cb);
                    }
                });
            }
        });
    }

    /**
     * The views are stored before the call info is checked, so a StopVideoCapture triggered by
     * invalid call info still finds and hides them. On the first start the camera provider is
     * fetched asynchronously and cb runs on the main executor just before the bind. Once a
     * provider exists, the bind happens straight away and cb is never run.
     */
    private void StartRawVideoCaptureHelper(boolean resetPreviousCameraSnapshotAfterCameraReInited, PreviewView previewView, ViewGroup previewViewShadowFrame, ImageView previewViewShotImage, ViewGroup previewViewFrame, AVCallStuff.CallInfo callInfo, Runnable cb) {

        previewView_ = previewView;
        previewViewFrame_ = previewViewFrame;
        previewViewShadowFrame_ = previewViewShadowFrame;
        previewViewShotImage_ = previewViewShotImage;

        // Any missing or non-positive width, height or fps counts as "no local video" and hides
        // the preview.
        if (callInfo == null || callInfo.localVideoWidth <= 0 || callInfo.localVideoHeight <= 0 || callInfo.localVideoFps <= 0) {
            // hide preview
            StopVideoCapture();
            return;
        }

        callInfo_ = callInfo;

        if (cameraProvider_ == null) {
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(GetContext());
            cameraProviderFuture.addListener(() -> {
                try {
                    cameraProvider_ = cameraProviderFuture.get();
                    if (cb != null) {
                        cb.run();
                    }
                    BindCameraUseCases(resetPreviousCameraSnapshotAfterCameraReInited);
                } catch (InterruptedException | ExecutionException e) {
                    LogAvCallFile.GetInstance().Write("CaptureVideoStuff.StartRawVideoCaptureHelper failed to obtain camera provider: " + e);
                }
            }, ContextCompat.getMainExecutor(GetContext()));

        } else {
            BindCameraUseCases(resetPreviousCameraSnapshotAfterCameraReInited);
        }
    }

    /**
     * Runs on the UI thread. bound is cleared first so frames still arriving on the camera thread
     * are dropped. The camera provider itself is kept, so a later start binds directly without
     * fetching it again.
     */
    public void StopVideoCapture() {
        ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
            @Override
            public void run() {
                bound = false;
                if (cameraProvider_ != null) {
                    cameraProvider_.unbindAll();

                    useCasePreview_ = null;
                    useCaseImageAnalysis_ = null;
                }
                if (previewView_ != null) {
                    previewView_.setVisibility(View.GONE);
                    previewViewShadowFrame_.setVisibility(View.GONE);
                    previewViewFrame_.setVisibility(View.GONE);
                    previewView_ = null;
                    previewViewFrame_ = null;
                    previewViewShadowFrame_ = null;
                    previewViewShotImage_ = null;
                }
                callInfo_ = null;
            }
        });
    }
    
    /**
     * True as soon as the provider has been obtained. It stays true after StopVideoCapture, so it
     * does not tell whether any use case is bound.
     */
    public boolean IsCameraProviderBound() {
        return cameraProvider_ != null;
    }

    /**
     * Restarts with the current views and call info. The lens comes from
     * callInfo_.cameraIsFrontFacing, so if that value has changed, BindCameraUseCases sees a
     * different lens and rebinds; otherwise it returns early.
     */
    public void FlipCamera(boolean resetPreviousCameraSnapshotAfterCameraReInited) {
        StartRawVideoCapture(resetPreviousCameraSnapshotAfterCameraReInited, previewView_, previewViewShadowFrame_, previewViewShotImage_, previewViewFrame_, callInfo_, null);
    }

    /**
     * getAttachedSurfaceResolution below is a restricted API, which is why the lint check is
     * suppressed. This must run on the UI thread with a provider available.
     */
    @SuppressLint("RestrictedApi")
    private void BindCameraUseCases(boolean resetPreviousCameraSnapshotAfterCameraReInited) {

        Context context = TrillianApplication.GetTrillianAppInstance();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Stays null when there is no preview view or no default display; the line below then
        // falls back to rotation 0.
        Integer targetRotation_ = null;

        if (previewView_ != null && display != null) {
            targetRotation_ = (int) display.getRotation();
        }
        int targetRotation = targetRotation_ == null ? 0 : targetRotation_;

        // Returns early when the provider is bound for the same preview view, size, lens,
        // mirroring and rotation. The fps is not compared, so a change in fps alone does not
        // rebind.
        if (cameraProvider_ != null && bound && boundWith_previewView == previewView_ && boundWith_localVideoWidth == callInfo_.localVideoWidth && boundWith_localVideoHeight == callInfo_.localVideoHeight && boundWith_usingCameraSelectorLensFacing_ == GetCameraSelectorLensFacing() && boundWith_cameraIsFrontFacing == GetCameraIsFrontFacing() && boundWith_cameraIsVideoHorizontallyFlipped == GetCameraIsVideoHorizontallyFlipped() && boundWith_targetRotation == targetRotation) {
            // nothing to do ..
            return;
        }

        if (cameraProvider_ != null) {
            if (boundWith_usingCameraSelectorLensFacing_ == GetCameraSelectorLensFacing() && boundWith_cameraIsFrontFacing == GetCameraIsFrontFacing() && boundWith_cameraIsVideoHorizontallyFlipped == GetCameraIsVideoHorizontallyFlipped()) {
            }
            // Both current use cases are unbound and set to null, so the code below creates and
            // binds fresh ones with the new settings.
            if (useCasePreview_ != null) {
                cameraProvider_.unbind(useCasePreview_);
                useCasePreview_ = null;
            }
            if (useCaseImageAnalysis_ != null) {
                cameraProvider_.unbind(useCaseImageAnalysis_);
                useCaseImageAnalysis_ = null;
            }
        }
        // The analyzer drops frames from this point until the bind completes.
        bound = false;

        if (callInfo_ == null) {
            StopVideoCapture();
            return;
        }

        if (callInfo_.localVideoWidth <= 0 || callInfo_.localVideoHeight <= 0 || callInfo_.localVideoFps <= 0) {
            StopVideoCapture();
            return;
        }

        if (previewView_ == null) {
            StopVideoCapture();
            return;
        }

        // getDisplay returns null while the view is not attached to a window, so there is nothing
        // to show the preview on.
        if (previewView_.getDisplay() == null) {
            StopVideoCapture();
            return;
        }

        // Zeroing the start timestamps makes the next analyzed frame open new fps windows, so
        // rates from the old camera setup do not affect frame skipping.
        timestampBaseUnix_ = 0;
        timestampBaseRelativeTime_ = 0;
        lastSentVideoFrameTimestamp_ = 0;
        task_calcFps_startTimestamp_ = 0;
        task_calcFps_frames_ = 0;
        task_calcFps_lastFps_ = 0;
        task_calcFps_frameIndex_ = 0;
        task_statFps_startTimestamp_ = 0;
        task_statFps_frames_ = 0;
        callInfo_.sendVideoLogCountdown = 5;
        callInfo_.receiveVideoLogCountdown = 5;

        int localVideoWidth = callInfo_.localVideoWidth;
        int localVideoHeight = callInfo_.localVideoHeight;
        // The target rate is capped at 15 per second; a call asking for 30 is captured at 15.
        int localVideoFPS = Math.min(15, callInfo_.localVideoFps);
        boundWith_localVideoWidth = callInfo_.localVideoWidth;
        boundWith_localVideoHeight = callInfo_.localVideoHeight;
        boundWith_localVideoFPS = localVideoFPS;
        // This must come before the next two lines, because GetCameraIsFrontFacing reads this
        // field.
        boundWith_usingCameraSelectorLensFacing_ = GetCameraSelectorLensFacing();
        boundWith_cameraIsFrontFacing = GetCameraIsFrontFacing();
        boundWith_cameraIsVideoHorizontallyFlipped = GetCameraIsVideoHorizontallyFlipped();
        boundWith_targetRotation = targetRotation;
        boundWith_previewView = previewView_;

        // Set up the view finder use case to display camera preview
        // Set up the image analysis use case which will process frames in real time

        boundWith_usingCameraSelectorLensFacing_ = GetCameraSelectorLensFacing();

        CameraSelector cameraSelector = new CameraSelector.Builder()
            .requireLensFacing(GetCameraSelectorLensFacing())
            .build();

        {
            // capture "current" view as image
            Bitmap b = previewView_.getBitmap();
            previewViewShotImage_.setImageBitmap(b);
            isPreviewViewShotImageSet_ = true;
        }

        printCameraSupportedResolutions();

        // The call size is given in landscape. In portrait it is swapped, so 640x480 becomes a
        // 480x640 request that matches the rotated target.
        Size targetResolutionForAnalysis = new Size(localVideoWidth, localVideoHeight);
        Size targetResolutionForPreview = new Size(localVideoWidth, localVideoHeight);
        if ((GetContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
            targetResolutionForAnalysis = new Size(targetResolutionForAnalysis.getHeight(), targetResolutionForAnalysis.getWidth());
            targetResolutionForPreview = new Size(targetResolutionForPreview.getHeight(), targetResolutionForPreview.getWidth());
        }

        // These flags record which use cases this call created, so only those are passed to
        // bindToLifecycle.
        boolean createdUseCasePreviewNow = false;

        if (useCasePreview_ == null) {

            Size reqTargetResolution_Preview = targetResolutionForPreview;

            LogAvCallFile.GetInstance().Write("CaptureVideoStuff.BindCameraUseCases useCasePreview re-creation targetResolution: " + reqTargetResolution_Preview);

            Preview.Builder builder = new Preview.Builder().setTargetRotation(targetRotation)
                .setTargetResolution(reqTargetResolution_Preview);
            useCasePreview_ = builder.build();

            createdUseCasePreviewNow = true;

        }

        boolean createdUseCaseImageAnalysisNow = false;

        if (useCaseImageAnalysis_ == null) {

            Size reqTargetResolution_ImageAnalysis = targetResolutionForAnalysis;

            LogAvCallFile.GetInstance().Write("CaptureVideoStuff.BindCameraUseCases useCaseImageAnalysis re-creation targetResolution: " + reqTargetResolution_ImageAnalysis);

            // With KEEP_ONLY_LATEST, frames that arrive while analyze is busy are discarded and
            // only the newest is delivered next.
            useCaseImageAnalysis_ =
            new ImageAnalysis.Builder()
                .setTargetResolution(targetResolutionForAnalysis)
                .setTargetRotation(targetRotation)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

            // The analyzer can then be assigned to the instance
            final ImageAnalysis useCaseImageAnalysisFinal = useCaseImageAnalysis_;

            // Every return path closes the image; CameraX delivers no further frame to this
            // analyzer until the current one is closed.
            useCaseImageAnalysis_.setAnalyzer(cameraExecutor_, new ImageAnalysis.Analyzer() {
                @Override
                public void analyze(@NonNull ImageProxy image) {

                    // Drops frames during a rebind, and frames from an analyzer whose use case has
                    // since been replaced by a newer bind.
                    if (!bound || useCaseImageAnalysisFinal != singelton_.useCaseImageAnalysis_) {
                        image.close();
                        return;
                    }

                    // On the first frame after a bind, the snapshot is cleared from the UI thread
                    // if the caller asked for it; otherwise it stays in place.
                    if (isPreviewViewShotImageSet_) {
                        isPreviewViewShotImageSet_ = false;
                        if (resetPreviousCameraSnapshotAfterCameraReInited) {
                            ActivityQueue.GetInstance().PostToUIThread(() -> {
                                previewViewShotImage_.setImageBitmap(null);
                            });
                        }
                    }

                    int rotationDegrees = image.getImageInfo().getRotationDegrees();

                    // The call is read once per frame, so a concurrent stop cannot null it mid-frame.
                    final AVCallStuff.CallInfo callInfo_ = CaptureVideoStuff.this.callInfo_;

                    if (callInfo_ == null) {
                        image.close();
                        return;
                    }

                    // A frame is useful only if the call is connected with local video neither
                    // muted nor paused, which allows sending, or if the call screen shows video,
                    // which allows local display. If neither holds, the frame is dropped.
                    boolean canSend = callInfo_.state == AVCallStuff.CallState.kConnected && !callInfo_.localVideoMuted && !callInfo_.localVideoPaused;
                    boolean canDisplay = AVCallScreenActivity.isVideoCallActive(callInfo_);

                    if (callInfo_ == null || (!canSend && !canDisplay)) {
                        image.close();
                        return;
                    }

                    long currentLoopTime_unix = System.currentTimeMillis();
                    // Read again on every frame, so a changed call rate takes effect without a
                    // rebind, still capped at 15.
                    int localVideoFPS = Math.min(15, callInfo_.localVideoFps);

                    {
                        // The first frame opens a window with a count of 1. Frames within a second
                        // increase both the count and the index within the window. The frame that
                        // reaches one second is counted, the rate is computed, and a new window
                        // starts with that frame as index 0. Until the first window closes,
                        // lastFps stays 0 and no frames are skipped. Every camera frame is counted
                        // here, including frames that are dropped below.
                        if (task_calcFps_startTimestamp_ <= 0) {
                            task_calcFps_lastFps_ = 0;
                            task_calcFps_frameIndex_ = 0;
                            task_calcFps_startTimestamp_ = currentLoopTime_unix;
                            task_calcFps_frames_ = 1;
                        } else {
                            if (currentLoopTime_unix - task_calcFps_startTimestamp_ >= 1000) {
                                task_calcFps_frames_++;
                                // For example, if the 30th frame of a window arrives 1000 ms after
                                // the window opened, the rate is 30 * 1000 / 1000 = 30.
                                task_calcFps_lastFps_ = task_calcFps_frames_ * 1000 / (currentLoopTime_unix - task_calcFps_startTimestamp_);
                                task_calcFps_frameIndex_ = 0;
                                task_calcFps_startTimestamp_ = currentLoopTime_unix;
                                task_calcFps_frames_ = 1;
                            } else {
                                task_calcFps_frames_++;
                                task_calcFps_frameIndex_++;
                            }
                        }
                    }

                    // Skip frames which are not needed for the current send FPS target
                    boolean shouldKeepProcessingFrame = true;
                    // At a camera rate of 30 and a target of 15: skipFramesStep is 15, so
                    // dropEveryNthFrame is true and skipEveryStep is 30 / 15 = 2. Even indices,
                    // including 0, are dropped and odd ones are kept, giving 15. At a camera rate
                    // of 30 and a target of 10: skipFramesStep is 20, so every third frame is
                    // kept, at indices 0, 3, 6 and so on, giving 10.
                    if (task_calcFps_lastFps_ > 0 && task_calcFps_lastFps_ > localVideoFPS)
                    {
                        int skipFramesStep = (int) (task_calcFps_lastFps_ - (long) localVideoFPS);
                        // fewer frames to drop than to keep: drop every n-th frame, otherwise keep every n-th frame
                        boolean dropEveryNthFrame = skipFramesStep <= localVideoFPS;
                        shouldKeepProcessingFrame = true;
                        // Because lastFps is above both the target and the drop count, the divisor
                        // is smaller than lastFps here and the step is at least 1.
                        int skipEveryStep = (int) task_calcFps_lastFps_ / (dropEveryNthFrame ? skipFramesStep : (int) localVideoFPS);
                        if (task_calcFps_frameIndex_ % skipEveryStep != 0) {
                            shouldKeepProcessingFrame = false;
                        }
                        if (dropEveryNthFrame) {
                            shouldKeepProcessingFrame = !shouldKeepProcessingFrame;
                        }
                        // Index 0 is decided separately, since 0 modulo any step is 0: it is
                        // dropped in drop mode and kept in keep mode.
                        if (task_calcFps_frameIndex_ == 0) {
                            shouldKeepProcessingFrame = dropEveryNthFrame ? false : true;
                        }
                    }

                    if (!shouldKeepProcessingFrame) {
                        image.close();
                        return;
                    }

                    {
                        // Counts only the frames that survive skipping. For example, 150 kept
                        // frames over 10000 ms log a rate of 15.
                        long task_frames_per_max_sec = 10 * 1000;
                        if (task_statFps_startTimestamp_ <= 0) {
                            task_statFps_startTimestamp_ = currentLoopTime_unix;
                            task_statFps_frames_ = 1;
                        } else {
                            if (currentLoopTime_unix - task_statFps_startTimestamp_ >= task_frames_per_max_sec) {
                                task_statFps_frames_++;
                                long task_statFps_lastFps = task_statFps_frames_ * 1000 / (currentLoopTime_unix - task_statFps_startTimestamp_);
                                LogAvCallFile.GetInstance().Write("CaptureVideoStuff.ImageAnalysis.analyze FPS statistic for last " + (task_frames_per_max_sec / 1000) + " sec (target_fps = " + localVideoFPS + " camera_fps = " +  task_calcFps_lastFps_ + " stat_fps = " + task_statFps_lastFps + ")");
                                task_statFps_startTimestamp_ = currentLoopTime_unix;
                                task_statFps_frames_ = 1;
                            } else {
                                task_statFps_frames_++;
                            }
                        }
                    }

                    lastSentVideoFrameTimestamp_ = currentLoopTime_unix;

                    // The returned array is the static reuse buffer, so whoever receives it gets
                    // contents that the next analyzed frame will overwrite.
                    byte[] s_frame_i420 = ImageToI420_Ver1(image);

                    // These are the sensor-oriented dimensions; the needed rotation travels
                    // separately as the value computed below.
                    int width = image.getWidth();
                    int height = image.getHeight();

                    // Rotations of 0, 90, 180 and 270 degrees map to 0, 1, 2 and 3 quarter turns;
                    // any other value stays 0.
                    int device_video_frame_angle_BitMask_0_TOP_1_LEFT_2_BOTTOM_3_RIGHT = 0;
                    switch (rotationDegrees) {
                        case 0:
                            device_video_frame_angle_BitMask_0_TOP_1_LEFT_2_BOTTOM_3_RIGHT = 0;
                            break;
                        case 90:
                            device_video_frame_angle_BitMask_0_TOP_1_LEFT_2_BOTTOM_3_RIGHT = 1;
                            break;
                        case 180:
                            device_video_frame_angle_BitMask_0_TOP_1_LEFT_2_BOTTOM_3_RIGHT = 2;
                            break;
                        case 270:
                            device_video_frame_angle_BitMask_0_TOP_1_LEFT_2_BOTTOM_3_RIGHT = 3;
                            break;
                    }

                    // Sending takes priority: a frame goes to local display only when it cannot be
                    // sent.
                    if (canSend) {
                        AVCallStuff.GetInstance().ActionSendVideoFrame(callInfo_, s_frame_i420, width, height, currentLoopTime_unix, GetCameraIsFrontFacing(), GetCameraIsVideoHorizontallyFlipped(), device_video_frame_angle_BitMask_0_TOP_1_LEFT_2_BOTTOM_3_RIGHT);
                    } else if (canDisplay) {
                        String callUUID = null;
                        // Any error while reading the UUID leaves it null and the frame is still
                        // pushed.
                        try {
                            callUUID = callInfo_.callUUID;
                        } catch (Throwable err) {
                        }
                        AVCallScreenActivity.pushLocalVideoFrame(callUUID, s_frame_i420, width, height, GetCameraIsFrontFacing(), GetCameraIsVideoHorizontallyFlipped(), device_video_frame_angle_BitMask_0_TOP_1_LEFT_2_BOTTOM_3_RIGHT);
                    }

                    image.close();

                }
            });

            createdUseCaseImageAnalysisNow = true;
        }

        // Apply all use cases to the camera through CameraX
        // lifecycle management

        if (createdUseCasePreviewNow && createdUseCaseImageAnalysisNow) {
            // both
            cameraProvider_.bindToLifecycle(GetLifecycleOwner(), cameraSelector, useCasePreview_, useCaseImageAnalysis_);
        } else if (createdUseCasePreviewNow) {
            // only preview
            cameraProvider_.bindToLifecycle(GetLifecycleOwner(), cameraSelector, useCasePreview_);
        } else if (createdUseCaseImageAnalysisNow) {
            // only image analysis
            cameraProvider_.bindToLifecycle(GetLifecycleOwner(), cameraSelector, useCaseImageAnalysis_);
        }

        LogAvCallFile.GetInstance().Write("CaptureVideoStuff.BindCameraUseCases ImageAnalysis.getResolutionInfo() = " + useCaseImageAnalysis_.getResolutionInfo());

        // The surface provider is attached only to a newly created preview, after it has been
        // bound.
        if (createdUseCasePreviewNow) {
            // Attach the viewfinder's surface provider to preview use case
            useCasePreview_.setSurfaceProvider(previewView_.getSurfaceProvider());
        }

        // For example, with a 640x480 surface and maxPreviewSize_ of 400 px, the height is 480 *
        // 400 / 640 = 300. In landscape the box is 400x300. In portrait the values are swapped to
        // 300x400, so the box follows the upright image.
        Size reqResolution = useCasePreview_.getAttachedSurfaceResolution();
        int width = reqResolution.getWidth();
        int height = reqResolution.getHeight();
        LogAvCallFile.GetInstance().Write("CaptureVideoStuff useCasePreview.getAttachedSurfaceResolution: width = " + width + " height = " + height);

        int maxsz = maxPreviewSize_;
        int maxsz_height = height * maxsz / width;
        if ( (GetContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ) {
            if (maxsz > maxsz_height) {
                // reverse due to certain orientation ...
                int tmp = maxsz;
                maxsz = maxsz_height;
                maxsz_height = tmp;
            }
        }

        // When the call screen shows video, the preview and its frames are made visible. Otherwise
        // they are made visible only if the call screen is not swapping videos for this view;
        // during a swap their visibility is left as it is.
        boolean showBigPreviewStyle = AVCallScreenActivity.isVideoCallActive(callInfo_);
        // Set size to some value reasonable for current camera capture dimensions
        previewView_.getLayoutParams().width = maxsz;
        previewView_.getLayoutParams().height = maxsz_height;
        previewView_.requestLayout();
        previewViewShotImage_.getLayoutParams().width = maxsz;
        previewViewShotImage_.getLayoutParams().height = maxsz_height;
        previewViewShotImage_.requestLayout();
        if (showBigPreviewStyle) {
            previewView_.setVisibility(View.VISIBLE);
            previewViewFrame_.setVisibility(View.VISIBLE);
            previewViewShadowFrame_.setVisibility(View.VISIBLE);
            previewViewShotImage_.setVisibility(View.VISIBLE);
        } else {
            if (!AVCallScreenActivity.isVideoSwappingFor(previewView_)) {
                previewView_.setVisibility(View.VISIBLE);
                previewViewFrame_.setVisibility(View.VISIBLE);
                previewViewShadowFrame_.setVisibility(View.VISIBLE);
                previewViewShotImage_.setVisibility(View.VISIBLE);
            }
        }

        // Set last, so frames are accepted only once the views and use cases are fully in place.
        bound = true;
    }

    private void printCameraSupportedResolutions() {
        printCameraSupportedResolutions(ImageFormat.YUV_420_888);
    }

    /**
     * Logs every camera's output sizes for the given format, together with the screen size in
     * pixels. A CameraAccessException stops the listing and prints its stack trace.
     */
    private void printCameraSupportedResolutions(int bufferformat) {
        LogAvCallFile.GetInstance().Write("CaptureVideoStuff.BindCameraUseCases Camera settings: ");
        try {
            Context context = TrillianApplication.GetTrillianAppInstance();
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (String cameraId : manager.getCameraIdList()) {
                LogAvCallFile.GetInstance().Write("cameraId = " + cameraId);

                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                StreamConfigurationMap configMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] yuvSizes = configMap.getOutputSizes(bufferformat);
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;
                LogAvCallFile.GetInstance().Write("DisplayMetrics: screen density width = " + width + " height = " + height);
                for (int i = 0; i < yuvSizes.length; i++) {
                    Size itemSize = yuvSizes[i];
                    LogAvCallFile.GetInstance().Write("Current itemSize width = " + itemSize.getWidth() + " height = " + itemSize.getHeight());
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns front only when the device has a front camera and the call asks for one. A null
     * provider or null call info throws inside the try, and that falls back to the back lens.
     */
    private int GetCameraSelectorLensFacing() {
        try {
            if (cameraProvider_.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) && callInfo_.cameraIsFrontFacing == true) {
                return CameraSelector.LENS_FACING_FRONT;
            }
        } catch (Throwable err) {
        }
        return CameraSelector.LENS_FACING_BACK;
    }

    /**
     * Needs both a front and a back camera. Any exception from the provider, including a null
     * provider, counts as false.
     */
    public boolean HasAtLeastTwoCameras() {
        try {
            if (cameraProvider_.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) &&
                cameraProvider_.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
                ) {
                return true;
            }
        } catch (Throwable err) {
        }
        return false;
    }

    /**
     * Reports the lens recorded at the last bind, not the one currently requested, so it describes
     * the camera actually producing frames.
     */
    private boolean GetCameraIsFrontFacing() {
        return boundWith_usingCameraSelectorLensFacing_ == CameraSelector.LENS_FACING_FRONT;
    }

    /**
     * Frames are marked as mirrored exactly when the bound lens faces front.
     */
    private boolean GetCameraIsVideoHorizontallyFlipped() {
        return GetCameraIsFrontFacing() ? true : false;
    }

    /**
     * Packs a YUV_420_888 frame, whose planes 0, 1 and 2 are Y, U and V, into planar I420: the
     * full Y plane, then U at a quarter size, then V at a quarter size. For 640x480 that is 460800
     * bytes: Y at 0 with 307200 bytes, U at 307200 with 76800 bytes, and V at 384000 with 76800
     * bytes. Even width and height are assumed by the halving.
     */
    private byte[] ImageToI420_Ver1(ImageProxy image) {
        ImageProxy.PlaneProxy yPlane = image.getPlanes()[0];
        ImageProxy.PlaneProxy uPlane = image.getPlanes()[1];
        ImageProxy.PlaneProxy vPlane = image.getPlanes()[2];

        ByteBuffer yBuffer = yPlane.getBuffer();
        ByteBuffer uBuffer = uPlane.getBuffer();
        ByteBuffer vBuffer = vPlane.getBuffer();

        // Rewinding makes each copy start at the first byte of the plane, whatever position an
        // earlier reader left behind.
        yBuffer.rewind();
        uBuffer.rewind();
        vBuffer.rewind();

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        int yRowStride = yPlane.getRowStride();
        int uRowStride = uPlane.getRowStride();
        int vRowStride = vPlane.getRowStride();

        int yPixelStride = yPlane.getPixelStride();
        int uPixelStride = uPlane.getPixelStride();
        int vPixelStride = vPlane.getPixelStride();

        // For example, 640 * 480 * 3 / 2 = 460800. The array is reallocated only when the frame
        // size changes.
        int size = image.getWidth() * image.getHeight() * 3 / 2;

        // resize buffer for drawing if needed
        if (s_frame_i420_YUV == null || s_frame_i420_YUV.length != size) {
            s_frame_i420_YUV = new byte[size];
        }
        // The row buffers hold one full stride each, so one row including its padding can be read
        // in a single get.
        if (s_buf_yPlane == null || s_buf_yPlane.length != yRowStride) {
            s_buf_yPlane = new byte[yRowStride];
        }
        if (s_buf_uPlane == null || s_buf_uPlane.length != uRowStride) {
            s_buf_uPlane = new byte[uRowStride];
        }
        if (s_buf_vPlane == null || s_buf_vPlane.length != vRowStride) {
            s_buf_vPlane = new byte[vRowStride];
        }

        byte[] s_frame_i420 = s_frame_i420_YUV;
        byte[] s_buf_y = s_buf_yPlane;
        byte[] s_buf_u = s_buf_uPlane;
        byte[] s_buf_v = s_buf_vPlane;

        int s_loc = 0;

        // When the rows have no padding and bytes are packed, the plane is already in I420 layout
        // and is copied with one bulk read.
        if (yPixelStride == 1 && yRowStride == imageWidth) {
            // Best case: copy whole Y channel at once:
            yBuffer.get(s_frame_i420, 0, imageWidth * imageHeight);
            s_loc += imageWidth * imageHeight; // <------ WARNING!!!! remove if you insert new code
        } else if (yPixelStride == 1) {
            // Probably byte-aligned changes..
            for (int y = 0; y < imageHeight; y++) {
                // The last row in a plane buffer can end before a full stride, so the read is
                // limited to what remains. Only the first imageWidth bytes are kept, which drops
                // the row padding.
                yBuffer.get(s_buf_y, 0, Math.min(yRowStride, yBuffer.remaining()));
                System.arraycopy(s_buf_y, 0, s_frame_i420, s_loc, imageWidth);
                s_loc += imageWidth;
            }
        } else {
            // Completely copy image "by hand"
            for (int y = 0; y < imageHeight; y++) {
                // With a pixel stride above 1, every yPixelStride-th byte of the row is taken. For
                // interleaved chroma with a stride of 2, bytes 0, 2, 4 and so on are taken.
                yBuffer.get(s_buf_y, 0, Math.min(yRowStride, yBuffer.remaining()));
                int s_buf_y_loc = 0;
                for (int x = 0; x < imageWidth; x++) {
                    s_frame_i420[s_loc] = s_buf_y[s_buf_y_loc];
                    s_buf_y_loc += yPixelStride;
                    s_loc++;
                }
            }
        }

        // Chroma rows are half as wide and there are half as many of them, so the fast path needs
        // a row stride of exactly imageWidth / 2.
        if (uPixelStride == 1 && uRowStride == imageWidth / 2) {
            // Best case: copy whole U channel at once:
            uBuffer.get(s_frame_i420, s_loc, imageWidth * imageHeight / 4);
            s_loc += imageWidth * imageHeight / 4; // <------ WARNING!!!! remove if you insert new code
        } else if (uPixelStride == 1) {
            // Probably byte-aligned changes..
            for (int y = 0; y < imageHeight / 2; y++) {
                uBuffer.get(s_buf_u, 0, Math.min(uRowStride, uBuffer.remaining()));
                System.arraycopy(s_buf_u, 0, s_frame_i420, s_loc, imageWidth / 2);
                s_loc += imageWidth / 2;
            }
        } else {
            // Completely copy image "by hand"
            for (int y = 0; y < imageHeight / 2; y++) {
                // For the common interleaved chroma layout with a pixel stride of 2, this loop
                // takes every second byte of each row.
                uBuffer.get(s_buf_u, 0, Math.min(uRowStride, uBuffer.remaining()));
                int s_buf_u_loc = 0;
                for (int x = 0; x < imageWidth / 2; x++) {
                    s_frame_i420[s_loc] = s_buf_u[s_buf_u_loc];
                    s_buf_u_loc += uPixelStride;
                    s_loc++;
                }
            }
        }

        if (vPixelStride == 1 && vRowStride == imageWidth / 2) {
            // Best case: copy whole V channel at once:
            vBuffer.get(s_frame_i420, s_loc, imageWidth * imageHeight / 4);
            s_loc += imageWidth * imageHeight / 4; // <------ WARNING!!!! remove if you insert new code
        } else if (vPixelStride == 1) {
            // Probably byte-aligned changes..
            for (int y = 0; y < imageHeight / 2; y++) {
                vBuffer.get(s_buf_v, 0, Math.min(vRowStride, vBuffer.remaining()));
                System.arraycopy(s_buf_v, 0, s_frame_i420, s_loc, imageWidth / 2);
                s_loc += imageWidth / 2;
            }
        } else {
            // Completely copy image "by hand"
            for (int y = 0; y < imageHeight / 2; y++) {
                vBuffer.get(s_buf_v, 0, Math.min(vRowStride, vBuffer.remaining()));
                int s_buf_v_loc = 0;
                for (int x = 0; x < imageWidth / 2; x++) {
                    s_frame_i420[s_loc] = s_buf_v[s_buf_v_loc];
                    s_buf_v_loc += vPixelStride;
                    s_loc++;
                }
            }
        }

        // This is the static array, which is reused for every frame of the same size.
        return s_frame_i420;
    }

    /**
     * Calls without an ImageView convert bytes into the next bitmap of the rotation and size the
     * RenderScript allocations to match. Calls with an ImageView rebuild the bitmaps when the size
     * changes and show any pending bitmap. The return value is the bitmap that was on show at the
     * start of the call, or null when the size changed and the bitmaps have not yet been rebuilt.
     */
    public Bitmap SetUpWithConvertedYuvByteArrayToBitmap(AVCallScreenActivity.VideoSlot vft, ImageView imageView, byte[] _bytes, int width, int height) {
        TrillianApplication application = TrillianApplication.GetTrillianAppInstance();

        byte[] bytes = _bytes;

        boolean ret_bitmap_will_not_be_usable = false;

        VideoFrameRenderingState renderingState = null;
        if (vft == AVCallScreenActivity.VideoSlot.kRemoteVideo) {
            renderingState = videoFrameRenderingState_for_RemoteVideo_;
        } else if (vft == AVCallScreenActivity.VideoSlot.kBigLocalVideoPreview) {
            renderingState = videoFrameRenderingState_for_BigLocalVideoPreview_;
        } else if (vft == AVCallScreenActivity.VideoSlot.kAvatar) {
            renderingState = videoFrameRenderingState_for_Avatar_;
        }

        if (rs_ == null) {
            // The context is created once and shared by every slot; each slot builds its own
            // conversion intrinsic on top of it.
            rs_ = RenderScript.create(application);
        }
        if (renderingState.yuvToRgbIntrinsic_ == null) {
            renderingState.yuvToRgbIntrinsic_ = ScriptIntrinsicYuvToRGB.create(this.rs_, Element.RGBA_8888(this.rs_));
        }

        // A size different from the one the bitmaps were built for makes this call's result
        // unusable until a call with an ImageView rebuilds the bitmaps.
        if (renderingState.rsLastUsedWidth_ != width ||
            renderingState.rsLastUsedHeight_ != height) {
            renderingState.requiresBitmapReCreation_ = true;
            ret_bitmap_will_not_be_usable = true;
        }

        // Only calls without an ImageView rebuild the allocations. The old input, output and their
        // types are released first, and the input is detached from the intrinsic before it is
        // destroyed.
        if (imageView == null && (renderingState.input_ == null || renderingState.input_.getType().getX() != width || renderingState.input_.getType().getY() != height)) {
            if (renderingState.yuvType_ != null) {
                renderingState.yuvToRgbIntrinsic_.setInput(null);
                renderingState.input_.destroy();
                renderingState.output_.destroy();
                renderingState.yuvType_.destroy();
                renderingState.rgbaType_.destroy();
                renderingState.yuvType_ = null;
                renderingState.rgbaType_ = null;
                renderingState.input_ = null;
                renderingState.output_ = null;
            }

            // A zero or negative size leaves the allocations null, and the conversion step below
            // is then skipped.
            if (width > 0 && height > 0) {
                // The input is a planar 4:2:0 type of width x height bytes of luma plus two
                // quarter-size chroma planes; the output is one RGBA pixel per input pixel.
                renderingState.yuvType_ = new Type.Builder(this.rs_, Element.U8(this.rs_))
                    .setX(width)
                    .setY(height)
                    .setYuvFormat(ImageFormat.YV12).create();
                renderingState.input_ = Allocation.createTyped(this.rs_, renderingState.yuvType_, Allocation.USAGE_SCRIPT);
                renderingState.yuvToRgbIntrinsic_.setInput(renderingState.input_);

                // Create RGBA Allocation
                renderingState.rgbaType_ = new Type.Builder(this.rs_, Element.RGBA_8888(this.rs_)).setX(width).setY(height).create();
                renderingState.output_ = Allocation.createTyped(this.rs_, renderingState.rgbaType_, Allocation.USAGE_SCRIPT);
            }
        }

        // The current set becomes the previous set, which is kept until a new frame has been shown
        // and then recycled further down.
        if (imageView != null && (renderingState.currentBitmapObjects_.remoteVideoFrame1 == null ||
            (renderingState.currentBitmapObjects_.remoteVideoFrame1.getWidth() != width || renderingState.currentBitmapObjects_.remoteVideoFrame1.getHeight() != height) ) ) {
            // re-create must drop previous record(s)
            // don't drop all previous stuff away, just re-create with smaller recycle scheme
            renderingState.previousBitmapObjects_ = renderingState.currentBitmapObjects_;
            renderingState.currentBitmapObjects_ = new BitmapObjects();
            if (width > 0 && height > 0) {
                Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types

                renderingState.currentBitmapObjects_.remoteVideoFrame1 = Bitmap.createBitmap(width, height, conf); // this creates a MUTABLE bitmap
                renderingState.currentBitmapObjects_.remoteVideoFrame2 = Bitmap.createBitmap(width, height, conf); // this creates a MUTABLE bitmap
                renderingState.currentBitmapObjects_.remoteVideoFrame3 = Bitmap.createBitmap(width, height, conf); // this creates a MUTABLE bitmap
                // The rotation index carries over, and each old bitmap is scaled into its new
                // counterpart. A pending flag is set, so the next display call shows a scaled copy
                // instead of a blank bitmap.
                renderingState.currentBitmapObjects_.remoteVideoFrameIndex = renderingState.previousBitmapObjects_.remoteVideoFrameIndex;
                if (renderingState.previousBitmapObjects_.remoteVideoFrame1 != null) {
                    new Canvas(renderingState.currentBitmapObjects_.remoteVideoFrame1).drawBitmap(renderingState.previousBitmapObjects_.remoteVideoFrame1, new Rect(0,0, renderingState.previousBitmapObjects_.remoteVideoFrame1.getWidth(), renderingState.previousBitmapObjects_.remoteVideoFrame1.getHeight()), new Rect(0,0, renderingState.currentBitmapObjects_.remoteVideoFrame1.getWidth(), renderingState.currentBitmapObjects_.remoteVideoFrame1.getHeight()), /*paint*/null);
                    new Canvas(renderingState.currentBitmapObjects_.remoteVideoFrame2).drawBitmap(renderingState.previousBitmapObjects_.remoteVideoFrame2, new Rect(0,0, renderingState.previousBitmapObjects_.remoteVideoFrame2.getWidth(), renderingState.previousBitmapObjects_.remoteVideoFrame2.getHeight()), new Rect(0,0, renderingState.currentBitmapObjects_.remoteVideoFrame2.getWidth(), renderingState.currentBitmapObjects_.remoteVideoFrame2.getHeight()), /*paint*/null);
                    new Canvas(renderingState.currentBitmapObjects_.remoteVideoFrame3).drawBitmap(renderingState.previousBitmapObjects_.remoteVideoFrame3, new Rect(0,0, renderingState.previousBitmapObjects_.remoteVideoFrame3.getWidth(), renderingState.previousBitmapObjects_.remoteVideoFrame3.getHeight()), new Rect(0,0, renderingState.currentBitmapObjects_.remoteVideoFrame3.getWidth(), renderingState.currentBitmapObjects_.remoteVideoFrame3.getHeight()), /*paint*/null);
                    renderingState.remoteVideoFrameUIWaitingForUpdate_ = true;
                }
            }
            // Recording the size and clearing both flags lets conversion resume on the next call
            // without an ImageView at this size.
            renderingState.rsLastUsedWidth_ = width;
            renderingState.rsLastUsedHeight_ = height;
            renderingState.requiresBitmapReCreation_ = false;
            ret_bitmap_will_not_be_usable = false;
        }
        // bitmap1 receives the next converted frame, bitmap is the one shown
        Bitmap bitmap1 = renderingState.currentBitmapObjects_.remoteVideoFrame1;
        // At index 0 the next frame is written into bitmap 1 and bitmap 3 is shown. After a
        // conversion the index is 1, so bitmap 1, which was just written, is shown and bitmap 2 is
        // filled next. The shown bitmap is always the one written most recently.
        Bitmap bitmap = renderingState.currentBitmapObjects_.remoteVideoFrame3;
        if ((renderingState.currentBitmapObjects_.remoteVideoFrameIndex % 3) == 1) {
            bitmap1 = renderingState.currentBitmapObjects_.remoteVideoFrame2;
            bitmap = renderingState.currentBitmapObjects_.remoteVideoFrame1;
        } else if ((renderingState.currentBitmapObjects_.remoteVideoFrameIndex % 3) == 2) {
            bitmap1 = renderingState.currentBitmapObjects_.remoteVideoFrame3;
            bitmap = renderingState.currentBitmapObjects_.remoteVideoFrame2;
        }

        // Recycling happens only after the view has switched to the new bitmap, so the view is
        // never left drawing a recycled one.
        if (imageView != null && renderingState.remoteVideoFrameUIWaitingForUpdate_) {
            imageView.setImageBitmap(bitmap);
            renderingState.remoteVideoFrameUIWaitingForUpdate_ = false;
            {
                if (renderingState.previousBitmapObjects_.remoteVideoFrame1 != null &&
                    !renderingState.previousBitmapObjects_.remoteVideoFrame1.isRecycled()) {
                    renderingState.previousBitmapObjects_.remoteVideoFrame1.recycle();
                    renderingState.previousBitmapObjects_.remoteVideoFrame1 = null;
                }
                if (renderingState.previousBitmapObjects_.remoteVideoFrame2 != null &&
                    !renderingState.previousBitmapObjects_.remoteVideoFrame2.isRecycled()) {
                    renderingState.previousBitmapObjects_.remoteVideoFrame2.recycle();
                    renderingState.previousBitmapObjects_.remoteVideoFrame2 = null;
                }
                if (renderingState.previousBitmapObjects_.remoteVideoFrame3 != null &&
                    !renderingState.previousBitmapObjects_.remoteVideoFrame3.isRecycled()) {
                    renderingState.previousBitmapObjects_.remoteVideoFrame3.recycle();
                    renderingState.previousBitmapObjects_.remoteVideoFrame3 = null;
                }
            }
        }

        // Converts only in calls without an ImageView, when the allocations and bitmaps both match
        // this size and the last frame has already been shown. A frame that arrives while another
        // is still pending is dropped.
        if (renderingState.input_ != null &&
            bytes != null &&
            bitmap1 != null && bitmap1.getWidth() == width && bitmap1.getHeight() == height &&
            !ret_bitmap_will_not_be_usable &&
            !renderingState.requiresBitmapReCreation_ &&
            imageView == null &&
            renderingState.input_.getType().getX() == width &&
            renderingState.input_.getType().getY() == height &&
            !renderingState.remoteVideoFrameUIWaitingForUpdate_) {
            // The YUV bytes go into the input allocation, the intrinsic writes RGBA into the
            // output, and the output is copied into the target bitmap.
            renderingState.input_.copyFrom(bytes);
            renderingState.yuvToRgbIntrinsic_.forEach(renderingState.output_);
            renderingState.output_.copyTo(bitmap1);
            {
                {
                    if (!renderingState.remoteVideoFrameUIWaitingForUpdate_) {
                        // Advancing the index makes the bitmap just written the one to show, and
                        // the pending flag holds further conversions until a display call shows
                        // it.
                        renderingState.currentBitmapObjects_.remoteVideoFrameIndex++;
                        renderingState.remoteVideoFrameUIWaitingForUpdate_ = true;
                    }
                }
            }
        }

        // The returned bitmap was chosen before the index advanced, so a converting call returns
        // the previously shown frame, not the one it has just written.
        return ret_bitmap_will_not_be_usable ? null : bitmap;
    }

}
