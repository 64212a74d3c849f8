package com.belravo.trillian.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class NewMessageBar extends LinearLayout implements MessageWindows.EventListener {   

    public interface EventListener {
        void OnNewMessageEditOnFocusChange (boolean hasFocus);
        void OnMessageBeforeSending ();
        void OnAudioVideoMessageBeforeSending (String audioVideoFileName);
        boolean OnImageAdd ();
    }  
    
    MessagesViewStuff messagesViewStuff_;
    MessageWindows.MessageWindow wnd_;
    private EventListener eventListener_;
    Activity activity_;
    
    private NewAudioVideoMessageFrameHelperBar newAudioVideoMessageFrameHelperBar_;
    private LinearLayout newMessageBorderGroup_;    
    private ImageButton buttonUrgent_;    

    // For Audio Video recording
    private MediaRecorder mediaRecorderCurrent_ = null;    
    private ParcelFileDescriptor mediaRecorderRecordingPfd_;    
        
    private Camera mediaRecorderCameraCurrent_ = null;
    private CamcorderProfile mediaRecorderProfile_ = null;
    private SurfaceViewExt videoSurfaceView_;
    private TextureViewExt videoTextureView_;
    private ViewGroup videoSurfaceViewContainer_;    
    
    private int orientationDegrees_ = 0;
    private long startRecordingTimestamp_ = 0;  
    
    /**
     * Cache file name and world-readable URI of the recording in progress; null when none is
     * active or setup failed.
     */
    private String mediaRecorderRecordingFilaNameInCache_;
    private String mediaRecorderRecordingWorldReadableUri_;
    
    /**
     * Recording kept back for delayed sending; set by StopAudioRecord and either sent or deleted
     * on a later StopAudioRecord call. Null when nothing is pending.
     */
    private String mediaRecorderRecordingFilaNameInCacheCurrentPending_;
    private String mediaRecorderRecordingWorldReadableUriCurrentPending_;

    private void StartAudioRecord () {
        try {
            if (!newAudioVideoMessageFrameHelperBar_.IsRecording()) {                
                isAwaitingTooltipAutoResetCurIndex_++;
                newAudioVideoMessageFrameHelperBar_.StartRecord(null);
                // Alpha 0 hides the border group while keeping its layout space; it returns to 1
                // when recording finishes.
                newMessageBorderGroup_.setAlpha(0);
                
                try {
                    // Locks the current portrait or landscape orientation while recording, still
                    // allowing the 180-degree sensor flip; StopAudioRecord restores UNSPECIFIED
                    // once recording is finished.
                    if (this.getResources().getConfiguration().orientation == 1)
                        activity_.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    else if (this.getResources().getConfiguration().orientation == 2)
                        activity_.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                catch (Throwable e)
                { }
                
                startRecordingTimestamp_ = System.currentTimeMillis();
                
                JobThreads.Run(new Runnable() {            
                    @Override
                    public void run() {                     
                        try {                     
                            // Re-checked on the worker thread because the recording may have been
                            // stopped between scheduling and running.
                            if (!newAudioVideoMessageFrameHelperBar_.IsRecording ())
                                return;
                            
                            final String filename = "mp4";                    
                            // The cache file is created first so a world-readable URI exists for
                            // the recorder to write into; the returned name is kept to delete the
                            // file later.
                            mediaRecorderRecordingFilaNameInCache_ = AstraAccountProfile.GetInstance().SaveFileToFileCache(new byte[2], 0, 1, filename, false);                                    
                            mediaRecorderRecordingWorldReadableUri_ = AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileNameWorldReadable(mediaRecorderRecordingFilaNameInCache_);      
                                                        
                            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {                            
                                @Override
                                public void run() {
                                    try {                                  
                                        // Any previous recorder and camera are torn down before a
                                        // new recorder claims the microphone. Each step has its
                                        // own try so one failure does not skip the rest; the
                                        // camera is stopped, re-locked, then released.
                                        if (mediaRecorderCurrent_ != null) {
                                            try { mediaRecorderCurrent_.stop (); } catch (Throwable e) { }   
                                        }
                                        if (mediaRecorderCurrent_ != null)
                                            try { mediaRecorderCurrent_.release (); } catch (Throwable e) { }
                                        
                                        mediaRecorderCurrent_ = null;
                                        
                                        if (mediaRecorderCameraCurrent_ != null)
                                            try { mediaRecorderCameraCurrent_.stopPreview (); } catch (Throwable e) { }
                                        if (mediaRecorderCameraCurrent_ != null)
                                            try { mediaRecorderCameraCurrent_.lock (); } catch (Throwable e) { }
                                        if (mediaRecorderCameraCurrent_ != null)
                                            try { mediaRecorderCameraCurrent_.release (); } catch (Throwable e) { }
                                        
                                        mediaRecorderCameraCurrent_ = null;                             
                                        
                                        // "rwt" opens the cache file read-write and truncates it,
                                        // dropping the placeholder bytes written when the file was
                                        // created.
                                        mediaRecorderRecordingPfd_ = TrillianApplication.GetTrillianAppInstance().getContentResolver().openFileDescriptor(Uri.parse(mediaRecorderRecordingWorldReadableUri_), "rwt");
                                        
                                        // MediaRecorder requires this order: audio source, then
                                        // output format, then encoder and output file, then
                                        // prepare, then start; reordering makes a call throw.
                                        mediaRecorderCurrent_ = new MediaRecorder();                                
                                        mediaRecorderCurrent_.setAudioSource(MediaRecorder.AudioSource.MIC);                                            
                                        mediaRecorderCurrent_.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                        mediaRecorderCurrent_.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                                        mediaRecorderCurrent_.setOutputFile(mediaRecorderRecordingPfd_.getFileDescriptor());                                                                    
                                        mediaRecorderCurrent_.prepare();
                                        mediaRecorderCurrent_.start();   
                                        
                                        newAudioVideoMessageFrameHelperBar_.AttachMediaRecorder(mediaRecorderCurrent_);
                                    }
                                    catch (Throwable e) {
                                        if (mediaRecorderCurrent_ != null) {
                                            try { mediaRecorderCurrent_.stop (); } catch (Throwable e1) { }   
                                        }
                                        if (mediaRecorderCurrent_ != null)
                                            try { mediaRecorderCurrent_.release (); } catch (Throwable e1) { }
                                        
                                        mediaRecorderCurrent_ = null;
                                        
                                        if (mediaRecorderRecordingPfd_ != null)
                                            try { mediaRecorderRecordingPfd_.close (); } catch (Throwable e1) { }
                                        
                                        mediaRecorderRecordingPfd_ = null;
                                        
                                        if (mediaRecorderCameraCurrent_ != null)
                                            try { mediaRecorderCameraCurrent_.stopPreview (); } catch (Throwable e1) { }
                                        if (mediaRecorderCameraCurrent_ != null)
                                            try { mediaRecorderCameraCurrent_.lock (); } catch (Throwable e1) { }
                                        if (mediaRecorderCameraCurrent_ != null)
                                            try { mediaRecorderCameraCurrent_.release (); } catch (Throwable e1) { }
                                        
                                        mediaRecorderCameraCurrent_ = null;  
                                        
                                        try {
                                            Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaRecorderRecordingFilaNameInCache_));
                                        }
                                        catch (Throwable e1) { }                                        
                                        mediaRecorderRecordingFilaNameInCache_ = null;
                                        mediaRecorderRecordingWorldReadableUri_ = null;
                                    }
                                }
                            });                    
                        }
                        catch (Throwable e) { }                                    
                    }
                });                
            }
        }
        catch (Throwable e) { }                                  
    }

    /**
     * cancel deletes any recording held for delayed sending; otherwise a held recording is sent
     * now unless delayedSending is set again. delayedSending keeps the new recording as pending
     * instead of sending it.
     */
    private void StopAudioRecord (final boolean cancel, final boolean delayedSending) {  
        if (cancel) {
            String mediaRecorderRecordingFilaNameInCacheCurrent = mediaRecorderRecordingFilaNameInCacheCurrentPending_;
            if (mediaRecorderRecordingFilaNameInCacheCurrent != null) {
                mediaRecorderRecordingFilaNameInCacheCurrentPending_ = null;
                mediaRecorderRecordingWorldReadableUriCurrentPending_ = null;
                
                JobThreads.Run(new Runnable() {            
                    @Override
                    public void run() {                     
                        try {
                            Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaRecorderRecordingFilaNameInCacheCurrent));                        
                        }
                        catch (Throwable e1) { }   
                    }
                });
            }
        }
        // A recording held from an earlier delayed stop is sent here when this stop is not itself
        // delayed.
        final String mediaRecorderRecordingWorldReadableUriCurrent = mediaRecorderRecordingWorldReadableUriCurrentPending_;
        if (mediaRecorderRecordingWorldReadableUriCurrent != null && !delayedSending) {
            try {
                if (eventListener_ != null)
                    eventListener_.OnAudioVideoMessageBeforeSending (mediaRecorderRecordingWorldReadableUriCurrent);
            }
            catch (Throwable e) { }
            
            JobThreads.Run(new Runnable() {            
                @Override
                public void run() {            
                    try {
                        if (wnd_ != null) {
                            messagesViewStuff_.SetMediaFilesAutoPlayFeature (true);
                            
                            SendMediaObject(mediaRecorderRecordingWorldReadableUriCurrentPending_, mediaRecorderRecordingFilaNameInCacheCurrentPending_, "audio/mp4", IsUrgentState ());
                        }
                    }
                    catch (Throwable e1) { }
                    
                    // Cleared on the worker thread after sending, so a failed send is not retried.
                    mediaRecorderRecordingWorldReadableUriCurrentPending_ = null;
                    mediaRecorderRecordingFilaNameInCacheCurrentPending_ = null;
                }
            });
        }          
        // The recording UI is finished unless the recording is kept for delayed sending
        final boolean finishRecording = !delayedSending || cancel;
        
        newAudioVideoMessageFrameHelperBar_.StopRecord(finishRecording);
        videoSurfaceViewContainer_.setVisibility(View.GONE);
        // Clears the surface-creation callback that SetUpCameraAndSurfaceView may have registered
        // on each view.
        if (videoSurfaceView_ != null)
            videoSurfaceView_.RunOnSurfaceCreation(null);
        if (videoTextureView_ != null)
            videoTextureView_.RunOnSurfaceCreation(null);
        
        // The orientation lock and the hidden message border stay in place while a recording is
        // held for delayed sending.
        if (finishRecording) {            
            try {
                activity_.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);                            
            }
            catch (Throwable e)
            { }
            newMessageBorderGroup_.setAlpha(1);
        }
        
        // Recordings of 500 ms or less count as cancelled, e.g. a stop 400 ms after start discards
        // the file. This is measured before the one-second wait below, so that wait does not
        // count.
        boolean tooShort = (System.currentTimeMillis() - this.startRecordingTimestamp_ <= 500);       
        boolean toCancel = cancel || tooShort;
        if (finishRecording && !toCancel && IsUrgentState () != 0) { // only doing the set urgent status at this stage if sending step immediately
            buttonUrgent_.callOnClick();
        }
        final boolean toCancelFinal = toCancel;
        JobThreads.Run(new Runnable() {
            @Override
            public void run() {  
                // Snapshot the current recording into locals before clearing the fields, so the
                // later stages keep working on this file even if a new recording starts and
                // refills the fields.
                String fileNameForLater = mediaRecorderRecordingFilaNameInCache_;
                String mediaRecorderRecordingWorldReadableUriCurrent = mediaRecorderRecordingWorldReadableUri_;
                
                if (mediaRecorderRecordingWorldReadableUriCurrent != null && !toCancelFinal && delayedSending) {
                    mediaRecorderRecordingWorldReadableUriCurrentPending_ = mediaRecorderRecordingWorldReadableUriCurrent;
                    mediaRecorderRecordingFilaNameInCacheCurrentPending_ = fileNameForLater;
                }                
                
                mediaRecorderRecordingFilaNameInCache_ = null;
                mediaRecorderRecordingWorldReadableUri_ = null;                                                                           
                
                // The recorder is stopped only about 1000 ms after the stop request, so audio
                // keeps being captured for that extra second.
                Utils.Wait(1000);
                
                ActivityQueue.GetInstance().PostToUIThread(new Runnable() {                
                    @Override
                    public void run() {
                        // Stopping and releasing happen on the UI thread, where the recorder was
                        // created and started.
                        if (mediaRecorderCurrent_ != null) {
                            try { mediaRecorderCurrent_.stop (); } catch (Throwable e1) { }   
                        }
                        if (mediaRecorderCurrent_ != null)
                            try { mediaRecorderCurrent_.release (); } catch (Throwable e1) { }
                        
                        if (mediaRecorderRecordingPfd_ != null)
                            try { mediaRecorderRecordingPfd_.close (); } catch (Throwable e1) { }
                        
                        mediaRecorderRecordingPfd_ = null;                               
                        
                        mediaRecorderCurrent_ = null;                                
                        
                        if (mediaRecorderCameraCurrent_ != null)
                            try { mediaRecorderCameraCurrent_.stopPreview (); } catch (Throwable e1) { }
                        if (mediaRecorderCameraCurrent_ != null)
                            try { mediaRecorderCameraCurrent_.lock (); } catch (Throwable e1) { }
                        if (mediaRecorderCameraCurrent_ != null)
                            try { mediaRecorderCameraCurrent_.release (); } catch (Throwable e1) { }
                        
                        mediaRecorderCameraCurrent_ = null;  
                        
                        // The listener is told about a send only when this recording goes out
                        // immediately.
                        if (!delayedSending && !toCancelFinal) {
                            try {
                                if (eventListener_ != null)
                                    eventListener_.OnAudioVideoMessageBeforeSending (mediaRecorderRecordingWorldReadableUriCurrent);
                            }
                            catch (Throwable e) { }
                        }
                        
                        JobThreads.Run(new Runnable() {                
                            @Override
                            public void run() {                
                                // Cancelled or too-short recordings are deleted on a worker thread
                                // rather than the UI thread.
                                if (toCancelFinal) {
                                    try {
                                        Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(fileNameForLater));                                
                                    }
                                    catch (Throwable e2) { }
                                }
                                else if (!delayedSending && !toCancelFinal && wnd_ != null) {
                                    messagesViewStuff_.SetMediaFilesAutoPlayFeature (true);
                                    
                                    SendMediaObject(mediaRecorderRecordingWorldReadableUriCurrent, fileNameForLater, "audio/mp4", IsUrgentState ());
                                }                                
                            }
                        });
                    }
                });                                
            }
        });
    }

    private int isAwaitingTooltipAutoResetCurIndex_ = 0;        
    
    /**
     * Releases any open camera, opens the front camera or falls back to the default one, sizes and
     * rotates the preview, then attaches it to whichever preview view exists. callOnSurfaceReady
     * runs at once if that view's surface already exists, otherwise on its creation; on any
     * failure the camera is released and left null.
     */
    private void SetUpCameraAndSurfaceView (final Runnable callOnSurfaceReady) {
        try {
            if (mediaRecorderCameraCurrent_ != null)
                try { mediaRecorderCameraCurrent_.stopPreview (); } catch (Throwable e) { }
            if (mediaRecorderCameraCurrent_ != null)
                try { mediaRecorderCameraCurrent_.lock (); } catch (Throwable e) { }
            if (mediaRecorderCameraCurrent_ != null)
                try { mediaRecorderCameraCurrent_.release (); } catch (Throwable e) { }
            mediaRecorderCameraCurrent_ = null;
            
            mediaRecorderCameraCurrent_ = CameraHelper.getDefaultFrontFacingCameraInstance(); 
            int cameraId = CameraHelper.getDefaultFrontFacingCameraInstanceId();
            if (mediaRecorderCameraCurrent_ == null) {
                mediaRecorderCameraCurrent_ = CameraHelper.getDefaultCameraInstance();
                cameraId = CameraHelper.getDefaultCameraInstanceId();
            }

            Camera.CameraInfo info = CameraHelper.GetCameraInfo(cameraId);
            
            // The low-quality profile supplies the target frame size for choosing a preview size;
            // its container and codecs are overridden to MPEG-4, AAC and H.264.
            mediaRecorderProfile_ = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
            mediaRecorderProfile_.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
            mediaRecorderProfile_.audioCodec = MediaRecorder.AudioEncoder.AAC;
            mediaRecorderProfile_.videoCodec = MediaRecorder.VideoEncoder.H264;
            
            Camera.Parameters parameters = mediaRecorderCameraCurrent_.getParameters();
            Camera.Size pickedPreviewSize = CameraHelper.getOptimalPreviewSize(parameters.getSupportedPreviewSizes(), 
                                                                               mediaRecorderProfile_.videoFrameWidth, 
                                                                               mediaRecorderProfile_.videoFrameHeight);
            
            // Rounds orientationDegrees_ to the nearest multiple of 90, e.g. 130 gives (175 / 90)
            // * 90 = 90 and 140 gives 180; values from 315 up give 360, which the % 360 below
            // folds back to 0.
            int useOrientationDegrees = ((orientationDegrees_ + 45) / 90) * 90;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                int camOrientation = (info.orientation - useOrientationDegrees + 360) % 360;
            }
            
            if (videoSurfaceView_ != null) {
                ViewGroup.LayoutParams videoSurfaceViewContainerLayoutParams = videoSurfaceView_.getLayoutParams();
                // Configuration orientation 1 is portrait and 2 is landscape. The view keeps the
                // preview size only when its long side already matches the screen's long side;
                // otherwise width and height are swapped, e.g. a 320x240 preview in portrait gets
                // a 240-wide, 320-tall view.
                if ((TrillianApplication.GetTrillianAppInstance().getResources().getConfiguration().orientation == 1 && pickedPreviewSize.width < pickedPreviewSize.height) ||
                    (TrillianApplication.GetTrillianAppInstance().getResources().getConfiguration().orientation == 2 && pickedPreviewSize.width > pickedPreviewSize.height)) {
                    videoSurfaceViewContainerLayoutParams.width = pickedPreviewSize.width;    
                    videoSurfaceViewContainerLayoutParams.height = pickedPreviewSize.height;
                }
                else {
                    videoSurfaceViewContainerLayoutParams.width = pickedPreviewSize.height;    
                    videoSurfaceViewContainerLayoutParams.height = pickedPreviewSize.width;
                }
                videoSurfaceView_.setLayoutParams(videoSurfaceViewContainerLayoutParams);
            }
            
            // The JPEG/recording rotation adds the sensor mounting angle to the rounded device
            // angle, e.g. sensor 270 with device 90 gives (270 + 90) % 360 = 0.
            parameters.setRotation((info.orientation + useOrientationDegrees) % 360);
            int degrees = 0;
            switch (activity_.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0: degrees = 0; break;
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }
            int result;
            // Front cameras are mirrored, so the sum is negated; e.g. sensor 270 on a display
            // rotated 90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0. A back camera at 90
            // on an unrotated display gives (90 - 0 + 360) % 360 = 90.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }
            mediaRecorderCameraCurrent_.setDisplayOrientation(result);
            
            parameters.setPreviewSize(pickedPreviewSize.width, pickedPreviewSize.height);
            parameters.set("cam_mode", 1);
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            
            mediaRecorderCameraCurrent_.setParameters(parameters);
            
            if (videoSurfaceView_ != null) {
                if (videoSurfaceView_.IsSurfaceCreated()) {
                    // The preview is attached only when both the view and its container are
                    // visible, but the callback runs either way.
                    if (videoSurfaceView_.getVisibility() == View.VISIBLE && videoSurfaceViewContainer_.getVisibility() == View.VISIBLE)
                        mediaRecorderCameraCurrent_.setPreviewDisplay(videoSurfaceView_.getHolder());   
                    if (callOnSurfaceReady != null)
                        callOnSurfaceReady.run();   
                }
                else {
                    // The surface does not exist yet, so attaching the preview and running the
                    // callback wait until it is created.
                    videoSurfaceView_.RunOnSurfaceCreation(new Runnable() {                
                        @Override
                        public void run() {
                            try {
                                if (videoSurfaceView_.getVisibility() == View.VISIBLE && videoSurfaceViewContainer_.getVisibility() == View.VISIBLE)
                                    mediaRecorderCameraCurrent_.setPreviewDisplay(videoSurfaceView_.getHolder());
                                if (callOnSurfaceReady != null)
                                    callOnSurfaceReady.run();
                            }
                            catch (Throwable e) { }   
                        }
                    });
                }
            }
            if (videoTextureView_ != null) {
                if (videoTextureView_.isAvailable()) {
                    if (videoTextureView_.getVisibility() == View.VISIBLE && videoSurfaceViewContainer_.getVisibility() == View.VISIBLE)
                        mediaRecorderCameraCurrent_.setPreviewTexture(videoTextureView_.getSurfaceTexture());
                    if (callOnSurfaceReady != null)
                        callOnSurfaceReady.run();     
                }
                else {
                    videoTextureView_.RunOnSurfaceCreation(new Runnable() {     
                            @Override
                            public void run() {
                                try {
                                    if (videoTextureView_.getVisibility() == View.VISIBLE && videoSurfaceViewContainer_.getVisibility() == View.VISIBLE)
                                        mediaRecorderCameraCurrent_.setPreviewTexture(videoTextureView_.getSurfaceTexture());
                                    if (callOnSurfaceReady != null)
                                        callOnSurfaceReady.run();
                                }
                                catch (Throwable e) { }   
                            }
                        });   
                }
            }
        }
        catch (Throwable e) {
            if (mediaRecorderCameraCurrent_ != null)
                try { mediaRecorderCameraCurrent_.release (); } catch (Throwable e1) { }
            mediaRecorderCameraCurrent_ = null;
        }           
    }

}
