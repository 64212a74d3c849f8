/*
 * Drives the local camera for a video call through CameraX and turns incoming video frames into
 * bitmaps. startCameraWhenReady checks the camera permission, then on the UI thread
 * bindCameraWhenReady stores the views and session, obtains the camera provider once and calls
 * bindCameraUseCases, which binds a preview and an image analysis use case sized from the session
 * and registers a FrameAnalyzer on one background thread. That analyzer reads this object's flags,
 * session and counters and calls packYuv420 for each frame it forwards. unbindCamera undoes the
 * binding and forgets views and session, while renderFrameBitmap keeps separate per-slot
 * RenderScript and bitmap caches.
 */
package com.belravo.trillian.android;

import android.Manifest;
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

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fields without an access modifier are read and written by FrameAnalyzer.
 */
public class VideoCaptureController {
    /**
     * Created by getInstance on first call; FrameAnalyzer reads analysisUseCase through it to tell
     * a current analyzer from a replaced one.
     */
    static VideoCaptureController instance = null;
    private static final int cameraPermissionRequest = ActivityHelper.nextPermissionRequestCode();
    /**
     * One thread serves every analyzer, so frames are analyzed one at a time; packYuv420, which
     * reuses static arrays, is called from these analyzers.
     */
    private static ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();
    private PreviewView previewView;
    private ProcessCameraProvider cameraProvider;
    private Preview previewUseCase;
    ImageAnalysis analysisUseCase;
    private ViewGroup topGroup;
    private ViewGroup bottomGroup;
    ImageView snapshotImage;
    /**
     * Set when a bind puts a snapshot into snapshotImage; the first analyzed frame afterwards
     * clears it.
     */
    boolean imageViewPending = false;
    /**
     * Width in pixels that the preview and snapshot views are scaled to.
     */
    private int thumbnailSizePx = (int) ResourceProvider.getInstance().dpToPx(200.0F);

    /**
     * Set by bindCameraWhenReady for a valid session and cleared by unbindCamera.
     */
    AVCallStuff.CallInfo callSession = null;

    private long analysisStartMillis;
    long lastFrameMillis;
    private long analysisFrameCount;
    /**
     * One-second window used by FrameAnalyzer to measure the camera rate; zero or less means no
     * window is open.
     */
    long fpsWindowStartMillis;
    long fpsWindowFrames;
    long cameraFps;
    /**
     * Frames since the current one-second window began, used as the frame index when thinning.
     */
    long droppedFrames;
    /**
     * Ten-second window used only for logging the forwarded rate.
     */
    long statWindowStartMillis;
    long statWindowFrames;

    /**
     * Read on the analysis thread; true only from the end of a completed bind until the next
     * rebind or unbind.
     */
    boolean useCasesBound = false;
    /**
     * This field and those down to boundPreviewView record the last successful bind so
     * bindCameraUseCases can skip an unchanged rebind; previousFormat holds a CameraSelector lens
     * facing value, not an image format.
     */
    private int displayRotation;
    private boolean wasLandscape;
    private boolean wasNatural;
    private int previousFormat = -1;
    private int previousWidth = -1;
    private int previousHeight = -1;
    private int previousFps = -1;
    private PreviewView boundPreviewView;

    /**
     * Three bitmaps used in rotation by renderFrameBitmap, with frameCounter modulo 3 choosing
     * which one is filled and which one is shown.
     */
    private class FrameBitmaps {
        private Bitmap first;
        private Bitmap second;
        private Bitmap third;
        private int frameCounter = 0;
    }

    /**
     * Per-slot cache for renderFrameBitmap: RenderScript types and allocations for YUV input and
     * RGBA output, the current and replaced bitmap sets, and flags linking conversion to display.
     */
    private class RenderState {
        private int cachedWidth = -1;
        private int cachedHeight = -1;
        private ScriptIntrinsicYuvToRGB yuvConverter;
        private Type yuvType;
        private Type rgbaType;
        private Allocation yuvAllocation;
        private Allocation rgbaAllocation;
        private FrameBitmaps previousBitmaps = new FrameBitmaps();
        private FrameBitmaps frames = new FrameBitmaps();
        /**
         * True from a conversion or a rebuild until the frame is displayed; conversion waits while
         * it is set.
         */
        private boolean frameReady = false;
        /**
         * Set on a size change and cleared only when the ImageView path rebuilds bitmaps for the
         * new size.
         */
        private boolean needsRebuild = true;
    }

    private RenderScript renderScript;

    RenderState remoteRenderState = new RenderState();
    RenderState localRenderState = new RenderState();
    RenderState avatarRenderState = new RenderState();


    /**
     * Rebinds preview and analysis for the current session and views, or unbinds when they cannot
     * support capture; bClear is handed to the new FrameAnalyzer. Both callers reach it only after
     * cameraProvider is set.
     */
    private void bindCameraUseCases(boolean bClear) {
        int rotation = 0;

        // Rotation is read only when a preview view exists and stays 0 otherwise.
        Display defaultDisplay = ((WindowManager) TrillianApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ((previewView != null && defaultDisplay != null)) {
            rotation = defaultDisplay.getRotation();
        }
        // Nothing is rebound when size, lens, landscape flags, display rotation and preview view all
        // match the last bind. previousFps is not compared, so an fps change alone does not rebind.
        if (cameraProvider != null && useCasesBound && boundPreviewView == previewView && previousWidth == callSession.localVideoWidth && previousHeight == callSession.localVideoHeight && previousFormat == selectTargetFormat() && wasLandscape == isLandscapeTarget() && wasNatural == isLandscapeTargetNow() && displayRotation == rotation) {
            return;
        }

        // Something changed, so both use cases are unbound and nulled; they are rebuilt below and
        // the old analyzer no longer matches the current one.
        if (cameraProvider != null) {
            if (previousFormat != selectTargetFormat() || wasLandscape != isLandscapeTarget() || wasNatural != isLandscapeTargetNow() || displayRotation != rotation) {
            }

            if (previewUseCase != null) {
                cameraProvider.unbind(previewUseCase);
                previewUseCase = null;
            }
            if (analysisUseCase != null) {
                cameraProvider.unbind(analysisUseCase);
                analysisUseCase = null;
            }
        }

        // Cleared before rebuilding so frames arriving meanwhile are dropped by FrameAnalyzer.
        useCasesBound = false;

        // Capture needs positive session size and fps and a preview view attached to a display;
        // otherwise everything is unbound.
        if (callSession != null && callSession.localVideoWidth > 0 && callSession.localVideoHeight > 0 && callSession.localVideoFps > 0 && previewView != null && previewView.getDisplay() != null ) {
            // Counters restart so the analyzer's first frame opens new one-second and ten-second
            // windows.
            analysisStartMillis = 0;
            analysisFrameCount = 0;

            lastFrameMillis = 0;

            fpsWindowStartMillis = 0;
            fpsWindowFrames = 0;
            cameraFps = 0;
            droppedFrames = 0;
            statWindowStartMillis = 0;
            statWindowFrames = 0;

            callSession.sendVideoLogCountdown = 5;
            callSession.receiveVideoLogCountdown = 5;
            int targetWidth = callSession.localVideoWidth;
            int targetHeight = callSession.localVideoHeight;
            // Capped at 15, the same cap FrameAnalyzer thins the camera rate to.
            int fps = Math.min(15, callSession.localVideoFps);

            previousWidth = callSession.localVideoWidth;
            previousHeight = callSession.localVideoHeight;
            previousFps = fps;
            // previousFormat must be stored before the next two lines, because isLandscapeTarget
            // compares previousFormat; the flags thus describe the lens chosen for this bind.
            previousFormat = selectTargetFormat();
            wasLandscape = isLandscapeTarget();
            wasNatural = isLandscapeTargetNow();
            displayRotation = rotation;
            previousFormat = selectTargetFormat();
            boundPreviewView = previewView;

            // The lens comes from selectTargetFormat: front only when the session asks for it and
            // the device has one.
            CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(selectTargetFormat()).build();

            // The preview's last image stays visible in snapshotImage while the camera restarts;
            // FrameAnalyzer clears it at the first frame when bClear is true.
            Bitmap previewFrame = previewView.getBitmap();
            snapshotImage.setImageBitmap(previewFrame);
            imageViewPending = true;

            logYuvOutputSizes();

            Size previewTargetResolution = new Size(targetWidth, targetHeight);
            Size targetResolution = new Size(targetWidth, targetHeight);
            // In portrait both targets swap sides, so a 640x480 session asks for 480x640.
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                previewTargetResolution = new Size(previewTargetResolution.getHeight(), previewTargetResolution.getWidth());
                targetResolution = new Size(targetResolution.getHeight(), targetResolution.getWidth());
            }

            boolean preview_created = false;
            // When a provider exists both use cases were nulled above, so each is built fresh
            // here.
            if (previewUseCase == null) {
                LogAvCallFile.GetInstance().Write("CaptureVideoStuff.BindCameraUseCases useCasePreview re-creation targetResolution: " + previewTargetResolution);
                Preview.Builder previewBuilder = new Preview.Builder().setTargetRotation(rotation);
                previewBuilder.setTargetResolution(previewTargetResolution);
                previewUseCase = previewBuilder.build();
                preview_created = true;
            }

            boolean analysis_created = false;
            if (analysisUseCase == null) {
                LogAvCallFile.GetInstance().Write("CaptureVideoStuff.BindCameraUseCases useCaseImageAnalysis re-creation targetResolution: " + targetResolution);
                // Keep-only-latest backpressure replaces waiting frames with the newest, so a slow
                // analyze lowers the delivered rate instead of queueing. The analyzer receives
                // this use case to recognise itself as current.
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().setTargetResolution(targetResolution).setTargetRotation(rotation).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
                analysisUseCase = imageAnalysis;
                imageAnalysis.setAnalyzer(analysisExecutor, new FrameAnalyzer(this,analysisUseCase, bClear));
                analysis_created = true;
            }

            // Only use cases created in this call are bound, together in one call when both are
            // new.
            if (preview_created && analysis_created) {
                cameraProvider.bindToLifecycle(getLifecycleOwner(), cameraSelector, previewUseCase, analysisUseCase);
            }
            else if (preview_created) {
                cameraProvider.bindToLifecycle(getLifecycleOwner(), cameraSelector, previewUseCase);
            }
            else if (analysis_created) {
                cameraProvider.bindToLifecycle(getLifecycleOwner(), cameraSelector, analysisUseCase);
            }

            LogAvCallFile.GetInstance().Write("CaptureVideoStuff.BindCameraUseCases ImageAnalysis.getResolutionInfo() = " + analysisUseCase.getResolutionInfo());

            if (preview_created)
                previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());

            Size true_siz = previewUseCase.getAttachedSurfaceResolution();
            int true_size_width = true_siz.getWidth();
            int true_size_height = true_siz.getHeight();
            LogAvCallFile.GetInstance().Write("CaptureVideoStuff useCasePreview.getAttachedSurfaceResolution: width = " + true_size_width + " height = " + true_size_height);

            // Scale the preview to the thumbnail width, keeping the camera's aspect ratio
            int normal_width = thumbnailSizePx;
            // Example: a 640x480 surface with thumbnailSizePx 400 gives 400x300; in portrait this
            // wider-than-tall size is swapped to 300x400.
            int normal_height = true_size_height * normal_width / true_size_width;

            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (normal_width > normal_height) {
                    int temp = normal_width;
                    normal_width = normal_height;
                    normal_height = temp;
                }
            }

            boolean bIsPreviewVisible = (AVCallScreenActivity.isVideoCallActive(callSession));

            previewView.getLayoutParams().width = normal_width;
            previewView.getLayoutParams().height = normal_height;
            previewView.requestLayout();

            snapshotImage.getLayoutParams().width = normal_width;
            snapshotImage.getLayoutParams().height = normal_height;
            snapshotImage.requestLayout();

            // The views become visible when the call screen shows video, or otherwise unless the
            // call screen is swapping video into this preview view; both branches show the same
            // four views.
            if (bIsPreviewVisible) {
                previewView.setVisibility(View.VISIBLE);
                topGroup.setVisibility(View.VISIBLE);
                bottomGroup.setVisibility(View.VISIBLE);
                snapshotImage.setVisibility(View.VISIBLE);
            }
            else {
                if (!AVCallScreenActivity.isVideoSwappingFor(previewView)) {
                    previewView.setVisibility(View.VISIBLE);
                    topGroup.setVisibility(View.VISIBLE);
                    bottomGroup.setVisibility(View.VISIBLE);
                    snapshotImage.setVisibility(View.VISIBLE);
                }
            }
            // Set last, so FrameAnalyzer accepts frames only once the new use cases and views are
            // in place.
            useCasesBound = true;
        }
        else {
            // unbindCamera also clears the views and session through the UI thread.
            unbindCamera();
        }
    }


    /**
     * Requires the preview view's context to be a LifecycleOwner; with no preview view the result
     * is null.
     */
    private LifecycleOwner getLifecycleOwner() {
        return (LifecycleOwner) getContext();
    }

    /**
     * True only when the lens stored at the last bind is the front one; before any bind
     * previousFormat is -1 and this is false.
     */
    final boolean isLandscapeTarget() {
        return previousFormat == CameraSelector.LENS_FACING_FRONT;
    }

    /**
     * Returns the same value as isLandscapeTarget; both are passed on to the network send and the
     * local preview.
     */
    final boolean isLandscapeTargetNow() {
        return isLandscapeTarget();
    }

    /**
     * Any exception, such as a missing provider or session, falls back to the back lens.
     */
    private int selectTargetFormat() {
        try {
            if (cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) && callSession.cameraIsFrontFacing)
                return CameraSelector.LENS_FACING_FRONT;
        } catch (Throwable ignored) {}
        return CameraSelector.LENS_FACING_BACK;
    }

    private void logYuvOutputSizes() {
        logCameraOutputSizes(35);
    }


    public final static VideoCaptureController getInstance() {
        if (instance == null) {
            instance = new VideoCaptureController();
        }
        return instance;
    }

    /**
     * Logs, for every camera id, the display size and each output size offered for the given
     * format code; a camera access failure is printed and ends the listing.
     */
    private void logCameraOutputSizes(int format_yuv_420_888) {
        LogAvCallFile.GetInstance().Write("CaptureVideoStuff.BindCameraUseCases Camera settings: ");

        try {
            Context context = TrillianApplication.getInstance();
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            for (String cameraId : manager.getCameraIdList()) {
                LogAvCallFile.GetInstance().Write( "cameraId = " + cameraId);
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Size[] sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(format_yuv_420_888);

                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                LogAvCallFile.GetInstance().Write("DisplayMetrics: screen density width = " + width + " height = " + height);

                for (int i = 0; i < sizes.length; i++) {
                    Size item_size = sizes[i];
                    LogAvCallFile.GetInstance().Write("Current itemSize width = " + item_size.getWidth() + " height = " + item_size.getHeight());
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scratch arrays kept across calls and reallocated only when a size or stride changes;
     * yuvFrameBuffer is the array packYuv420 returns, so each call overwrites what the previous
     * caller received.
     */
    static byte[] yuvFrameBuffer;
    static byte[] yPlaneRow;
    static byte[] uPlaneRow;
    static byte[] vPlaneRow;

    // Packs the three planes of the image into one planar Y, U, V buffer
    final byte[] packYuv420(ImageProxy image) {
        // Planes 0, 1 and 2 hold Y, U and V; the buffers are rewound so reading starts at each
        // plane's beginning.
        ImageProxy.PlaneProxy   yPlane   = image.getPlanes()[0];
        ImageProxy.PlaneProxy   uPlane   = image.getPlanes()[1];
        ImageProxy.PlaneProxy   vPlane   = image.getPlanes()[2];
        ByteBuffer yBbuf    = yPlane.getBuffer();
        ByteBuffer uBbuf    = uPlane.getBuffer();
        ByteBuffer vBbuf    = vPlane.getBuffer();
        ((Buffer) yBbuf).rewind();
        ((Buffer) uBbuf).rewind();
        ((Buffer) vBbuf).rewind();

        int      width      = image.getWidth();
        int      height     = image.getHeight();
        int      yRowStride = yPlane.getRowStride();
        int      uRowStride = uPlane.getRowStride();
        int      vRowStride = vPlane.getRowStride();
        int      yPixStride = yPlane.getPixelStride();
        int      uPixStride = uPlane.getPixelStride();
        int      vPixStride = vPlane.getPixelStride();

        int      pos        = 0;

        // The output holds a full Y plane and two quarter-size chroma planes: 640x480 gives 307200
        // + 76800 + 76800 = 460800 bytes.
        int      camera_buffer_length = image.getWidth() * image.getHeight() * 3/2;
        if (yuvFrameBuffer == null || yuvFrameBuffer.length != camera_buffer_length)
            yuvFrameBuffer = new byte[camera_buffer_length];
        // Each row array holds one stride-long row of its plane.
        if (yPlaneRow == null || yPlaneRow.length != yRowStride)
            yPlaneRow = new byte[yRowStride];
        if (uPlaneRow == null || uPlaneRow.length != uRowStride)
            uPlaneRow = new byte[uRowStride];
        if (vPlaneRow == null || vPlaneRow.length != vRowStride)
            vPlaneRow = new byte[vRowStride];

        byte[] data = yuvFrameBuffer;
        byte[] rowY = yPlaneRow;
        byte[] rowU = uPlaneRow;
        byte[] rowV = vPlaneRow;

        // With no padding and no gaps the whole plane is copied in one bulk read.
        if (yPixStride == 1 && yRowStride == width) {
            // Common case: tightly packed luminance plane
            yBbuf.get(data, pos, width *  height);
            pos += width *  height;
        } else if (yPixStride == 1) {
            // Less common case: each row has padding at the end
            for (int row = 0; row <  height; ++row) {
                // Reading at most the remaining bytes keeps the last row from underflowing when
                // the buffer ends before a full stride.
                yBbuf.get(rowY, 0, Math.min(yRowStride, yBbuf.remaining()));
                System.arraycopy(rowY, 0, data, pos, width);
                pos += width;
            }
        } else {
            // General case: pixels are spread by the pixel stride
            for (int row = 0; row <  height; ++row) {
                yBbuf.get(rowY, 0, Math.min(yRowStride, yBbuf.remaining()));
                for (int col = 0; col <  width; ++col) {
                    data[pos++] = rowY[col * yPixStride];
                }
            }
        }

        // U plane
        if (uPixStride == 1 && uRowStride == width /  2) {
            // A tightly packed chroma plane is a quarter of the pixel count: 640x480 gives 76800
            // bytes.
            int cRequested = width *  height / 4;
            uBbuf.get(data, pos, cRequested);
            pos += cRequested;
        } else if (uPixStride == 1) {
            for (int row = 0; row <  height / 2; ++row) {
                uBbuf.get(rowU, 0, Math.min(uRowStride, uBbuf.remaining()));
                System.arraycopy(rowU, 0, data, pos, width / 2);
                pos += width / 2;
            }
        } else {
            for (int row = 0; row <  height / 2; ++row) {
                // With a pixel stride of 2, column c is byte 2c of the row, so width 640 takes 320
                // bytes from each row.
                uBbuf.get(rowU, 0, Math.min(uRowStride, uBbuf.remaining()));
                for (int col = 0; col <  width / 2; ++col) {
                    data[pos++] = rowU[col * uPixStride];
                }
            }
        }

        // V plane
        if (vPixStride == 1 && vRowStride == width /  2) {
            // The V fast path returns at once, as nothing follows the V plane.
            vBbuf.get(data, pos, width *  height / 4);
            return data;
        }

        if (vPixStride == 1) {
            for (int row = 0; row <  height / 2; ++row) {
                vBbuf.get(rowV, 0, Math.min(vRowStride, vBbuf.remaining()));
                System.arraycopy(rowV, 0, data, pos, width / 2);
                pos += width / 2;
            }
        } else {
            for (int row = 0; row <  height / 2; ++row) {
                vBbuf.get(rowV, 0, Math.min(vRowStride, vBbuf.remaining()));
                for (int col = 0; col <  width / 2; ++col) {
                    data[pos++] = rowV[col * vPixStride];
                }
            }
        }

        // The layout returned is Y, then U, then V, each plane without padding.
        return data;
    }

    /**
     * Null when no preview view is set, which getLifecycleOwner passes on.
     */
    public Context getContext() {
        return previewView != null ? previewView.getContext() : null;
    }

    /**
     * False when either lens is missing or the provider is not yet obtained, since any exception
     * is swallowed.
     */
    public boolean hasFrontAndBackCamera() {
        try {
            if (cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) && cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA))
                return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * True once the provider has been obtained, whether or not use cases are bound.
     */
    public boolean isCameraBound() {
        return (cameraProvider != null);
    }

    /**
     * Without a current activity nothing is requested and neither callback runs.
     */
    private void requestCameraPermission(Runnable onContinue, Runnable onDeny) {
        Vector<String> perms = new Vector<String>();
        perms.add(Manifest.permission.CAMERA);
        if (DialogManager.getInstance().getCurrentActivity() != null)
            ActivityHelper.checkOrRequestPermissions(DialogManager.getInstance().getCurrentActivity(), perms.toArray(new String[0]), cameraPermissionRequest, onContinue, onDeny);
    }

    /**
     * Runs on the UI thread; the snackbar attaches to the video root view, or the window's decor
     * view when that is absent, and offers a settings action; with no activity a toast is shown
     * instead.
     */
    private void showPermissionSnackbar() {
        // show a snack bar informing the user that the permission was denied
        DialogManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity parentActivity = DialogManager.getInstance().getCurrentActivity();
                if (parentActivity != null) {
                    View parentViewForSnack = parentActivity.findViewById(R.id.activity_video_surface_root);
                    if (parentViewForSnack == null)
                        parentViewForSnack = parentActivity.getWindow().getDecorView();
                    Snackbar snack = Snackbar.make(parentViewForSnack, R.string.permission_denied, Snackbar.LENGTH_LONG);
                    snack.setAction(ResourceProvider.getInstance().getString(R.string.settings), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                StringUtils.openAppSettings(TrillianApplication.getInstance());
                            } catch (Throwable ignored) {}
                        }
                    });
                    // allow the message to span up to 10 lines
                    TextView textview = (TextView) snack.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                    textview.setMaxLines(10);
                    snack.show();
                } else
                    Toast.makeText(TrillianApplication.getInstance(), R.string.permission_denied, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Views are stored before the session is checked, so an unbind that follows hides these same
     * views. The provider is fetched only once: its listener runs on the main executor, runs
     * bindCascadeContinuation and then binds, while later calls bind at once and never run the
     * continuation.
     */
    private void bindCameraWhenReady(boolean bClear, final PreviewView _previewView, final ViewGroup _bottomView, ImageView _snapshotView, final ViewGroup _topView, final AVCallStuff.CallInfo _session, final Runnable bindCascadeContinuation) {
        previewView = _previewView;
        topGroup = _topView;
        bottomGroup = _bottomView;
        snapshotImage = _snapshotView;
        if (_session == null || (_session.localVideoWidth <= 0) || (_session.localVideoHeight <= 0) || (_session.localVideoFps <= 0)) {
            unbindCamera();
            return;
        }

        callSession = _session;

        if (cameraProvider == null) {
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());
            cameraProviderFuture.addListener(() -> {
                try {
                    cameraProvider = cameraProviderFuture.get();
                    if (bindCascadeContinuation != null)
                        bindCascadeContinuation.run();
                    bindCameraUseCases(bClear);
                } catch (InterruptedException | ExecutionException e) {
                    // The camera cannot be bound without a provider, so the failure is logged.
                    LogAvCallFile.GetInstance().Write("CaptureVideoStuff camera provider unavailable: " + e);
                }
            }, ContextCompat.getMainExecutor(getContext()));
        }
        else
            bindCameraUseCases(bClear);
    }

    /**
     * Repeats the whole start sequence, permission check included, with the stored views and
     * session; after unbindCamera these are null, so the call ends in another unbind.
     */
    public void refreshCamera(boolean bClear) {
        startCameraWhenReady(bClear, previewView, bottomGroup, snapshotImage, topGroup, callSession, null);
    }

    /**
     * Two modes share one RenderState per slot: with a null ImageView it converts videoFrame into
     * the next bitmap, and with an ImageView it rebuilds bitmaps when needed and shows the last
     * converted one. frameReady makes the two alternate, so a frame arriving before the previous
     * one was shown is not converted. Returns the output bitmap, or null while a size change is
     * pending.
     */
    public Bitmap renderFrameBitmap(AVCallScreenActivity.VideoSlot videoSurfaceType, ImageView pEncodedWithImageView, byte[] videoFrame, int videoFrameWidth, int videoFrameHeight) {
        RenderState renderState = null;

        TrillianApplication ctx = TrillianApplication.getInstance();
        if (videoSurfaceType == AVCallScreenActivity.VideoSlot.kRemoteVideo)
            renderState = remoteRenderState;
        else if (videoSurfaceType == AVCallScreenActivity.VideoSlot.kBigLocalVideoPreview)
            renderState = localRenderState;
        else if (videoSurfaceType == AVCallScreenActivity.VideoSlot.kAvatar)
            renderState = avatarRenderState;

        if (renderScript == null)
            renderScript = RenderScript.create(ctx);

        if (renderState.yuvConverter == null)
            renderState.yuvConverter = ScriptIntrinsicYuvToRGB.create(renderScript, Element.RGBA_8888(renderScript));

        boolean sizeChanged = false;
        // A new size marks the state for rebuild; only the ImageView path clears that, so
        // conversion waits for a display call at the new size.
        if (renderState.cachedWidth != videoFrameWidth || renderState.cachedHeight != videoFrameHeight) {
             sizeChanged = true;
             renderState.needsRebuild = true;
        }

        // Initialize RenderScript resources only when needed
        if (pEncodedWithImageView == null && (renderState.yuvAllocation == null || renderState.yuvAllocation.getType().getX() != videoFrameWidth || renderState.yuvAllocation.getType().getY() != videoFrameHeight)) {
            // Old RenderScript objects are released before ones of the new size are made; a zero
            // or negative size leaves none.
            if (renderState.yuvType != null) {
                renderState.yuvConverter.setInput(null);
                renderState.yuvAllocation.destroy();
                renderState.rgbaAllocation.destroy();
                renderState.yuvType.destroy();
                renderState.rgbaType.destroy();
                renderState.yuvType = null;
                renderState.rgbaType = null;
                renderState.yuvAllocation = null;
                renderState.rgbaAllocation = null;
            }

            if (videoFrameWidth > 0 && videoFrameHeight > 0) {
                // Input is typed as YV12 at the frame size and fed to the intrinsic; output is an
                // RGBA allocation of the same size.
                renderState.yuvType = new Type.Builder(renderScript, Element.U8(renderScript)).setX(videoFrameWidth).setY(videoFrameHeight).setYuvFormat(ImageFormat.YV12).create();
                renderState.yuvAllocation = Allocation.createTyped(renderScript, renderState.yuvType, Allocation.USAGE_SCRIPT);
                renderState.yuvConverter.setInput(renderState.yuvAllocation);
                renderState.rgbaType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(videoFrameWidth).setY(videoFrameHeight).create();
                renderState.rgbaAllocation = Allocation.createTyped(renderScript, renderState.rgbaType, Allocation.USAGE_SCRIPT);
            }
        }

        // Bitmaps are rebuilt only on the ImageView path, when the first bitmap is missing or
        // sized differently.
        if (pEncodedWithImageView != null && (renderState.frames.first == null || renderState.frames.first.getWidth() != videoFrameWidth || renderState.frames.first.getHeight() != videoFrameHeight)) {
            // The replaced set is kept so it can be drawn scaled into the new one and recycled
            // once the new output is displayed.
            renderState.previousBitmaps = renderState.frames;
            renderState.frames = new FrameBitmaps();

            if (videoFrameWidth > 0 && videoFrameHeight > 0) {
                renderState.frames.first = Bitmap.createBitmap(videoFrameWidth, videoFrameHeight, Bitmap.Config.ARGB_8888);
                renderState.frames.second = Bitmap.createBitmap(videoFrameWidth, videoFrameHeight, Bitmap.Config.ARGB_8888);
                renderState.frames.third = Bitmap.createBitmap(videoFrameWidth, videoFrameHeight, Bitmap.Config.ARGB_8888);
                // The counter carries over so the rotation continues where it was.
                renderState.frames.frameCounter = renderState.previousBitmaps.frameCounter;

                if (renderState.previousBitmaps.first != null) {
                    // Copy the previous bitmaps into the new ones
                    Canvas canvas = new Canvas(renderState.frames.first);
                    Rect oldRect = new Rect(0, 0, renderState.previousBitmaps.first.getWidth(), renderState.previousBitmaps.first.getHeight());
                    Rect newRect = new Rect(0, 0, renderState.frames.first.getWidth(), renderState.frames.first.getHeight());
                    canvas.drawBitmap(renderState.previousBitmaps.first, oldRect, newRect, null);
                    canvas = new Canvas(renderState.frames.second);
                    oldRect = new Rect(0, 0, renderState.previousBitmaps.second.getWidth(), renderState.previousBitmaps.second.getHeight());
                    newRect = new Rect(0, 0, renderState.frames.second.getWidth(), renderState.frames.second.getHeight());
                    canvas.drawBitmap(renderState.previousBitmaps.second, oldRect, newRect, null);
                    canvas = new Canvas(renderState.frames.third);
                    oldRect = new Rect(0, 0, renderState.previousBitmaps.third.getWidth(), renderState.previousBitmaps.third.getHeight());
                    newRect = new Rect(0, 0, renderState.frames.third.getWidth(), renderState.frames.third.getHeight());
                    canvas.drawBitmap(renderState.previousBitmaps.third, oldRect, newRect, null);
                    // The scaled copy counts as a ready frame, so the next display call shows it
                    // instead of a blank bitmap.
                    renderState.frameReady = true;
                }
            }

            renderState.cachedWidth = videoFrameWidth;
            renderState.cachedHeight = videoFrameHeight;
            // The cached size is updated only here, which ends the pending size change for both
            // paths.
            renderState.needsRebuild = false;

            sizeChanged = false;
        }

        // Pick the bitmap to convert into and the one to display
        Bitmap output, buffer;
        // Counter 0 fills first and shows third, 1 fills second and shows first, 2 fills third and
        // shows second; after a conversion advances the counter, the shown bitmap is the one just
        // filled and the remaining one is untouched.
        buffer = renderState.frames.first;
        output = renderState.frames.third;
        if (renderState.frames.frameCounter % 3 == 1) {
            buffer = renderState.frames.second;
            output = renderState.frames.first;
        } else if (renderState.frames.frameCounter % 3 == 2) {
            buffer = renderState.frames.third;
            output = renderState.frames.second;
        }

        // Showing clears frameReady so the next frame can be converted, and the replaced set is
        // recycled only after the view holds a new bitmap.
        if (pEncodedWithImageView != null && renderState.frameReady) {
            pEncodedWithImageView.setImageBitmap(output);
            renderState.frameReady = false;

            if (renderState.previousBitmaps.first != null && !renderState.previousBitmaps.first.isRecycled()) {
                renderState.previousBitmaps.first.recycle();
                renderState.previousBitmaps.first = null;
            }
            if (renderState.previousBitmaps.second != null && !renderState.previousBitmaps.second.isRecycled()) {
                renderState.previousBitmaps.second.recycle();
                renderState.previousBitmaps.second = null;
            }
            if (renderState.previousBitmaps.third != null && !renderState.previousBitmaps.third.isRecycled()) {
                renderState.previousBitmaps.third.recycle();
                renderState.previousBitmaps.third = null;
            }
        }

        // Convert YUV data to Bitmap
        if (renderState.yuvAllocation != null && videoFrame != null && buffer != null && buffer.getWidth() == videoFrameWidth && buffer.getHeight() == videoFrameHeight && !sizeChanged && !renderState.needsRebuild && pEncodedWithImageView == null && renderState.yuvAllocation.getType().getX() == videoFrameWidth && renderState.yuvAllocation.getType().getY() == videoFrameHeight && !renderState.frameReady) {
            // Conversion runs only on the null-ImageView path, with allocation and buffer matching
            // the frame size, no pending size change and the previous frame already shown: YUV is
            // copied in, converted, and the RGBA result copied into the buffer bitmap.
            renderState.yuvAllocation.copyFrom(videoFrame);
            renderState.yuvConverter.forEach(renderState.rgbaAllocation);
            renderState.rgbaAllocation.copyTo(buffer);
            if (!renderState.frameReady) {
                // Advancing the counter makes this buffer the next output.
                renderState.frames.frameCounter++;
                renderState.frameReady = true;
            }
        }

        return sizeChanged ? null : output;
    }

    /**
     * Binding happens only after permission is granted, through the UI thread; a denial shows the
     * permission snackbar instead.
     */
    public void startCameraWhenReady(boolean bClear, final PreviewView _previewView, final ViewGroup _bottomView, ImageView _snapshotView, final ViewGroup _topView, final AVCallStuff.CallInfo _session, final Runnable bindCascadeContinuation) {
        final VideoCaptureController c = this;
        ensureCameraPermission(new Runnable() {
            @Override
            public void run() {
                // do this on the main activity thread
                DialogManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        c.bindCameraWhenReady(bClear, _previewView, _bottomView, _snapshotView, _topView, _session, bindCascadeContinuation);
                    }
                });
            }
        });
    }

    public void ensureCameraPermission(final Runnable bindCascadeContinuation) {
        requestCameraPermission(bindCascadeContinuation, new Runnable() {
            @Override
            public void run() {
                showPermissionSnackbar();
            }
        });
    }

    /**
     * The work goes through DialogManager's runOnUiThread. useCasesBound is cleared first so the
     * analyzer drops frames, then all use cases are unbound, the views hidden and forgotten, and
     * the session dropped.
     */
    public void unbindCamera() {
        DialogManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                useCasesBound = false;
                if (cameraProvider != null) {
                    cameraProvider.unbindAll();
                    previewUseCase = null;
                    analysisUseCase = null;
                }
                if (previewView != null) {
                    previewView.setVisibility(View.GONE);
                    bottomGroup.setVisibility(View.GONE);
                    topGroup.setVisibility(View.GONE);
                    previewView = null;
                    topGroup = null;
                    bottomGroup = null;
                    snapshotImage = null;
                }
                callSession = null;
            }
        });
    }
}
