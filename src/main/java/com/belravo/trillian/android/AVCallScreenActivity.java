/*
 * Runs the full-screen audio/video call screen. It resolves a call from the "callUUID" intent
 * extra, listens to that call, and rebuilds the visible controls in updateUi whenever the call
 * state, the layout or the rotation changes. Decoded frames arrive through the static push methods
 * and are rendered into one of three ImageViews chosen by VideoSlot. Each slot's VideoViewState
 * caches the last geometry, so pushVideoFrame recomputes the display Matrix only when a frame's
 * size, flags or view size changed. The nested RootView re-lays out the floating self-view and the
 * sliding bottom bar, and its TouchDragHandler drags that bar; AudioVisualizationRing pulses
 * around the avatar during audio-only calls, while picture-in-picture entry, exit and parameters
 * follow the same call flags.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.app.PictureInPictureUiState;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Rational;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.camera.view.PreviewView;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.core.widget.TextViewCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Implements CallInfoListener so the call object can push status text into statusTextView through
 * onCallInfoChanged. The listener is added from loadCallFromIntent and from updateUi in the
 * connected and held states. It is removed on pause, on PiP entry and in the ended states.
 */
public class AVCallScreenActivity extends BaseActivity implements AVCallStuff.CallInfo.CallInfoListener {

    /**
     * Both dialog ids are taken from ActivityQueue.nextRequestCode once, when the class loads, and
     * are passed to requestDialog for the rating dialog and the permission dialog.
     */
    private static final int feedbackDialogId = ActivityQueue.nextRequestCode();
    private static final int permissionDialogId = ActivityQueue.nextRequestCode();
    final boolean debugEnabled;
    final boolean traceEnabled;
    /**
     * Only the RGB bits of this value are used; the floating panel's touch listener masks it with
     * 0xffffff before setting the overlay colour.
     */
    private int dragOverlayColor;
    /**
     * Each VideoViewState remembers the frame size, rotation, flip flags, fill mode and view size
     * last used for its slot's Matrix. The remote slot, the big local preview slot and the avatar
     * slot each have their own instance.
     */
    private VideoViewState remoteVideoState;
    private VideoViewState localVideoState;
    private VideoViewState avatarVideoState;
    /**
     * Toggled by a double tap and copied into the fitCenter flag of the remote and local states.
     * There, true selects the scale that fills the view (Math.max) and false the scale that fits
     * the whole frame (Math.min).
     */
    private boolean videoFlipped;
    private ViewGroup rootContainer;
    private int topMarginBase;
    private ViewGroup topLabelGroup;
    private ViewGroup leftLabelGroup;
    private int topMarginBaseSecondary;
    private ViewGroup rightLabelGroup;
    private View footerDivider;
    /**
     * Floating panel margins. RootView.onLayout recomputes the expanded pair from the header,
     * status-bar spacer and bottom panel heights plus the base margin, while onCreate fixes the
     * collapsed pair. All four stay -1 until onCreate copies the panel's left margin into them.
     */
    private int expandedTopMargin;
    private int expandedBottomMargin;
    private int collapsedTopMargin;
    private int collapsedBottomMargin;
    /**
     * marginBase and marginBaseCopy hold the panel's original leftMargin. They serve as the gap
     * kept between the floating panel and the header and bottom bars.
     */
    private int marginBase;
    private int marginBaseCopy;
    /**
     * Set to minus the panel's measured width on every touch of the panel. Its absolute value
     * sizes marginOffset in the snap animation.
     */
    private int dragOffsetX;
    /**
     * Margin on which the snap animation settles the panel's left and right margins.
     */
    private int dragTargetBase;
    /**
     * Height of the bottom panel that stays on screen when the bar is shown collapsed.
     * RootView.onLayout sets it from the bottom edge of topLabelGroup.
     */
    private int panelBottomY;
    /**
     * True while the full-screen local preview shrinks into the floating panel. It blocks a second
     * swap from starting, and other views read it through isVideoSwappingFor.
     */
    private boolean videoSwapping;
    /**
     * Makes the bottom bar's one-time collapse, on the first connected pass with local video,
     * happen once per connection attempt. The connecting states reset it.
     */
    private boolean autoExpandDone;
    private String callTargetId;
    /**
     * When true, the next RootView.onLayout shows the bottom bar in its collapsed state and then
     * clears this flag.
     */
    private boolean firstLayoutPending;
    /**
     * Holds the collapsed argument of the last animateBottomBar call. RootView.onLayout passes it
     * back when it re-applies the bar state.
     */
    private boolean bottomBarAnimating;
    /**
     * Time at which the bar was last shown in the connected state. The delayed hide fires only if
     * this is still non-zero and at least 9.5 seconds old, and hiding the bar sets it to 0.
     */
    private long autoHideTime;
    /**
     * Whether the floating self-view is shrunk into localVideoButton. It is mirrored into
     * callInfo.localVideoMuteNotified, so updateUi can restore the choice on a recreated screen.
     */
    private boolean floatingPanelHidden;
    /**
     * Hidden state saved on PiP entry and restored on exit, because PiP forces the panel hidden.
     */
    private boolean wasFloatingBeforePip;
    private boolean floatingPanelDefault;
    /**
     * Set in onResume. onDestroy reopens the call screen only while this is still false.
     */
    private boolean leavingForResult;

    /**
     * avatarBitmap is the contact avatar after StringUtils.transformBitmap; avatarView draws it
     * full screen when no video shows. previousAvatarBitmap is the source it came from, so the
     * transform runs again only when the loaded avatar changes.
     */
    private Bitmap avatarBitmap;
    private Bitmap previousAvatarBitmap;

    private ContactList.Contact contactEntry;

    private ImageView avatarView;

    private ContactListTreeHelper.StatusIcon statusIcon;

    /**
     * Identifier of the call this screen shows. It is compared with the intent extra so the
     * CallInfo lookup is skipped when the same call is delivered again.
     */
    private String callUUID;

    /**
     * Shared call record. Besides its state, this screen reads and writes several of its flags:
     * videoStarted, feedbackShown, localVideoMuteNotified, and four flags that store the floating
     * panel's corner.
     */
    AVCallStuff.CallInfo callInfo;

    private ContactListTreeHelper.AvatarImageView avatarImage;

    private ImageView remoteVideoView;

    private ImageView localPreviewView;

    private ViewGroup bottomPanel;

    private TextView statusTextView;

    private ContentLoadingProgressBar progressBar;

    private AppCompatImageButton minimizeButton;

    private AppCompatImageButton muteAudioButton;

    AppCompatImageButton speakerButton;

    private AppCompatImageButton endCallButton;

    private AppCompatImageButton declineButton;
    private AppCompatImageButton acceptButton;
    private AppCompatImageButton muteVideoButton;
    private AppCompatImageButton flipCameraButton;
    private AppCompatImageButton closeButton;
    private AppCompatImageButton callButton;
    private AudioVisualizationRing audioRing;
    private View connectingGroup;
    private View callControlsGroup;
    private View incomingGroup;
    private View connectedGroup;
    private View reconnectingGroup;
    private TextView nameTextView;
    private View reconnectingLabel;
    private View cameraControlsGroup;
    private AppCompatImageButton flipVideoButton;
    /**
     * Draggable self-view container. It is positioned by RelativeLayout align-parent rules plus
     * margins, and its corner rules are copied into callInfo after each snap.
     */
    private ViewGroup floatingVideoPanel;
    private ViewGroup localVideoFrame;
    private View dragLeftHandle;
    private View dragRightHandle;
    private View videoHintGroup;
    private View cameraHintGroup;
    private ViewGroup midPanel;
    private ViewGroup headerPanel;
    private View statusBarSpacer;
    private TextView secondaryStatusView;
    private View bottomSpacer;
    private PreviewView previewView;
    private ImageView cameraFlipImage;
    private AppCompatImageButton localVideoButton;
    private View pipIconGroup;
    private TextView pipStatusView;
    private View pipSubtitleLayer;
    private CenteredImageTextButton muteLabelButton;
    private View sideGroup;
    private CenteredImageTextButton flipLabelButton;
    private CenteredImageTextButton speakerLabelButton;
    private CenteredImageTextButton holdLabelButton;
    private AppCompatImageButton speakerVideoButton;

    private View ringingGroup;

    private View holdGroup;
    /**
     * updateUi sets this to whether the avatar background is showing. While it is true, a double
     * tap leaves the video scale unchanged.
     */
    private boolean inPipAnimation;
    private long pipEnterTime;

    /**
     * Set when the call ended. The feedback dialog's dismiss listener finishes the activity only
     * if this is still set.
     */
    private boolean pendingFinish;
    /**
     * Set when feedback is due while in PiP. onResume shows the rating dialog once openCallScreen
     * has brought the screen back.
     */
    private boolean pendingFeedback;

    public AVCallScreenActivity() {
        this.debugEnabled = false;
        this.traceEnabled = false;
        this.dragOverlayColor = -48357858;
        this.remoteVideoState = new VideoViewState();
        this.localVideoState = new VideoViewState();
        this.avatarVideoState = new VideoViewState();
        this.videoFlipped = false;
        this.expandedTopMargin = -1;
        this.expandedBottomMargin = -1;
        this.collapsedTopMargin = -1;
        this.collapsedBottomMargin = -1;
        this.marginBase = -1;
        this.marginBaseCopy = -1;
        this.dragOffsetX = 0;
        this.dragTargetBase = -1;
        this.panelBottomY = 0;
        this.videoSwapping = false;
        this.autoExpandDone = false;
        this.firstLayoutPending = true;
        this.bottomBarAnimating = false;
        this.autoHideTime = 0L;
        this.floatingPanelHidden = false;
        this.wasFloatingBeforePip = false;
        this.floatingPanelDefault = true;
        this.leavingForResult = false;
        this.pendingFinish = false;
        this.inPipAnimation = false;
        this.pendingFeedback = false;
        this.pipEnterTime = 0L;
    }

    /**
     * Entry point for decoded remote frames. It forwards them to pushVideoFrame with the remote
     * slot, where frames with a null call id are dropped.
     */
    public static void pushRemoteVideoFrame(final String remoteCallUUID, final byte[] nv21Frame, final int width, final int height, final boolean localFlipped, final boolean remoteFlipped, final int rotation) {
        pushVideoFrame(VideoSlot.kRemoteVideo, remoteCallUUID, nv21Frame, width, height, localFlipped, remoteFlipped, rotation);
    }

    /**
     * Can be called from any thread. The frame bytes go to VideoCaptureController at once, and the
     * view update is posted to ActivityQueue. The posted step acts only when the current call
     * screen shows the same call id and canShowCallUi is true.
     */
    public static void pushVideoFrame(final VideoSlot slot, final String frameCallUUID, final byte[] nv21Frame, final int width, final int height, final boolean localFlipped, final boolean remoteFlipped, final int rotation) {
        if (frameCallUUID == null) {
            return;
        }
        // This first call passes no view, only the NV21 bytes. A null result is taken to mean
        // there was no earlier frame, which later forces the Matrix to be rebuilt even if every
        // cached value matches.
        final boolean noPreviousFrame = VideoCaptureController.getInstance().renderFrameBitmap(slot, null, nv21Frame, width, height) == null;
        ActivityQueue.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // The activity is looked up again when the runnable runs, because the screen may
                // have closed or switched calls since the frame arrived.
                AVCallScreenActivity currentActivity = AVCallStuff.GetInstance().GetCurrentAVCallScreenActivity();
                if (currentActivity != null && StringUtils.stringsEqual(currentActivity.callInfo.callUUID, frameCallUUID) && currentActivity.canShowCallUi()) {
                    ImageView imageView;
                    VideoViewState videoViewState;
                    if (slot == VideoSlot.kRemoteVideo) {
                        imageView = currentActivity.remoteVideoView;
                        videoViewState = currentActivity.remoteVideoState;
                    } else if (slot == VideoSlot.kBigLocalVideoPreview) {
                        imageView = currentActivity.localPreviewView;
                        videoViewState = currentActivity.localVideoState;
                    } else if (slot == VideoSlot.kAvatar) {
                        imageView = currentActivity.avatarView;
                        videoViewState = currentActivity.avatarVideoState;
                    } else {
                        videoViewState = null;
                        imageView = null;
                    }
                    // The view's current measured size is part of the comparison, so a layout
                    // change alone also triggers a new transform.
                    int measuredWidth = imageView.getMeasuredWidth();
                    int measuredHeight = imageView.getMeasuredHeight();
                    // Compares every Matrix input with the slot's cached state. For example, a
                    // 640x480 frame arriving after 480x640 frames, or the rotation going from 0 to
                    // 1, marks the frame as changed.
                    boolean changed = !(localFlipped == videoViewState.flippedHorizontally && remoteFlipped == videoViewState.mirrored
                            && rotation == videoViewState.rotation && currentActivity.videoFlipped == videoViewState.fitCenter
                            && videoViewState.viewWidth == measuredWidth && videoViewState.viewHeight == measuredHeight
                            && videoViewState.frameWidth == width && videoViewState.frameHeight == height);
                    // This second call passes the view and no bytes, so the frame stored a moment
                    // ago is drawn into the ImageView.
                    VideoCaptureController.getInstance().renderFrameBitmap(slot, imageView, null, width, height);
                    if (noPreviousFrame) {
                        changed = true;
                    }
                    boolean update = true;
                    // The tag marks a view that has shown its first frame. That first frame
                    // switches the view to MATRIX scaling and always updates. onPause clears the
                    // remote view's tag, so the next remote frame starts over.
                    if (imageView.getTag() == null) {
                        imageView.setTag(new Object());
                        imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    } else {
                        update = changed;
                    }
                    // The new geometry is stored before applyVideoTransformFor reads it. The PiP
                    // parameters are refreshed too, because their aspect ratio comes from the
                    // remote frame size.
                    if (update) {
                        videoViewState.flippedHorizontally = localFlipped;
                        videoViewState.mirrored = remoteFlipped;
                        videoViewState.rotation = rotation;
                        videoViewState.fitCenter = currentActivity.videoFlipped;
                        videoViewState.viewWidth = measuredWidth;
                        videoViewState.viewHeight = measuredHeight;
                        videoViewState.frameWidth = width;
                        videoViewState.frameHeight = height;
                        applyVideoTransformFor(slot, currentActivity, false);
                        currentActivity.updatePipParams();
                    }
                }
            }
        });
    }

    /**
     * Local camera frames are drawn into the big preview only while isVideoCallActive holds for
     * the screen's call: an outgoing video call that has not yet received remote video. Outside
     * that phase this method ignores them.
     */
    public static void pushLocalVideoFrame(final String capturedCallUUID, final byte[] nv21Frame, final int width, final int height, final boolean localFlipped, final boolean remoteFlipped, final int rotation) {
        if (capturedCallUUID == null) {
            return;
        }
        ActivityQueue.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Only the top activity is checked, so frames are skipped while another screen
                // covers the call screen.
                if (ActivityQueue.getInstance().getTopActivity() instanceof AVCallScreenActivity) {
                    AVCallScreenActivity currentActivity = (AVCallScreenActivity) ActivityQueue.getInstance().getTopActivity();
                    if (isVideoCallActive(currentActivity.callInfo)) {
                        // videoStarted records that the full-screen preview has been shown.
                        // updateUi later uses it to start the animation that shrinks the preview
                        // into the floating panel.
                        currentActivity.callInfo.videoStarted = true;
                        if (currentActivity.localPreviewView.getVisibility() != 0) {
                            currentActivity.localPreviewView.setVisibility(View.VISIBLE);
                        }
                        pushVideoFrame(VideoSlot.kBigLocalVideoPreview, capturedCallUUID, nv21Frame, width, height, localFlipped, remoteFlipped, rotation);
                    }
                }
            }
        });
    }

    /**
     * Opens the call screen for a call, with no extra intent data.
     */
    public static void launch(String callUUID) {
        launchWithExtras(callUUID, null);
    }

    /**
     * The show is posted through ActivityQueue rather than started directly. The extras are added
     * after callUUID, so a bundle carrying its own callUUID key replaces the given id.
     */
    public static void launchWithExtras(final String callUUID, final Bundle extras) {
        ActivityQueue.getInstance().post(new Runnable() {
            @Override
            public void run() {
                ActivityQueue.postShowActivity(AVCallScreenActivity.class, false, new ActivityQueue.IntentConfigurer() {
                    @Override
                    public void configure(Intent intent) {
                        intent.putExtra("callUUID", callUUID);
                        if (extras != null) {
                            intent.putExtras(extras);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets a 50dp square with 10dp padding; on a screen with 3 pixels per dp that is 150px with
     * 30px padding. The accept button also resizes its progress spinner to the same square. The
     * speaker button gets 12dp (36px) padding instead, so its icon draws smaller.
     */
    private void sizeLargeButton(View viewIds) {
        viewIds.getLayoutParams().width = (int) ResourceProvider.getInstance().dpToPx(50.0f);
        viewIds.getLayoutParams().height = (int) ResourceProvider.getInstance().dpToPx(50.0f);
        int padding = (int) ResourceProvider.getInstance().dpToPx(10.0f);
        if (viewIds == acceptButton) {
            progressBar.getLayoutParams().width = viewIds.getLayoutParams().width;
            progressBar.getLayoutParams().height = viewIds.getLayoutParams().height;
            progressBar.requestLayout();
        } else if (viewIds == speakerButton) {
            padding = (int) ResourceProvider.getInstance().dpToPx(12.0f);
        }
        viewIds.setPadding(padding, padding, padding, padding);
        viewIds.requestLayout();
    }

    /**
     * 35dp square with 7dp padding, used for the minimize button and for the buttons on the
     * floating panel.
     */
    private void sizeSmallButton(View viewIds) {
        viewIds.getLayoutParams().width = (int) ResourceProvider.getInstance().dpToPx(35.0f);
        viewIds.getLayoutParams().height = (int) ResourceProvider.getInstance().dpToPx(35.0f);
        int padding = (int) ResourceProvider.getInstance().dpToPx(7.0f);
        viewIds.setPadding(padding, padding, padding, padding);
        viewIds.requestLayout();
    }

    /**
     * Passes the contact's display text and name to CountryDialCodes.formatInternational. It needs
     * contactEntry, which loadCallFromIntent always sets, falling back to a placeholder contact
     * when needed.
     */
    private String getDisplayName() {
        return CountryDialCodes.formatInternational(this.contactEntry.getDisplayText(), this.contactEntry.getName());
    }

    /**
     * True when the call screen shows this call with its local video panel hidden.
     */
    public static boolean isLocalVideoHidden(AVCallStuff.CallInfo info) {
        AVCallScreenActivity activity = AVCallStuff.GetInstance().GetCurrentAVCallScreenActivity();
        return activity != null && activity.callInfo == info && activity.isFloatingPanelHidden();
    }

    /**
     * True only while local video is on (neither muted nor paused) and no remote video has been
     * received yet. The call must also be connecting outgoing, waiting for its first byte as the
     * caller, or connected as the caller with videoStarted set. An exception while reading the
     * fields gives false.
     */
    public static boolean isVideoCallActive(AVCallStuff.CallInfo callState) {
        if (callState != null) {
            try {
                AVCallStuff.CallState state = callState.state;
                if ((state == AVCallStuff.CallState.kConnectingOutgoing
                        || state == AVCallStuff.CallState.kWaitingForFirstByte && !callState.isIncoming
                        || state == AVCallStuff.CallState.kConnected && !callState.isIncoming && callState.videoStarted)
                        && !callState.localVideoMuted && !callState.localVideoPaused && !callState.remoteVideoReceived) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * True when remote video is unmuted and received, or when local video is unmuted; false when
     * there is no call. It gates frame rendering and hiding the bar.
     */
    private boolean canShowCallUi() {
        AVCallStuff.CallInfo callSession = this.callInfo;
        if (callSession == null) {
            return false;
        }
        return !callSession.remoteVideoMuted && callSession.remoteVideoReceived || !callSession.localVideoMuted;
    }

    /**
     * Hides only the TextView grandchildren of topLabelGroup, leaving their sibling views as they
     * are. Direct children of the group are never changed.
     */
    private void hideAllLabels() {
        ViewGroup viewGroup = this.topLabelGroup;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup2 = (ViewGroup) view;
                for (int j = 0; j < viewGroup2.getChildCount(); j++) {
                    View view2 = viewGroup2.getChildAt(j);
                    if (view2 instanceof TextView) {
                        view2.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Shows the group if any child except the last is not GONE, and hides it otherwise; the last
     * child never counts. For example, with three children where only the third is visible, the
     * group becomes GONE.
     */
    private void updateGroupVisibility(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount() - 1; i++) {
            if (viewGroup.getChildAt(i).getVisibility() != View.GONE) {
                if (viewGroup.getVisibility() != View.VISIBLE) {
                    viewGroup.setVisibility(View.VISIBLE);
                    return;
                }
                return;
            }
        }
        if (viewGroup.getVisibility() != View.GONE) {
            viewGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on attach, on a new intent and on resume. It resolves callInfo and the contact, then
     * refreshes the UI and registers the listener.
     */
    private void loadCallFromIntent() {
        String incomingCallUUID = getIntent().getStringExtra("callUUID");
        // The CallInfo lookup runs again only when the intent carries a different id from the one
        // already loaded.
        if (this.callUUID == null || !StringUtils.stringsEqual(incomingCallUUID, this.callUUID)) {
            this.callInfo = AVCallStuff.GetInstance().GetCallInfoByCallUUID(incomingCallUUID);
            this.callUUID = incomingCallUUID;
        }
        // For an unknown call the screen finishes. If it was the only screen in the queue's stack,
        // the initial loading screen is shown so some screen remains.
        if (this.callInfo == null) {
            finish();
            if (ActivityQueue.getInstance().getStackSize() <= 1) {
                ActivityQueue.showActivityDirect(InitialAppLoadingScreen.class, true, null);
            }
            return;
        }
        this.callTargetId = this.callInfo.username;
        this.contactEntry = AVCallStuff.GetCLEntry(this.callTargetId);
        this.audioRing.callInfo = this.callInfo;
        // When the contact list has no entry, a placeholder contact is built from the username
        // with status "offline", so getDisplayName and bindContactHeader have data.
        if (this.contactEntry == null) {
            this.contactEntry = new ContactList.Contact("ASTRA", this.callTargetId, null, this.callTargetId, null, null, "offline", null, null);
        }
        updateUi();
        registerCallListener();
    }

    /**
     * Expanded means the header sits at translation 0, within one pixel, and has been measured.
     * Before the first measure it reports false.
     */
    private boolean isBottomBarExpanded() {
        return Math.abs(this.headerPanel.getTranslationY()) < 1.0f && this.headerPanel.getMeasuredHeight() > 0;
    }

    private boolean isBottomBarAnimating() {
        return this.bottomBarAnimating;
    }

    /**
     * Reads videoSwapping from the activity that owns the view. If the view's context is not this
     * activity, the cast throws and the answer is false.
     */
    public static boolean isVideoSwappingFor(View view) {
        try {
            return ((AVCallScreenActivity) view.getContext()).videoSwapping;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isFloatingPanelHidden() {
        return this.floatingPanelHidden;
    }

    /**
     * Requires received remote video, not both sides muted, a connected or held state, and the
     * system's picture_in_picture feature. Any other case returns false.
     */
    private boolean canEnterPip() {
        if (this.callInfo == null) {
            return false;
        }
        if (!this.callInfo.remoteVideoReceived) {
            return false;
        }
        if (this.callInfo.remoteVideoMuted && this.callInfo.localVideoMuted) {
            return false;
        }
        if (this.callInfo.state == AVCallStuff.CallState.kConnected || this.callInfo.state == AVCallStuff.CallState.kConnectedHeldByLocal || this.callInfo.state == AVCallStuff.CallState.kConnectedHeldByRemote) {
            return getPackageManager().hasSystemFeature("android.software.picture_in_picture");
        }
        return false;
    }

    /**
     * Queues the permission dialog. Both speaker buttons are wired to this in onCreate.
     */
    private void showPermissionDialog() {
        ActivityQueue.getInstance().requestDialog(permissionDialogId, new PermissionDialogFactory(this), null);
    }

    /**
     * Tells that the call needs the microphone and camera permissions and offers the app settings.
     */
    private static final class PermissionDialogFactory implements ActivityQueue.DialogFactory {
        final AVCallScreenActivity activity;

        PermissionDialogFactory(AVCallScreenActivity activity) {
            this.activity = activity;
        }

        @Override
        public Dialog createDialog(int id, Activity host, ActivityQueue.DismissListenerHolder holder) {
            // Built on the host activity that ActivityQueue supplies. The positive button opens
            // this app's settings, and the negative button only closes the dialog.
            return new AlertDialog.Builder(host)
                    .setMessage(ResourceIds4.notEnoughPermissionsForCall)
                    .setPositiveButton(ResourceIds4.openSettings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            StringUtils.openAppSettings(activity);
                        }
                    })
                    .setNegativeButton(ResourceIds4.cancel, null)
                    .create();
        }
    }

    /**
     * Shows a multi-page feedback dialog: a star rating, then checkboxes for negative issues, then
     * checkboxes for positive ones, and finally LogFileManager.SendLastAvCallLog. feedbackShown is
     * set first, so updateUi does not ask again for this call.
     */
    private void showRatingDialog() {

        this.callInfo.feedbackShown = true;

        ActivityQueue.getInstance().requestDialog(feedbackDialogId, new ActivityQueue.DialogFactory() {

            @Override
            public Dialog createDialog(int dialogId, Activity activity, ActivityQueue.DismissListenerHolder dialogContext) {

                // One layout holds all three pages, and which page is current is decided only by
                // their visibility.
                View viewFeedback = ((LayoutInflater) AVCallScreenActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.dialog_call_feedback, null, false);

                View viewSatisfactionStars = viewFeedback.findViewById(ViewIds.feedback_rating_group);
                ViewGroup viewIssuesNegative = viewFeedback.findViewById(ViewIds.feedback_negative_issues);
                ViewGroup viewIssuesPositive = viewFeedback.findViewById(ViewIds.feedback_positive_issues);
                RatingBar ratingBar = viewFeedback.findViewById(ViewIds.feedback_rating_bar);
                TextView txtComment = viewFeedback.findViewById(ViewIds.feedback_comment);
                TextView txtRatingLabel = viewFeedback.findViewById(ViewIds.feedback_rating_label);
                Dialog dialog = DialogUtils.createViewDialog(activity, null, viewFeedback,

                        ResourceProvider.getInstance().getString(StringIds.call_feedback_next),

                        ResourceProvider.getInstance().getString(StringIds.call_feedback_skip), null, null);

                // Dismiss listener stored on the holder from ActivityQueue. It removes the call
                // file logs, and it finishes the screen only when an ended call left pendingFinish
                // set, so the screen stays until feedback is done or skipped.
                dialogContext.dismissListener = new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                        LogAvCallFile.GetInstance().RemoveAllFileLogs();

                        if (AVCallScreenActivity.this.pendingFinish) {

                            AVCallScreenActivity.this.pendingFinish = false;
                            AVCallScreenActivity.this.finish();
                        }
                    }
                };

                // Touching the dialog body hides the keyboard when the comment field has focus.
                // Returning false lets the touch continue on to the views.
                viewFeedback.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (txtComment.hasFocus()) {

                            StringUtils.hideSoftKeyboard(txtComment);
                            txtComment.clearFocus();
                        }

                        return false;
                    }
                });

                // Listeners are attached in onShow because AlertDialog buttons exist only once the
                // dialog is shown. Setting an OnClickListener on a button replaces AlertDialog's
                // default handler, so a click no longer dismisses unless this code calls dismiss.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

                            @Override
                            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {

                                // The float rating is truncated, so a rating of 2.5 picks the
                                // two-star label. A rating of 0 shows a single space.
                                int stars = (int) rating;
                                if (stars <= 0) {

                                    txtRatingLabel.setText(" ");

                                } else if (stars == 1) {

                                    txtRatingLabel.setText(StringIds.call_rating_1);

                                } else if (stars == 2) {

                                    txtRatingLabel.setText(StringIds.call_rating_2);

                                } else if (stars == 3) {

                                    txtRatingLabel.setText(StringIds.call_rating_3);

                                } else if (stars == 4) {

                                    txtRatingLabel.setText(StringIds.call_rating_4);

                                } else {

                                    txtRatingLabel.setText(StringIds.call_rating_5);
                                }

                                ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(stars >= 0.9);
                            }
                        });

                        AlertDialog dlg = (AlertDialog) dialogInterface;
                        // Next stays disabled until a rating of at least one star is set; the
                        // rating listener enables it from then on.
                        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                Button button = (Button) view;

                                if (txtComment.hasFocus()) {

                                    StringUtils.hideSoftKeyboard(txtComment);
                                    txtComment.clearFocus();
                                }

                                // On the star page, a rating below five moves to the negative
                                // page, while a five-star click skips straight to dismiss. On the
                                // negative page, Next moves to the positive page and is relabelled
                                // Submit. On the positive page, the answers are sent.
                                if (viewSatisfactionStars.getVisibility() == View.VISIBLE) {

                                    // Anything below five stars asks which issues occurred
                                    if (!(Math.abs(ratingBar.getRating() - 5.0f) < 0.1)) {

                                        viewSatisfactionStars.setVisibility(View.GONE);
                                        viewIssuesNegative.setVisibility(View.VISIBLE);
                                        return;
                                    }

                                } else {

                                    if (viewIssuesNegative.getVisibility() == View.VISIBLE) {

                                        viewIssuesNegative.setVisibility(View.GONE);
                                        viewIssuesPositive.setVisibility(View.VISIBLE);
                                        button.setText(StringIds.call_feedback_submit);
                                        return;
                                    }

                                    // The comment text is read only while its field is visible;
                                    // otherwise null is sent.
                                    String seComment = txtComment.getVisibility() == View.VISIBLE ? txtComment.getText().toString() : null;

                                    // Each checkbox's tag is a 1-based string index into these
                                    // arrays, so tag "3" picks the third entry. Issue texts are
                                    // taken in English whatever the UI locale, and are joined one
                                    // per line.
                                    int[] aStringNegative = new int[]{

                                            StringIds.call_feedback_negative_1,
                                            StringIds.call_feedback_negative_2,
                                            StringIds.call_feedback_negative_3,
                                            StringIds.call_feedback_negative_4,
                                            StringIds.call_feedback_negative_5,
                                            StringIds.call_feedback_negative_6,
                                            StringIds.call_feedback_negative_7
                                    };

                                    String seLogSelectedIssues = "";
                                    for (int iNegative = 0; iNegative < viewIssuesNegative.getChildCount(); iNegative++) {

                                        if (viewIssuesNegative.getChildAt(iNegative) instanceof CheckBox) {

                                            CheckBox checkBox = (CheckBox) viewIssuesNegative.getChildAt(iNegative);
                                            if (checkBox.isChecked()) {

                                                seLogSelectedIssues += ResourceProvider.getInstance().getStringForLocale(Locale.ENGLISH, aStringNegative[Integer.parseInt((String) checkBox.getTag()) - 1]) + "\n";
                                            }
                                        }
                                    }

                                    int[] aStringPositive = new int[]{

                                            StringIds.call_feedback_positive_1,
                                            StringIds.call_feedback_positive_2,
                                            StringIds.call_feedback_positive_3,
                                            StringIds.call_feedback_positive_4,
                                            StringIds.call_feedback_positive_5,
                                            StringIds.call_feedback_positive_6,
                                            StringIds.call_feedback_positive_7
                                    };

                                    for (int iPositive = 0; iPositive < viewIssuesPositive.getChildCount(); iPositive++) {

                                        if (viewIssuesPositive.getChildAt(iPositive) instanceof CheckBox) {

                                            CheckBox checkBox = (CheckBox) viewIssuesPositive.getChildAt(iPositive);
                                            if (checkBox.isChecked()) {

                                                seLogSelectedIssues += ResourceProvider.getInstance().getStringForLocale(Locale.ENGLISH, aStringPositive[Integer.parseInt((String) checkBox.getTag()) - 1]) + "\n";
                                            }
                                        }
                                    }
                                    // Sends the rating as whole stars, the joined issue lines and
                                    // the comment.
                                    LogFileManager.SendLastAvCallLog((int) ratingBar.getRating(), seLogSelectedIssues, seComment);
                                }
                                // Reached after sending and after a five-star click on the first
                                // page. The dismiss triggers the listener set above.
                                dialogInterface.dismiss();
                            }
                        });

                        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                dialogInterface.dismiss();
                            }
                        });
                    }
                });
                return dialog;
            }
        }, null);
    }

    /**
     * Shows or hides the bar, collapsed and animated. The tap handlers pass the inverse of
     * isBottomBarExpanded.
     */
    private void toggleBottomBar(boolean show) {
        setBottomBarState(show, true);
    }

    private void setBottomBarState(boolean show, boolean collapsed) {
        animateBottomBar(show, collapsed, true);
    }

    /**
     * Moves the header and bottom panel by translation, and keeps the floating panel's top and
     * bottom margins in step so the self-view stays clear of both bars. collapsed picks how much
     * of the bottom panel stays on screen when shown. animate chooses between spring animations
     * and immediate values.
     */
    private void animateBottomBar(boolean show, boolean collapsed, boolean animate) {

        // In PiP the bars are always hidden.
        if (this.isInPip()) {

            show = false;
        }

        // A hide is skipped when no video shows and the screen is not in PiP, so audio-only
        // screens keep their controls.
        if (!show && !canShowCallUi() && !isInPip()) {
            return;
        }

        this.statusBarSpacer.setVisibility(isInPip() ? View.GONE : View.VISIBLE);
        this.localVideoButton.setVisibility(isInPip() ? View.GONE : View.VISIBLE);

        // Auto-hide runs only in the connected state. Each show stamps the current time and
        // schedules a check 10 seconds later.
        if (this.callInfo != null && this.callInfo.state == AVCallStuff.CallState.kConnected) {

            if (show) {

                this.autoHideTime = System.currentTimeMillis();
                ActivityQueue.getInstance().postDelayed(10000L, new Runnable() {

                    @Override
                    public void run() {

                        try {

                            // The check needs the stamp to be non-zero and at least 9.5 seconds
                            // old. If the bar is shown again at 4 seconds, the first check at 10
                            // seconds sees only 6 seconds and does nothing, and the second check
                            // at 14 seconds hides the bar.
                            if (AVCallScreenActivity.this.rootContainer.isAttachedToWindow() && AVCallScreenActivity.this.autoHideTime > 0L && System.currentTimeMillis() - AVCallScreenActivity.this.autoHideTime >= 9500L && AVCallScreenActivity.this.callInfo != null && AVCallScreenActivity.this.callInfo.state == AVCallStuff.CallState.kConnected) {

                                AVCallScreenActivity.this.toggleBottomBar(false);
                            }

                        } catch (Throwable ignored) {
                        }
                    }
                });

            } else {

                this.autoHideTime = 0L;
            }
        }

        // Example with a 400px bottom panel and panelBottomY of 120. Shown collapsed, the panel
        // moves down 280px and leaves 120px visible; shown expanded, it moves 0; hidden, it moves
        // the full 400px. The header hides by its own height plus the status-bar spacer.
        int visiblePart = this.panelBottomY;
        if (!collapsed) {

            visiblePart = this.bottomPanel.getMeasuredHeight();
        }

        Vector<SpringAnimation> vector = new Vector<>();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.floatingVideoPanel.getLayoutParams();

        float bottomTranslation;
        float headerTranslation;
        if (show) {

            bottomTranslation = this.bottomPanel.getMeasuredHeight() - visiblePart;
            headerTranslation = 0.0f;

        } else {

            headerTranslation = -this.headerPanel.getMeasuredHeight() - this.statusBarSpacer.getMeasuredHeight();
            bottomTranslation = this.bottomPanel.getMeasuredHeight();
        }
        // Stored so RootView.onLayout can re-apply the bar in the same mode.
        this.bottomBarAnimating = collapsed;
        // The buttons on the floating panel appear only when the bar shows and the panel is
        // visible. localVideoButton appears only when the bar shows and the panel is hidden.
        float panelButtonsScale = show ? (float) (!isFloatingPanelHidden() ? 1 : 0) : 0.0f;
        float localButtonScale = show ? (float) (isFloatingPanelHidden() ? 1 : 0) : 0.0f;
        if (!animate) {

            this.headerPanel.setTranslationY(headerTranslation);
            this.bottomPanel.setTranslationY(bottomTranslation);
            // The margins follow the translations. For example, an expandedBottomMargin of 430
            // minus a 280px bar translation gives 150px, which keeps the panel just above the
            // visible part of the bar.
            layoutParams.topMargin = (int) (this.expandedTopMargin + headerTranslation + 0.0f);
            layoutParams.bottomMargin = (int) (this.expandedBottomMargin - bottomTranslation);
            this.floatingVideoPanel.requestLayout();
            this.headerPanel.setAlpha(!show ? 0.0f : 1.0f);

            this.speakerVideoButton.setScaleX(panelButtonsScale);
            this.speakerVideoButton.setScaleY(panelButtonsScale);
            this.speakerVideoButton.setAlpha(panelButtonsScale);
            this.flipVideoButton.setScaleX(panelButtonsScale);
            this.flipVideoButton.setScaleY(panelButtonsScale);
            this.flipVideoButton.setAlpha(panelButtonsScale);

            this.localVideoButton.setScaleX(localButtonScale);
            this.localVideoButton.setScaleY(localButtonScale);
            this.localVideoButton.setAlpha(localButtonScale);
            return;
        }

        SpringAnimation dVar = new SpringAnimation(this.headerPanel, DynamicAnimation.TRANSLATION_Y, headerTranslation);
        dVar.getSpring().setDampingRatio(1.0f);
        vector.add(dVar);

        dVar.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
            @Override
            public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                RelativeLayout.LayoutParams panelParams = (RelativeLayout.LayoutParams) AVCallScreenActivity.this.floatingVideoPanel.getLayoutParams();
                // The top margin is clamped at the status-bar spacer plus marginBase. With a 200px
                // header, a 72px spacer and a 30px base, expandedTopMargin is 302, and hiding
                // (translation -272) would give 30, so the clamp holds it at 102.
                panelParams.topMargin = Math.max((int) (AVCallScreenActivity.this.expandedTopMargin + value + 0.0f), AVCallScreenActivity.this.statusBarSpacer.getMeasuredHeight() + AVCallScreenActivity.this.marginBase);
                AVCallScreenActivity.this.floatingVideoPanel.requestLayout();
            }
        });
        dVar.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                RelativeLayout.LayoutParams panelParams = (RelativeLayout.LayoutParams) AVCallScreenActivity.this.floatingVideoPanel.getLayoutParams();
                panelParams.topMargin = Math.max((int) (AVCallScreenActivity.this.expandedTopMargin + value + 0.0f), AVCallScreenActivity.this.statusBarSpacer.getMeasuredHeight() + AVCallScreenActivity.this.marginBase);
                AVCallScreenActivity.this.floatingVideoPanel.requestLayout();
            }
        });

        // The header fades in or out together with its slide.
        SpringAnimation dVar2 = new SpringAnimation(this.headerPanel, DynamicAnimation.ALPHA, show ? 1.0f : 0.0f);
        dVar2.getSpring().setDampingRatio(1.0f);
        vector.add(dVar2);
        SpringAnimation dVar3 = new SpringAnimation(this.bottomPanel, DynamicAnimation.TRANSLATION_Y, bottomTranslation);
        dVar3.getSpring().setDampingRatio(1.0f);
        vector.add(dVar3);

        dVar3.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
            @Override
            public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                ((RelativeLayout.LayoutParams) AVCallScreenActivity.this.floatingVideoPanel.getLayoutParams()).bottomMargin = (int) (AVCallScreenActivity.this.expandedBottomMargin - value);
                AVCallScreenActivity.this.floatingVideoPanel.requestLayout();
            }
        });
        dVar3.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                ((RelativeLayout.LayoutParams) AVCallScreenActivity.this.floatingVideoPanel.getLayoutParams()).bottomMargin = (int) (AVCallScreenActivity.this.expandedBottomMargin - value);
                AVCallScreenActivity.this.floatingVideoPanel.requestLayout();
            }
        });

        SpringAnimation dVar4 = new SpringAnimation(this.speakerVideoButton, DynamicAnimation.SCALE_X, panelButtonsScale);
        dVar4.getSpring().setDampingRatio(1.0f);
        vector.add(dVar4);
        SpringAnimation dVar5 = new SpringAnimation(this.speakerVideoButton, DynamicAnimation.SCALE_Y, panelButtonsScale);
        dVar5.getSpring().setDampingRatio(1.0f);
        vector.add(dVar5);
        SpringAnimation dVar6 = new SpringAnimation(this.speakerVideoButton, DynamicAnimation.ALPHA, panelButtonsScale);
        dVar6.getSpring().setDampingRatio(1.0f);
        vector.add(dVar6);
        SpringAnimation dVar7 = new SpringAnimation(this.flipVideoButton, DynamicAnimation.SCALE_X, panelButtonsScale);
        dVar7.getSpring().setDampingRatio(1.0f);
        vector.add(dVar7);
        SpringAnimation dVar8 = new SpringAnimation(this.flipVideoButton, DynamicAnimation.SCALE_Y, panelButtonsScale);
        dVar8.getSpring().setDampingRatio(1.0f);
        vector.add(dVar8);
        SpringAnimation dVar9 = new SpringAnimation(this.flipVideoButton, DynamicAnimation.ALPHA, panelButtonsScale);
        dVar9.getSpring().setDampingRatio(1.0f);
        vector.add(dVar9);
        SpringAnimation dVar10 = new SpringAnimation(this.localVideoButton, DynamicAnimation.SCALE_X, localButtonScale);
        dVar10.getSpring().setDampingRatio(1.0f);
        vector.add(dVar10);
        SpringAnimation dVar11 = new SpringAnimation(this.localVideoButton, DynamicAnimation.SCALE_Y, localButtonScale);
        dVar11.getSpring().setDampingRatio(1.0f);
        vector.add(dVar11);
        SpringAnimation dVar12 = new SpringAnimation(this.localVideoButton, DynamicAnimation.ALPHA, localButtonScale);
        dVar12.getSpring().setDampingRatio(1.0f);
        vector.add(dVar12);

        // All the springs start together after setup. Each has damping ratio 1, so none of them
        // overshoots.
        Iterator<SpringAnimation> iterator = vector.iterator();
        while (iterator.hasNext()) {

            iterator.next().start();
        }
    }

    private void setFloatingPanelVisible(boolean visible, boolean animate) {
        animateFloatingPanel(visible, animate);
    }

    /**
     * Shrinks the floating self-view into localVideoButton or grows it back, and swaps which
     * buttons are shown. Any drag offset is sprung or reset to 0, the hidden state is saved to
     * callInfo, and the button gravity is updated before its position is read for the pivot.
     */
    private void animateFloatingPanel(boolean visible, boolean animate) {
        if (isInPip()) {
            visible = false;
        }
        Vector<SpringAnimation> vector = new Vector<>();

        this.rootContainer.getMeasuredWidth();
        this.rootContainer.getMeasuredHeight();
        // Returns when the panel is already in the requested state, since floatingPanelHidden
        // differing from visible means visible already equals not hidden. Callers that need a
        // forced pass, such as onCreate, set the flag first.
        if (this.floatingPanelHidden != visible) {
            return;
        }
        this.floatingPanelHidden = !visible;

        if (this.callInfo != null) {
            // localVideoMuteNotified carries the hidden state on the call, and updateUi reads it
            // back from there.
            this.callInfo.localVideoMuteNotified = this.floatingPanelHidden;
        }
        updateFloatingGravity();
        if (animate) {

            SpringAnimation dVar = new SpringAnimation(this.floatingVideoPanel, DynamicAnimation.TRANSLATION_X, 0.0f);
            dVar.getSpring().setDampingRatio(1.0f);
            vector.add(dVar);
            SpringAnimation dVar2 = new SpringAnimation(this.floatingVideoPanel, DynamicAnimation.TRANSLATION_Y, 0.0f);
            dVar2.getSpring().setDampingRatio(1.0f);
            vector.add(dVar2);

        } else {

            this.floatingVideoPanel.setTranslationX(0.0f);
            this.floatingVideoPanel.setTranslationY(0.0f);
        }
        // A visible panel scales to 1 and a hidden one to 0.001, and the two floating panel
        // buttons scale and fade with it.
        float panelScale = visible ? 1.0f : 0.001f;
        // The pivot is the centre of localVideoButton, so the frame shrinks into the button's
        // corner and grows back out of it.
        this.localVideoFrame.setPivotX(this.localVideoButton.getX() + this.localVideoButton.getMeasuredWidth() / 2.0f);
        this.localVideoFrame.setPivotY(this.localVideoButton.getY() + this.localVideoButton.getMeasuredHeight() / 2.0f);
        if (animate) {
            SpringAnimation dVar3 = new SpringAnimation(this.localVideoFrame, DynamicAnimation.SCALE_X, panelScale);
            dVar3.getSpring().setDampingRatio(1.0f);
            vector.add(dVar3);
            SpringAnimation dVar4 = new SpringAnimation(this.localVideoFrame, DynamicAnimation.SCALE_Y, panelScale);
            dVar4.getSpring().setDampingRatio(1.0f);
            vector.add(dVar4);
            SpringAnimation dVar5 = new SpringAnimation(this.flipVideoButton, DynamicAnimation.SCALE_X, panelScale);
            dVar5.getSpring().setDampingRatio(1.0f);
            vector.add(dVar5);
            SpringAnimation dVar6 = new SpringAnimation(this.flipVideoButton, DynamicAnimation.SCALE_Y, panelScale);
            dVar6.getSpring().setDampingRatio(1.0f);
            vector.add(dVar6);
            SpringAnimation dVar7 = new SpringAnimation(this.flipVideoButton, DynamicAnimation.ALPHA, panelScale);
            dVar7.getSpring().setDampingRatio(1.0f);
            vector.add(dVar7);
            SpringAnimation dVar8 = new SpringAnimation(this.speakerVideoButton, DynamicAnimation.SCALE_X, panelScale);
            dVar8.getSpring().setDampingRatio(1.0f);
            vector.add(dVar8);
            SpringAnimation dVar9 = new SpringAnimation(this.speakerVideoButton, DynamicAnimation.SCALE_Y, panelScale);
            dVar9.getSpring().setDampingRatio(1.0f);
            vector.add(dVar9);
            SpringAnimation dVar10 = new SpringAnimation(this.speakerVideoButton, DynamicAnimation.ALPHA, panelScale);
            dVar10.getSpring().setDampingRatio(1.0f);
            vector.add(dVar10);

        } else {

            this.localVideoFrame.setScaleX(panelScale);
            this.localVideoFrame.setScaleY(panelScale);
            this.flipVideoButton.setScaleX(panelScale);
            this.flipVideoButton.setScaleY(panelScale);
            this.flipVideoButton.setAlpha(panelScale);
            this.speakerVideoButton.setScaleX(panelScale);
            this.speakerVideoButton.setScaleY(panelScale);
            this.speakerVideoButton.setAlpha(panelScale);
        }
        // localVideoButton does the opposite, appearing as the panel vanishes.
        float buttonScale = visible ? 0.001f : 1.0f;

        if (animate) {

            SpringAnimation dVar11 = new SpringAnimation(this.localVideoButton, DynamicAnimation.SCALE_X, buttonScale);
            dVar11.getSpring().setDampingRatio(1.0f);
            vector.add(dVar11);
            SpringAnimation dVar12 = new SpringAnimation(this.localVideoButton, DynamicAnimation.SCALE_Y, buttonScale);
            dVar12.getSpring().setDampingRatio(1.0f);
            vector.add(dVar12);
            SpringAnimation dVar13 = new SpringAnimation(this.localVideoButton, DynamicAnimation.ALPHA, buttonScale);
            dVar13.getSpring().setDampingRatio(1.0f);
            vector.add(dVar13);

        } else {

            this.localVideoButton.setScaleX(buttonScale);
            this.localVideoButton.setScaleY(buttonScale);
            this.localVideoButton.setAlpha(buttonScale);
        }
        Iterator<SpringAnimation> iterator = vector.iterator();
        while (iterator.hasNext()) {

            iterator.next().start();
        }
        // The hold and mute label buttons show as selected while the panel is hidden.
        this.holdLabelButton.setSelected(isFloatingPanelHidden());
        this.muteLabelButton.setSelected(isFloatingPanelHidden());
    }

    /**
     * Plays a half turn about the vertical axis on the floating panel when the camera flips. A
     * stiffness of 200 is below the spring library's default medium stiffness, so this turn runs
     * slower than the other springs.
     */
    private void flipFloatingPanel() {
        Vector<SpringAnimation> vector = new Vector<>();
        final View view = this.floatingVideoPanel;
        view.setPivotX(view.getMeasuredWidth() / 2.0f);
        view.setPivotY(view.getMeasuredHeight() / 2.0f);
        SpringAnimation dVar = new SpringAnimation(view, DynamicAnimation.ROTATION_Y, 180.0f);
        dVar.getSpring().setStiffness(200.0f);
        dVar.setStartValue(0.0f);
        dVar.getSpring().setDampingRatio(1.0f);
        vector.add(dVar);

        dVar.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
            boolean swapped = false;

            @Override
            public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                float halfTurn = 180.0f;
                // Past the halfway point the panel shows its back side, so mirror the angle
                if (value >= halfTurn / 2.0f) {

                    // For example, a spring value of 120 is drawn as -60, so the panel turns away
                    // and comes back facing front rather than showing its mirrored back.
                    value = -(halfTurn - value);
                    // The flip image is cleared once, when the turn first passes the halfway
                    // point.
                    if (!this.swapped) {

                        this.swapped = true;
                        AVCallScreenActivity.this.cameraFlipImage.setImageBitmap(null);
                    }
                }
                view.setRotationY(value);
            }
        });

        dVar.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                // The panel ends square to the screen whether or not the spring was cancelled.
                view.setRotationY(0.0f);
                AVCallScreenActivity.this.cameraFlipImage.setImageBitmap(null);
            }
        });
        Iterator<SpringAnimation> it = vector.iterator();
        while (it.hasNext()) {

            it.next().start();
        }
    }

    /**
     * Saves the panel state, leaves fullscreen and stops call updates, then hands PiP the current
     * parameters. Exceptions from the platform call are swallowed, so a refused PiP request from
     * the back key or the minimize button ends here quietly.
     */
    private void enterPip() {
        try {

            if (canEnterPip()) {

                this.wasFloatingBeforePip = this.floatingPanelHidden;
                ActivityHelper.setFullscreen(this, false);
                unregisterCallListener();
                updatePipParams();
                enterPictureInPictureMode();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing without a call. updateUi calls it on every pass in the connected and held
     * states.
     */
    private void registerCallListener() {
        if (this.callInfo == null) {
            return;
        }
        this.callInfo.addListener(this);
    }

    /**
     * Acts only in PiP. It starts this activity again with REORDER_TO_FRONT and the call id, to
     * bring the existing screen to the front.
     */
    private void openCallScreen() {
        if (isInPip() && this.callInfo != null) {
            Intent call = new Intent(this, AVCallScreenActivity.class);
            call.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            call.putExtra("callUUID", this.callInfo.callUUID);
            startActivity(call);
        }
    }

    /**
     * Also clears the status line, since updates to it stop here.
     */
    private void unregisterCallListener() {
        if (this.callInfo == null) {
            return;
        }
        this.callInfo.removeListener(this);
        this.statusTextView.setText(null);
    }

    /**
     * loadAvatar is called twice: first into avatarImage, sized from its parent's layout width,
     * then a second time, and the bitmap returned by that second call is kept. The status icon and
     * the name are set in between. A newly returned bitmap is transformed once and cached for
     * avatarView.
     */
    private void bindContactHeader() {
        if (this.contactEntry != null) {
            TextView nameView = this.nameTextView;
            ContactListTreeHelper.StatusIcon statusIcon = this.statusIcon;
            ContactListTreeHelper.AvatarImageView avatarImage = this.avatarImage;
            int width = ((ViewGroup) avatarImage.getParent()).getLayoutParams().width;
            ContactList.Contact contact = this.contactEntry;
            ContactListTreeHelper.loadAvatar(avatarImage, true, contact, contact, contact.getGroup(), width, true, false);
            statusIcon.setStatus(true, width, this.contactEntry.getStatus(), false, false);
            nameView.setText(getDisplayName());
            if (nameView instanceof ContactListTreeHelper.TextViewName) {
                ((ContactListTreeHelper.TextViewName) nameView).setFitToText(true);
                nameView.requestLayout();
            }
            ContactList.Contact contact2 = this.contactEntry;
            Bitmap cachedAvatar = ContactListTreeHelper.loadAvatar(avatarImage, true, contact2, contact, contact2.getGroup(), width, false, false);
            if (cachedAvatar != this.previousAvatarBitmap) {
                this.previousAvatarBitmap = cachedAvatar;
                this.avatarBitmap = StringUtils.transformBitmap(cachedAvatar);
            }
        }
    }

    /**
     * Puts localVideoButton in the same corner the floating panel is anchored to. Rules 9 and 10
     * are RelativeLayout.ALIGN_PARENT_LEFT and ALIGN_PARENT_TOP, reported as -1 (TRUE) when set.
     * The masks -8 and -113 clear the horizontal and vertical gravity bits before LEFT (3) or
     * RIGHT (5) and TOP (48) or BOTTOM (80) are applied.
     */
    private void updateFloatingGravity() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.floatingVideoPanel.getLayoutParams();
        boolean alignedLeft = layoutParams.getRule(9) == -1;
        boolean alignedTop = layoutParams.getRule(10) == -1;
        FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) this.localVideoButton.getLayoutParams();
        if (alignedLeft) {

            buttonParams.gravity = (buttonParams.gravity & -8) | 3;
        } else {

            buttonParams.gravity = (buttonParams.gravity & -8) | 5;
        }
        if (alignedTop) {

            buttonParams.gravity = (buttonParams.gravity & -113) | 48;
        } else {

            buttonParams.gravity = (buttonParams.gravity & -113) | 80;
        }
        this.localVideoButton.requestLayout();
    }

    /**
     * Animates only when asked and when the view already has a non-identity matrix; otherwise the
     * matrix is applied at once. The animation interpolates each of the nine matrix values
     * linearly over 150 ms, stepping every 5 ms on ActivityQueue. At 75 ms, a scale going from
     * 2.25 to 3 stands at 2.625.
     */
    private static void animateMatrix(final ImageView imageView, final Matrix matrix, boolean animate) {

        if (!imageView.getImageMatrix().isIdentity() && animate) {

            final long startTime = System.currentTimeMillis();
            final long duration = 150;
            // Copies are taken, so later edits to the caller's matrix, a VideoViewState transform,
            // do not change this running animation.
            final Matrix startMatrix = new Matrix(imageView.getImageMatrix());
            final Matrix targetMatrix = new Matrix(matrix);
            final Matrix currentMatrix = new Matrix(startMatrix);
            final float[] startValues = new float[9];
            final float[] targetValues = new float[9];
            final float[] currentValues = new float[9];
            startMatrix.getValues(startValues);
            targetMatrix.getValues(targetValues);

            ActivityQueue.getInstance().postDelayed(5L, new Runnable() {
                @Override
                public void run() {

                    long now = System.currentTimeMillis();
                    if (now - startTime < duration) {

                        for (int i = 0; i < currentValues.length; i++) {

                            float start = startValues[i];
                            currentValues[i] = start + ((targetValues[i] - start) * (((float) (now - startTime)) / ((float) duration)));
                        }
                        currentMatrix.setValues(currentValues);

                    } else {

                        // Once the duration has passed, the exact target is set rather than an
                        // interpolated value.
                        currentMatrix.set(targetMatrix);
                    }

                    imageView.setImageMatrix(currentMatrix);
                    imageView.invalidate();
                    imageView.postInvalidate();

                    // The runnable reposts itself until the duration has passed.
                    if (now - startTime <= duration) {

                        ActivityQueue.getInstance().postDelayed(5L, this);
                    }
                }
            });
            return;
        }

        imageView.setImageMatrix(matrix);
        imageView.invalidate();
        imageView.postInvalidate();
    }

    /**
     * While PiP is possible but not yet active, on API 26 and later, this sets the aspect ratio
     * from the remote frame and a source rect hint for where the video sits in remoteVideoView. On
     * API 31 and later it also turns auto-enter on. When PiP is not possible, API 31 and later
     * turn auto-enter off, and any exception is swallowed.
     */
    private void updatePipParams() {
        try {

            int sdkInt = Build.VERSION.SDK_INT;
            if (canEnterPip()) {

                if (sdkInt >= 26 && !isInPip()) {

                    VideoViewState videoViewState = this.remoteVideoState;

                    int frameHeight;
                    int frameWidth;
                    // Rotations 1 and 3 are quarter turns, so width and height swap: a 640x480
                    // frame at rotation 1 gives 480:640. Until a frame size is known, 1280:720 is
                    // used.
                    if (videoViewState.rotation == 1 || videoViewState.rotation == 3) {

                        frameWidth = videoViewState.frameHeight;
                        frameHeight = videoViewState.frameWidth;

                    } else {

                        frameWidth = videoViewState.frameWidth;
                        frameHeight = videoViewState.frameHeight;
                    }
                    if (frameWidth <= 0 || frameHeight <= 0) {

                        frameWidth = 1280;
                        frameHeight = 720;
                    }

                    Rational rational = new Rational(frameWidth, frameHeight);
                    Rect sourceRect = new Rect();
                    // The hint spans the full view width, with the frame's height scaled to that
                    // width and centred vertically. A 1080x1920 view with a 480x640 frame gives
                    // height 1440, top 240 and bottom 1680.
                    if (this.remoteVideoView.getMeasuredWidth() > 0 && this.remoteVideoView.getMeasuredHeight() > 0) {
                        int scaledHeight = frameHeight * this.remoteVideoView.getMeasuredWidth() / frameWidth;
                        int measuredWidth = this.remoteVideoView.getMeasuredWidth();
                        sourceRect.set(0, (this.remoteVideoView.getMeasuredHeight() - scaledHeight) / 2, measuredWidth, 0);
                        sourceRect.bottom = sourceRect.top + scaledHeight;
                    }
                    EmptyInit.init();
                    PictureInPictureParams.Builder pipParamsBuilder = PipParamsFactory.createPipParamsBuilder().setAspectRatio(rational).setSourceRectHint(sourceRect);
                    if (sdkInt >= 31) {
                        pipParamsBuilder.setAutoEnterEnabled(true);
                    }
                    setPictureInPictureParams(pipParamsBuilder.build());
                    return;
                }
                return;
            }

            if (sdkInt >= 31) {
                EmptyInit.init();
                setPictureInPictureParams(PipParamsFactory.createPipParamsBuilder().setAutoEnterEnabled(false).build());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reacts only while canEnterPip holds. Entering saves the panel state, then hides the floating
     * panel and the bars without animation; leaving restores fullscreen and the saved panel state
     * with animation. AVCallStuff is told of the change in both cases.
     */
    private void onPipModeChanged(boolean inPip) {
        if (canEnterPip()) {
            if (inPip) {
                this.pipEnterTime = System.currentTimeMillis();
                ActivityHelper.setFullscreen(this, false);
                this.wasFloatingBeforePip = this.floatingPanelHidden;
                setFloatingPanelVisible(false, false);
                animateBottomBar(false, true, false);
            } else {
                this.pipEnterTime = 0L;
                ActivityHelper.setFullscreen(this, true);
                setFloatingPanelVisible(!this.wasFloatingBeforePip, true);
            }
            AVCallStuff.GetInstance().OnIsInPictureInPictureStateChange(inPip);
        }
    }

    /**
     * Builds the slot's Matrix from the frame size, rotation, fill mode and flip flags for the
     * given view size, stores that size, and hands the Matrix to animateMatrix. A zero view size
     * skips everything, and a zero frame size leaves an identity Matrix.
     */
    private static void applyVideoTransform(int viewWidth, int viewHeight, VideoSlot videoSlot, AVCallScreenActivity activity, boolean animate) {
        ImageView view;
        VideoViewState videoViewState;

        if (videoSlot == VideoSlot.kRemoteVideo) {

            view = activity.remoteVideoView;
            videoViewState = activity.remoteVideoState;

        } else if (videoSlot == VideoSlot.kBigLocalVideoPreview) {

            view = activity.localPreviewView;
            videoViewState = activity.localVideoState;

        } else if (videoSlot == VideoSlot.kAvatar) {

            view = activity.avatarView;
            videoViewState = activity.avatarVideoState;

        } else {

            view = null;
            videoViewState = null;
        }

        view.setScaleType(ImageView.ScaleType.MATRIX);
        if (viewWidth > 0 && viewHeight > 0) {

            int frameWidth = videoViewState.frameWidth;
            int frameHeight = videoViewState.frameHeight;
            videoViewState.viewWidth = viewWidth;
            videoViewState.viewHeight = viewHeight;
            // The image is mirrored only when exactly one of the two flip flags is set.
            boolean mirror = videoViewState.mirrored != videoViewState.flippedHorizontally;
            videoViewState.transform.reset();

            if (frameWidth > 0 && frameHeight > 0) {

                // Rotation 1 rotates 90 degrees about the origin, then shifts right by the frame
                // height to bring the image back into positive space. Example: a 640x480 frame in
                // a 1080x1920 view fits at min(1080/480, 1920/640) = 2.25, giving 1080x1440 placed
                // 240 down. It fills at 3, giving 1440x1920 placed 180 left.
                if (videoViewState.rotation == 1) {

                    videoViewState.transform.postRotate(90.0f, 0.0f, 0.0f);
                    float rotatedWidth = frameHeight;
                    videoViewState.transform.postTranslate(rotatedWidth, 0.0f);
                    float scale;
                    if (videoViewState.fitCenter) {

                        scale = Math.max(viewWidth / rotatedWidth, (float) viewHeight / frameWidth);

                    } else {

                        scale = Math.min(viewWidth / rotatedWidth, (float) viewHeight / frameWidth);
                    }
                    videoViewState.transform.postScale(scale, scale);
                    videoViewState.transform.postTranslate((viewWidth - (int) (rotatedWidth * scale)) / 2.0f, (viewHeight - (int) (frameWidth * scale)) / 2.0f);

                } else if (videoViewState.rotation == 2) {

                    // Rotation 2 turns the frame half way about the origin, then shifts it by the
                    // full frame size. Scaling uses the unrotated dimensions.
                    videoViewState.transform.postRotate(180.0f, 0.0f, 0.0f);
                    float width = frameWidth;
                    float height = frameHeight;
                    videoViewState.transform.postTranslate(width, height);
                    float scale;
                    if (videoViewState.fitCenter) {

                        scale = Math.max(viewWidth / width, viewHeight / height);

                    } else {

                        scale = Math.min(viewWidth / width, viewHeight / height);
                    }
                    videoViewState.transform.postScale(scale, scale);
                    videoViewState.transform.postTranslate((viewWidth - (int) (width * scale)) / 2.0f, (viewHeight - (int) (height * scale)) / 2.0f);

                } else if (videoViewState.rotation == 3) {

                    // Rotation 3 turns the frame three quarters about the origin, then shifts it
                    // down by the frame width; width and height swap as for rotation 1.
                    videoViewState.transform.postRotate(270.0f, 0.0f, 0.0f);
                    float rotatedHeight = frameWidth;
                    videoViewState.transform.postTranslate(0.0f, rotatedHeight);
                    float scale;
                    if (videoViewState.fitCenter) {

                        scale = Math.max((float) viewWidth / frameHeight, viewHeight / rotatedHeight);

                    } else {

                        scale = Math.min((float) viewWidth / frameHeight, viewHeight / rotatedHeight);
                    }

                    videoViewState.transform.postScale(scale, scale);
                    videoViewState.transform.postTranslate((viewWidth - (int) (frameHeight * scale)) / 2.0f, (viewHeight - (int) (rotatedHeight * scale)) / 2.0f);

                } else {

                    // Any other rotation value is treated as none: the frame is scaled to fit or
                    // fill, then centred. A 1280x720 frame in a 1080x1920 view fits at 0.84375
                    // (1080x607, placed 656.5 down) and fills at about 2.667 (3413x1920, placed
                    // 1166.5 left).
                    float scale;
                    if (videoViewState.fitCenter) {

                        scale = Math.max((float) viewWidth / frameWidth, (float) viewHeight / frameHeight);

                    } else {

                        scale = Math.min((float) viewWidth / frameWidth, (float) viewHeight / frameHeight);
                    }

                    videoViewState.transform.postScale(scale, scale);
                    videoViewState.transform.postTranslate((viewWidth - (int) (frameWidth * scale)) / 2.0f, (viewHeight - (int) (frameHeight * scale)) / 2.0f);
                }
                if (mirror) {

                    // Mirroring comes last and works about the view centre, so it flips the
                    // already placed image in place.
                    videoViewState.transform.postScale(-1.0f, 1.0f, viewWidth / 2.0f, viewHeight / 2.0f);
                }
            }
            animateMatrix(view, videoViewState.transform, animate);
        }
    }

    /**
     * Reads the slot's view size and delegates. Before the view has been measured its size is 0,
     * and nothing is applied.
     */
    private static void applyVideoTransformFor(VideoSlot videoSlot, AVCallScreenActivity activity, boolean animate) {
        View view;
        if (videoSlot == VideoSlot.kRemoteVideo) {
            view = activity.remoteVideoView;
        } else if (videoSlot == VideoSlot.kBigLocalVideoPreview) {
            view = activity.localPreviewView;
        } else if (videoSlot == VideoSlot.kAvatar) {
            view = activity.avatarView;
        } else {
            view = null;
        }
        applyVideoTransform(view.getMeasuredWidth(), view.getMeasuredHeight(), videoSlot, activity, animate);
    }

    /**
     * Status text from a call is shown only when it comes from the call this screen holds.
     */
    @Override
    public void onCallInfoChanged(AVCallStuff.CallInfo callSession, String text) {

        if (this.callInfo == callSession) {

            this.statusTextView.setText(text);
        }
    }

    public boolean isInPip() {

        return isInPictureInPictureMode();
    }

    /**
     * Central refresh, run after any state change. It resets most control groups to GONE, sets
     * button states from the call flags, decides between audio-only and avatar display, and picks
     * groups for the current CallState. It also starts or releases the camera, handles finish and
     * feedback, and restores the floating panel's corner and hidden state; when local video
     * starts, it starts the swap animation. Nothing happens until both the contact and the call
     * are known.
     */
    public void updateUi() {

        if (this.contactEntry != null && this.callInfo != null) {

            bindContactHeader();
            String name = getDisplayName();

            this.ringingGroup.setVisibility(View.GONE);
            this.incomingGroup.setVisibility(View.GONE);
            this.holdGroup.setVisibility(View.GONE);
            this.callControlsGroup.setVisibility(View.GONE);
            this.connectingGroup.setVisibility(View.GONE);
            this.connectedGroup.setVisibility(View.GONE);
            this.cameraControlsGroup.setVisibility(View.GONE);
            this.reconnectingGroup.setVisibility(View.GONE);
            this.reconnectingLabel.setVisibility(View.GONE);
            this.videoHintGroup.setVisibility(View.GONE);
            this.cameraHintGroup.setVisibility(View.GONE);
            this.sideGroup.setVisibility(View.GONE);
            this.bottomSpacer.setVisibility(View.GONE);
            // The speaker is shown as selected when audioRoute has neither flag 4 nor flag 1,
            // tested with StringUtils.hasFlag, and the label button copies that state.
            this.speakerButton.setSelected(!StringUtils.hasFlag(this.callInfo.audioRoute, 4) && !StringUtils.hasFlag(this.callInfo.audioRoute, 1));
            this.speakerLabelButton.setSelected(this.speakerButton.isSelected());
            // The mute buttons are selected while their medium is on, so a selected audio button
            // means unmuted.
            this.muteAudioButton.setSelected(!this.callInfo.localAudioMuted);
            this.muteVideoButton.setSelected(!this.callInfo.localVideoMuted);
            this.holdLabelButton.setSelected(isFloatingPanelHidden());
            this.muteLabelButton.setSelected(isFloatingPanelHidden());
            this.flipCameraButton.setEnabled(!this.callInfo.localVideoMuted);
            this.flipLabelButton.setEnabled(!this.callInfo.localVideoMuted);
            this.holdLabelButton.setEnabled(!this.callInfo.localVideoMuted);
            this.muteLabelButton.setEnabled(!this.callInfo.localVideoMuted);
            // While local video runs and has either started or is in the full-screen phase, the
            // panel toggles stay disabled.
            if (!this.callInfo.localVideoMuted && (this.callInfo.videoStarted || isVideoCallActive(this.callInfo))) {

                this.holdLabelButton.setEnabled(false);
                this.muteLabelButton.setEnabled(false);
            }
            AVCallStuff.CallState state = this.callInfo.state;

            // Neither side sends video: show the avatar with the audio ring
            boolean audioOnly = !(!this.callInfo.remoteVideoMuted && this.callInfo.remoteVideoReceived && this.callInfo.remoteVideoStalled
                    || !this.callInfo.localVideoMuted || state != AVCallStuff.CallState.kConnected);

            // audioOnly above works out to: connected, local video muted, and not the case that
            // remote video is unmuted, received and stalled. In PiP this layout is not used; the
            // full screen is brought forward instead, and this pass continues as video.
            if (audioOnly && isInPip()) {

                openCallScreen();
                audioOnly = false;
            }

            boolean remoteVideoMuted = this.callInfo.remoteVideoMuted;
            // hasVideo is the same test as canShowCallUi. The avatar background shows when there
            // is no video, and also while an incoming call rings.
            boolean hasVideo = !remoteVideoMuted && this.callInfo.remoteVideoReceived || !this.callInfo.localVideoMuted;
            boolean showAvatarBackground = !hasVideo || state == AVCallStuff.CallState.kConnectingIncoming;
            // Stored for the double-tap handler, which ignores taps while the avatar background
            // shows.
            this.inPipAnimation = showAvatarBackground;

            String statusTextContent = null;
            // The no-video status appears when the screen is not audio-only, the call is
            // connected, some video exists, and remote video is either muted or received and not
            // stalled.
            if (!audioOnly && (remoteVideoMuted || !this.callInfo.remoteVideoStalled && this.callInfo.remoteVideoReceived) && hasVideo && this.callInfo.state == AVCallStuff.CallState.kConnected) {

                statusTextContent = ResourceProvider.getInstance().getFormattedString(StringIds.call_status_no_video, new String[]{"name", name});
            }

            // The state branch below only sets these flags; the later steps act on the flags
            // rather than on the state.
            boolean startCamera = false;
            boolean showOutgoing = false;
            boolean showEnded = false;
            boolean showConnected = false;
            boolean heldByLocal = false;
            boolean heldByRemote = false;
            boolean finishScreen = false;
            boolean askFeedback = false;
            boolean showIncoming = false;

            // Disconnected ends the screen and asks for feedback. Remote busy, do-not-disturb and
            // declined show the ended controls and a status line. Remote hangup and timeout do
            // both and also ask for feedback.
            if (state == AVCallStuff.CallState.kDisconnected) {
                unregisterCallListener();
                finishScreen = true;
                askFeedback = true;
            } else if (state == AVCallStuff.CallState.kConnectingOutgoing) {
                // A new connection re-arms the one-time bar collapse.
                this.autoExpandDone = false;
                startCamera = !this.callInfo.localVideoMuted;
                showOutgoing = true;
            } else if (state == AVCallStuff.CallState.kConnectingIncoming) {
                this.autoExpandDone = false;
                this.acceptButton.setEnabled(true);
                startCamera = !this.callInfo.localVideoMuted;
                showIncoming = true;
            } else if (state == AVCallStuff.CallState.kWaitingForFirstByte) {
                // In the waiting state, an incoming call keeps the accept button disabled, which
                // lets the spinner show over it further below.
                showIncoming = this.callInfo.isIncoming;
                showOutgoing = !showIncoming;
                if (showIncoming) {
                    this.acceptButton.setEnabled(false);
                }
                startCamera = !this.callInfo.localVideoMuted;
            } else if (state == AVCallStuff.CallState.kConnected) {
                startCamera = !this.callInfo.localVideoMuted;
                registerCallListener();
                showConnected = true;
            } else if (state == AVCallStuff.CallState.kConnectedHeldByLocal) {
                registerCallListener();
                heldByLocal = true;
            } else if (state == AVCallStuff.CallState.kConnectedHeldByRemote) {
                registerCallListener();
                heldByRemote = true;
            } else if (state == AVCallStuff.CallState.kRemoteBusy) {
                statusTextContent = ResourceProvider.getInstance().getFormattedString(StringIds.call_status_busy, new String[]{"name", name});
                unregisterCallListener();
                showEnded = true;
            } else if (state == AVCallStuff.CallState.kRemoteDnd) {
                statusTextContent = ResourceProvider.getInstance().getFormattedString(StringIds.call_status_dnd, new String[]{"name", name});
                unregisterCallListener();
                showEnded = true;
            } else if (state == AVCallStuff.CallState.kRemoteDeclined) {
                statusTextContent = ResourceProvider.getInstance().getFormattedString(StringIds.call_status_declined, new String[]{"name", name});
                unregisterCallListener();
                showEnded = true;
            } else if (state == AVCallStuff.CallState.kRemoteHangup) {
                statusTextContent = ResourceProvider.getInstance().getFormattedString(StringIds.call_status_hangup, new String[]{"name", name});
                unregisterCallListener();
                askFeedback = true;
                showEnded = true;
            } else if (state == AVCallStuff.CallState.kRemoteTimedout) {
                statusTextContent = ResourceProvider.getInstance().getFormattedString(StringIds.call_status_timed_out, new String[]{"name", name});
                unregisterCallListener();
                askFeedback = true;
                showEnded = true;
            }

            if (startCamera) {

                // The camera start takes a callback that reruns updateUi on the UI thread once
                // VideoCaptureController invokes it, guarded by a non-null callInfo and a
                // swallowed exception.
                VideoCaptureController.getInstance().startCameraWhenReady(true, this.previewView, this.localVideoFrame, this.cameraFlipImage, this.floatingVideoPanel, this.callInfo, new Runnable() {
                    @Override
                    public void run() {
                        AVCallScreenActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (AVCallScreenActivity.this.callInfo != null) {
                                        AVCallScreenActivity.this.updateUi();
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                        });
                    }
                });

            } else {

                // States without local video, the ended states included, release the camera.
                VideoCaptureController.getInstance().unbindCamera();
            }
            // The status text goes to the PiP label in PiP and to the secondary label otherwise,
            // and the other label is cleared.
            if (isInPip()) {

                this.pipStatusView.setText(statusTextContent);
                this.secondaryStatusView.setText(null);

            } else {

                this.pipStatusView.setText(null);
                this.secondaryStatusView.setText(statusTextContent);
            }
            // This condition reduces to statusTextContent != null || audioOnly.
            if (statusTextContent != null && !audioOnly || audioOnly) {

                this.pipIconGroup.setVisibility(View.VISIBLE);

            } else {

                this.pipIconGroup.setVisibility(View.GONE);
            }
            if (statusTextContent != null && audioOnly) {

                this.pipSubtitleLayer.setVisibility(View.VISIBLE);

            } else {

                this.pipSubtitleLayer.setVisibility(View.GONE);
            }
            // With the avatar as background, avatarView gets the cached transformed avatar in fill
            // mode and unrotated. The two flip flags differ, so the Matrix mirrors the image.
            if (showAvatarBackground) {

                this.avatarView.setImageBitmap(this.avatarBitmap);
                this.avatarVideoState.frameWidth = this.avatarBitmap != null ? this.avatarBitmap.getWidth() : 0;
                this.avatarVideoState.frameHeight = this.avatarBitmap != null ? this.avatarBitmap.getHeight() : 0;
                this.avatarVideoState.fitCenter = true;
                this.avatarVideoState.flippedHorizontally = true;
                this.avatarVideoState.mirrored = false;
                this.avatarVideoState.rotation = 0;
                applyVideoTransformFor(VideoSlot.kAvatar, this, false);
                this.avatarView.invalidate();

            } else if (!this.callInfo.remoteVideoReceived) {

                // When there is neither an avatar background nor received remote video, the
                // background is cleared.
                this.avatarView.setImageBitmap(null);
            }
            this.avatarImage.setVisibility(audioOnly ? View.VISIBLE : View.GONE);
            this.audioRing.setVisibility(audioOnly ? View.VISIBLE : View.GONE);
            this.audioRing.invalidate();

            // pendingFinish is what the feedback dialog's dismiss listener checks.
            if (finishScreen) {

                this.pendingFinish = true;
            }

            AVCallStuff.CallInfo callSession = this.callInfo;
            // A call answered elsewhere finishes without feedback, overriding what the state
            // decided.
            if (callSession.answeredElsewhere) {

                this.pendingFinish = true;
                finishScreen = true;
                askFeedback = false;
            }

            // Feedback is asked at most once per call, through feedbackShown. When it is asked,
            // the finish waits for the dialog's dismissal; in PiP the dialog waits for onResume
            // after openCallScreen.
            if (askFeedback && !callSession.feedbackShown) {

                callSession.feedbackShown = true;
                if (isInPip()) {

                    this.pendingFeedback = true;
                    openCallScreen();
                } else {

                    showRatingDialog();
                }
                finishScreen = false;
            }

            if (finishScreen) {

                // The finish is posted and checks isFinishing, so several updateUi passes before
                // the activity goes away call finish only once.
                ActivityQueue.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!AVCallScreenActivity.this.isFinishing()) {
                                AVCallScreenActivity.this.finish();
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                });
                return;
            }

            // Ended states show the ended group. A second later they slide the bar in, if it is
            // not already expanded and the header is still attached.
            if (showEnded) {
                this.reconnectingGroup.setVisibility(View.VISIBLE);
                this.reconnectingLabel.setVisibility(View.VISIBLE);
                this.connectingGroup.setVisibility(View.INVISIBLE);
                this.autoHideTime = 0L;
                ActivityQueue.getInstance().postDelayed(1000L, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!AVCallScreenActivity.this.isBottomBarExpanded() && AVCallScreenActivity.this.headerPanel.isAttachedToWindow()) {
                                AVCallScreenActivity.this.toggleBottomBar(true);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                });

            } else if (showIncoming) {

                this.incomingGroup.setVisibility(View.VISIBLE);
                this.ringingGroup.setVisibility(View.VISIBLE);

            } else if (showOutgoing) {

                this.connectingGroup.setVisibility(View.VISIBLE);
                this.callControlsGroup.setVisibility(View.VISIBLE);
                this.holdGroup.setVisibility(View.VISIBLE);

            } else if (showConnected) {

                this.connectedGroup.setVisibility(View.VISIBLE);
                this.connectingGroup.setVisibility(View.VISIBLE);
                this.callControlsGroup.setVisibility(View.VISIBLE);
                this.holdGroup.setVisibility(View.VISIBLE);

            } else if (heldByLocal) {

                this.holdGroup.setVisibility(View.VISIBLE);

            } else if (heldByRemote) {

                this.holdGroup.setVisibility(View.VISIBLE);
            }
            if (!VideoCaptureController.getInstance().hasFrontAndBackCamera() && VideoCaptureController.getInstance().isCameraBound()) {
                this.cameraControlsGroup.setVisibility(View.GONE);
                this.cameraHintGroup.setVisibility(View.GONE);
            }

            // Calls without AV support hide the connected group again.
            if (!this.callInfo.avCallSupported) {
                this.connectedGroup.setVisibility(View.GONE);
            }
            // Posted so it runs after this pass. The spinner shows only while accept is disabled
            // and the ringing group is visible, which is the case for an incoming call that was
            // accepted and is waiting to connect.
            ActivityQueue.getInstance().post(() -> {
                if (!this.acceptButton.isEnabled() && this.ringingGroup.getVisibility() == View.VISIBLE) {
                    this.progressBar.show();
                    return;
                }
                this.progressBar.hide();
            });

            // The label groups are shown or hidden from their children before the divider is set.
            // The divider becomes INVISIBLE, keeping its space, when both groups are GONE.
            updateGroupVisibility(this.leftLabelGroup);
            updateGroupVisibility(this.rightLabelGroup);

            hideAllLabels();
            if (this.leftLabelGroup.getVisibility() == View.GONE && this.rightLabelGroup.getVisibility() == View.GONE) {
                this.footerDivider.setVisibility(View.INVISIBLE);
            } else {
                this.footerDivider.setVisibility(View.VISIBLE);
            }

            this.speakerLabelButton.requestLayout();
            this.flipLabelButton.requestLayout();
            this.holdLabelButton.requestLayout();
            this.muteLabelButton.requestLayout();
            // Rules 9, 11, 10 and 12 are ALIGN_PARENT_LEFT, RIGHT, TOP and BOTTOM. callInfo stores
            // the panel's corner as localVideoPending (left), recordingEnabled (right),
            // remoteAudioPending (top) and remoteVideoPending (bottom). When the rules differ from
            // these flags, the rules are rebuilt from them.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.floatingVideoPanel.getLayoutParams();

            boolean alignedLeft = layoutParams.getRule(9) == -1;
            boolean alignedRight = layoutParams.getRule(11) == -1;
            boolean alignedTop = layoutParams.getRule(10) == -1;
            boolean alignedBottom = layoutParams.getRule(12) == -1;

            if (this.callInfo.remoteAudioPending != alignedTop || this.callInfo.remoteVideoPending != alignedBottom || this.callInfo.localVideoPending != alignedLeft || this.callInfo.recordingEnabled != alignedRight) {
                layoutParams.removeRule(9);
                layoutParams.removeRule(11);
                layoutParams.removeRule(10);
                layoutParams.removeRule(12);
                if (this.callInfo.remoteAudioPending) {
                    layoutParams.addRule(10);
                }
                if (this.callInfo.remoteVideoPending) {
                    layoutParams.addRule(12);
                }
                if (this.callInfo.localVideoPending) {
                    layoutParams.addRule(9);
                }
                if (this.callInfo.recordingEnabled) {
                    layoutParams.addRule(11);
                }
                updateFloatingGravity();
                this.floatingVideoPanel.requestLayout();
            }

            // The hidden state comes back from callInfo, for example after the activity was
            // recreated.
            boolean panelHidden = this.callInfo.localVideoMuteNotified;
            if (panelHidden != this.floatingPanelHidden) {
                setFloatingPanelVisible(!panelHidden, false);
            }

            LogAvCallFile.GetInstance().Write("CallScreen.updateUI state = " + state);
            // On the first connected pass with local video, a fully expanded bar drops to its
            // collapsed shown state without animation.
            if (!this.autoExpandDone && !this.callInfo.localVideoMuted && state == AVCallStuff.CallState.kConnected) {
                this.autoExpandDone = true;
                if (isBottomBarExpanded()) {
                    animateBottomBar(true, true, false);
                }
            }
            // With local video muted, the preview and the floating panel are hidden and
            // videoStarted is cleared.
            if (this.callInfo.localVideoMuted) {
                this.previewView.setVisibility(View.GONE);
                this.floatingVideoPanel.setVisibility(View.GONE);
                if (this.callInfo.videoStarted) {
                    this.callInfo.videoStarted = false;
                }
                return;
            }
            // The swap runs only after local preview frames were shown full screen (videoStarted
            // is set), once that phase has ended and the call is connected. videoStarted is
            // cleared before the animation, so the swap starts once.
            if (!this.callInfo.videoStarted || isVideoCallActive(this.callInfo) || this.callInfo.state != AVCallStuff.CallState.kConnected) {
                return;
            }
            this.callInfo.videoStarted = false;
            if (!this.videoSwapping) {
                // Shrink the full-screen local preview into the floating panel
                this.videoSwapping = true;
                final ImageView imageView = this.localPreviewView;

                Vector<SpringAnimation> vector = new Vector<>();
                // The insets locate the preview's content inside localPreviewView when that
                // content is scaled to fit it. A 1080x1920 image view and a 300x400 preview give
                // scale min(3.6, 4.8) = 3.6, so the content is 1080x1440, insetX is 0 and insetY
                // is 240.
                final int width = imageView.getWidth();
                final int height = imageView.getHeight();
                int measuredWidth = this.previewView.getMeasuredWidth();
                int measuredHeight = this.previewView.getMeasuredHeight();
                int insetX = 0;
                int insetY;
                if (measuredWidth > 0 && measuredHeight > 0) {
                    float fWidth = width;
                    float fPreviewWidth = measuredWidth;
                    float fHeight = height;
                    float fPreviewHeight = measuredHeight;
                    float min = Math.min(fWidth / fPreviewWidth, fHeight / fPreviewHeight);
                    insetX = (int) ((fWidth - fPreviewWidth * min) / 2.0f);
                    insetY = (int) ((fHeight - fPreviewHeight * min) / 2.0f);
                } else {
                    insetY = 0;
                }
                final float startX = imageView.getX();
                final float endX = this.floatingVideoPanel.getX();
                final float startScaleX = imageView.getScaleX();
                // The end scales map the inset content box onto the floating panel: with a 300x400
                // panel and the insets above, 300/1080 and 400/1440 are both about 0.278. endScale
                // is the smaller of the two, floored at 0.001 so the outline radius below never
                // divides by zero.
                final float endScaleX = this.floatingVideoPanel.getWidth() / ((float) imageView.getWidth() - insetX * 2);
                final float startScaleY = imageView.getScaleY();
                final float endScaleY = this.floatingVideoPanel.getHeight() / ((float) imageView.getHeight() - insetY * 2);
                final float endScale = Math.max(Math.min(endScaleX, endScaleY), 0.001f);
                imageView.getX();
                this.floatingVideoPanel.getX();
                final float startY = imageView.getY();
                // The target y moves up by the scaled top inset so the content, rather than the
                // view's edge, lands on the panel: 240 x 0.278 is about 67px.
                final float endY = this.floatingVideoPanel.getY() - insetY * endScale;
                // With the pivot at the top-left corner, the translation and the scale combine
                // directly.
                imageView.setPivotX(0.0f);
                imageView.setPivotY(0.0f);
                final int cornerRadius = (int) ResourceProvider.getInstance().dpToPx(10.0f);
                final int outlineInsetX = insetX;
                final int outlineInsetY = insetY;

                // The outline clips to the content box. Its radius grows from 0 at scale 1 to
                // cornerRadius/endScale at the end, which the scale turns back into cornerRadius
                // on screen. With a 30px radius and endScale 0.25, the radius at scale 0.625 is 48
                // x 0.5 = 24, which is 15 on screen.
                imageView.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        float scale = Math.max(Math.min(imageView.getScaleX(), imageView.getScaleY()), 0.001f);
                        Rect rect = new Rect(outlineInsetX, outlineInsetY, width - outlineInsetX, height - outlineInsetY);
                        if (1.0f - endScale != 0.0f) {
                            outline.setRoundRect(rect, cornerRadius / scale * ((1.0f - scale) / (1.0f - endScale)));
                            return;
                        }
                        outline.setRoundRect(rect, cornerRadius / scale);
                    }
                });
                imageView.setClipToOutline(true);
                // Only the X spring is animated. Its progress from startX to endX drives the Y
                // position, both scales and the outline. When the start and end X are equal,
                // nothing else moves and the end listener simply snaps to the final state.
                SpringAnimation dVar = new SpringAnimation(imageView, DynamicAnimation.TRANSLATION_X, endX);
                dVar.setStartValue(startX);
                dVar.getSpring().setDampingRatio(1.0f);
                vector.add(dVar);
                dVar.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
                    @Override
                    public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                        if (endX - startX != 0.0f) {
                            float progress = Math.max(Math.min(1.0f - (endX - value) / (endX - startX), 1.0f), 0.0f);
                            imageView.setTranslationY(startY + (endY - startY) * progress);
                            imageView.setScaleX(startScaleX + (endScaleX - startScaleX) * progress);
                            imageView.setScaleY(startScaleY + (endScaleY - startScaleY) * progress);
                            imageView.invalidateOutline();
                        }
                    }
                });

                dVar.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {

                        // On finish, the image view is reset and emptied, and the floating panel
                        // and PreviewView take over unless video was muted meanwhile. The big
                        // preview becomes INVISIBLE and the panel is shown without animation.
                        imageView.setScaleX(1.0f);
                        imageView.setScaleY(1.0f);
                        imageView.setTranslationX(0.0f);
                        imageView.setTranslationY(0.0f);
                        imageView.setImageBitmap(null);
                        AVCallScreenActivity.this.floatingVideoPanel.setVisibility(AVCallScreenActivity.this.callInfo.localVideoMuted ? View.GONE : View.VISIBLE);
                        AVCallScreenActivity.this.previewView.setVisibility(AVCallScreenActivity.this.floatingVideoPanel.getVisibility());
                        AVCallScreenActivity.this.previewView.setAlpha(1.0f);
                        AVCallScreenActivity.this.floatingVideoPanel.setAlpha(1.0f);
                        imageView.setClipToOutline(false);
                        imageView.setOutlineProvider(null);
                        AVCallScreenActivity.this.localPreviewView.setVisibility(View.INVISIBLE);
                        AVCallScreenActivity.this.videoSwapping = false;
                        AVCallScreenActivity.this.setFloatingPanelVisible(true, false);
                    }
                });
                Iterator<SpringAnimation> it = vector.iterator();
                while (it.hasNext()) {
                    it.next().start();
                }
            }
        }
    }

    /**
     * Loads the call once the window exists; onCreate does not load it.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadCallFromIntent();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Rotation and size changes redo fullscreen, the layout and the whole UI.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        ActivityHelper.setFullscreen(this, !isInPip());
        this.rootContainer.requestLayout();
        updateUi();
    }

    /**
     * Binds the views, styles and sizes the buttons, and wires the click, gesture and drag
     * handlers, including the floating panel's snap. It then decides whether the first layout
     * shows the bar collapsed. The call itself is loaded later, by onAttachedToWindow and
     * onResume.
     */
    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        // Keeps the screen on, shows over the lock screen, turns the screen on, and makes the
        // status bar translucent.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(LayoutIds.activity_av_call_screen);

        // Content draws under the status bar, and statusBarSpacer below takes the status bar's
        // height.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        this.headerPanel = findViewById(ViewIds.header_panel);

        this.statusBarSpacer = findViewById(ViewIds.status_bar_spacer);
        this.statusBarSpacer.getLayoutParams().height = StringUtils.getStatusBarHeight();
        this.statusBarSpacer.requestLayout();

        this.nameTextView = findViewById(ViewIds.contact_name);
        this.statusIcon = findViewById(ViewIds.contact_status_icon);
        this.avatarImage = findViewById(ViewIds.contact_avatar);
        View avatarFrame = findViewById(ViewIds.contact_avatar_frame);
        this.audioRing = findViewById(ViewIds.audio_visualization_ring);

        // The ring's inner diameter is the avatar frame width plus 20dp; AudioVisualizationRing
        // halves it to get the inner radius.
        this.audioRing.ringInset = avatarFrame.getLayoutParams().width + (int) ResourceProvider.getInstance().dpToPx(20.0f);

        this.headerPanel = findViewById(ViewIds.header_panel);
        this.midPanel = findViewById(ViewIds.mid_panel);
        this.bottomPanel = findViewById(ViewIds.bottom_panel);
        this.rootContainer = findViewById(ViewIds.root_view);
        this.topLabelGroup = findViewById(ViewIds.top_label_group);
        this.leftLabelGroup = findViewById(ViewIds.left_label_group);
        this.rightLabelGroup = findViewById(ViewIds.right_label_group);

        this.muteAudioButton = findViewById(ViewIds.mute_audio_button);
        this.speakerButton = findViewById(ViewIds.speaker_button);
        this.endCallButton = findViewById(ViewIds.end_call_button);
        this.declineButton = findViewById(ViewIds.decline_button);
        this.acceptButton = findViewById(ViewIds.accept_button);
        this.muteVideoButton = findViewById(ViewIds.mute_video_button);
        this.flipCameraButton = findViewById(ViewIds.flip_camera_button);
        this.closeButton = findViewById(ViewIds.close_button);
        this.callButton = findViewById(ViewIds.call_button);
        this.minimizeButton = findViewById(ViewIds.minimize_button);
        this.progressBar = findViewById(ViewIds.accept_progress);
        this.speakerLabelButton = findViewById(ViewIds.speaker_label_button);
        this.flipLabelButton = findViewById(ViewIds.flip_label_button);
        this.holdLabelButton = findViewById(ViewIds.hold_label_button);
        this.muteLabelButton = findViewById(ViewIds.mute_label_button);
        this.connectingGroup = findViewById(ViewIds.connecting_group);
        this.callControlsGroup = findViewById(ViewIds.call_controls_group);
        this.incomingGroup = findViewById(ViewIds.incoming_group);
        this.holdGroup = findViewById(ViewIds.hold_group);
        this.ringingGroup = findViewById(ViewIds.ringing_group);
        this.connectedGroup = findViewById(ViewIds.connected_group);
        this.cameraControlsGroup = findViewById(ViewIds.camera_controls_group);
        this.reconnectingGroup = findViewById(ViewIds.reconnecting_group);
        this.reconnectingLabel = findViewById(ViewIds.reconnecting_label);
        this.videoHintGroup = findViewById(ViewIds.video_hint_group);
        this.cameraHintGroup = findViewById(ViewIds.camera_hint_group);
        this.sideGroup = findViewById(ViewIds.side_group);
        this.bottomSpacer = findViewById(ViewIds.bottom_spacer);
        this.flipVideoButton = findViewById(ViewIds.flip_video_button);
        this.speakerVideoButton = findViewById(ViewIds.speaker_video_button);
        this.localVideoButton = findViewById(ViewIds.local_video_button);
        this.statusTextView = findViewById(ViewIds.status_text);
        this.dragLeftHandle = findViewById(ViewIds.drag_left_handle);
        this.dragRightHandle = findViewById(ViewIds.drag_right_handle);
        this.previewView = findViewById(ViewIds.camera_preview);
        this.cameraFlipImage = findViewById(ViewIds.camera_flip_image);
        this.localVideoFrame = findViewById(ViewIds.local_video_frame);
        this.floatingVideoPanel = findViewById(ViewIds.floating_video_panel);

        this.remoteVideoView = findViewById(ViewIds.remote_video);
        this.localPreviewView = findViewById(ViewIds.local_preview);
        this.avatarView = findViewById(ViewIds.avatar_background);

        ((RootView) this.rootContainer).activityRef = new WeakReference<>(this);
        this.secondaryStatusView = findViewById(ViewIds.secondary_status);
        this.pipStatusView = findViewById(ViewIds.pip_status);
        this.pipIconGroup = findViewById(ViewIds.pip_icon_group);
        this.pipSubtitleLayer = findViewById(ViewIds.pip_subtitle_layer);
        this.topMarginBase = ((LinearLayout.LayoutParams) this.topLabelGroup.getLayoutParams()).topMargin;
        this.topMarginBaseSecondary = ((LinearLayout.LayoutParams) this.leftLabelGroup.getLayoutParams()).topMargin;

        this.footerDivider = findViewById(ViewIds.footer_divider);
        this.footerDivider.setBackground(ColorTintUtils.tintDrawable(this.footerDivider.getBackground(), ColorTintUtils.createSolidTintList(-10855846)));
        // Every child of topLabelGroup has to be a ViewGroup, or the cast throws. Their TextView
        // children are lowercased in the default locale.
        for (int i = 0; i < this.topLabelGroup.getChildCount(); i++) {
            ViewGroup viewGroup = (ViewGroup) this.topLabelGroup.getChildAt(i);
            for (int j = 0; j < viewGroup.getChildCount(); j++) {

                View child = viewGroup.getChildAt(j);
                if (child instanceof TextView) {

                    TextView textView = (TextView) child;
                    textView.setText(textView.getText().toString().toLowerCase());
                }
            }
        }
        int cornerRadius = (int) ResourceProvider.getInstance().dpToPx(10.0f);
        // Rounded-corner clipping with a 10dp radius for the camera preview and the flip image,
        // taken from the measured size each time the outline is requested.
        this.previewView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(new Rect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight()), (float) cornerRadius);
            }
        });

        this.previewView.setClipToOutline(true);
        this.cameraFlipImage.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(new Rect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight()), (float) cornerRadius);
            }
        });
        this.cameraFlipImage.setClipToOutline(true);
        // Forced to false first, so setFloatingPanelVisible(false) passes its same-state check and
        // really hides the panel at start.
        this.floatingPanelHidden = false;
        setFloatingPanelVisible(false, false);

        // All base margins start from the panel's left margin, and the collapsed top margin adds
        // the header's top padding.
        int leftMargin = ((RelativeLayout.LayoutParams) this.floatingVideoPanel.getLayoutParams()).leftMargin;
        this.marginBase = leftMargin;
        this.marginBaseCopy = leftMargin;
        this.dragTargetBase = leftMargin;
        this.expandedTopMargin = leftMargin;
        this.expandedBottomMargin = leftMargin;
        this.collapsedTopMargin = leftMargin + this.headerPanel.getPaddingTop();
        this.collapsedBottomMargin = this.marginBaseCopy;
        sizeLargeButton(this.muteAudioButton);
        sizeLargeButton(this.speakerButton);
        sizeLargeButton(this.endCallButton);
        sizeLargeButton(this.declineButton);
        sizeLargeButton(this.acceptButton);
        sizeLargeButton(this.muteVideoButton);
        sizeLargeButton(this.flipCameraButton);
        sizeLargeButton(this.closeButton);
        sizeLargeButton(this.callButton);
        sizeSmallButton(this.minimizeButton);
        sizeSmallButton(this.flipVideoButton);
        sizeSmallButton(this.speakerVideoButton);
        sizeSmallButton(this.localVideoButton);

        int buttonColor = ResourceProvider.getInstance().getColor2(ColorIds.call_button_normal);
        int accentColor = ResourceProvider.getInstance().getColor2(ColorIds.call_button_selected);
        int redColor = ResourceProvider.getInstance().getColor2(ColorIds.call_button_red);
        int greenColor = ResourceProvider.getInstance().getColor2(ColorIds.call_button_green);
        int iconColor = ResourceProvider.getInstance().getColor2(ColorIds.call_icon_selected);

        // mutate() gives each button its own drawable, so tinting one button's background by
        // selected and pressed state leaves the other buttons that share the resource unchanged.
        muteAudioButton.setBackgroundDrawable(
                ColorTintUtils.tintDrawable(ResourceProvider.getInstance().getDrawable(DrawableIds.round_button_background).mutate(), ColorTintUtils.createSelectedPressedTintList(buttonColor, accentColor))
        );
        muteAudioButton.setImageTintList(ColorTintUtils.createSelectedPressedTintList(-1, iconColor));

        speakerButton.setBackgroundDrawable(
                ColorTintUtils.tintDrawable(ResourceProvider.getInstance().getDrawable(DrawableIds.round_button_background).mutate(), ColorTintUtils.createSelectedPressedTintList(buttonColor, accentColor))
        );
        speakerButton.setImageTintList(ColorTintUtils.createSelectedPressedTintList(-1, iconColor));

        endCallButton.setBackgroundDrawable(
                ColorTintUtils.tintDrawable(ResourceProvider.getInstance().getDrawable(DrawableIds.round_button_background).mutate(), ColorTintUtils.createSelectedPressedTintList(redColor, redColor))
        );
        endCallButton.setImageTintList(ColorTintUtils.createSelectedPressedTintList(-1, iconColor));

        declineButton.setBackgroundDrawable(
                ColorTintUtils.tintDrawable(ResourceProvider.getInstance().getDrawable(DrawableIds.round_button_background).mutate(), ColorTintUtils.createSelectedPressedTintList(redColor, redColor))
        );
        declineButton.setImageTintList(ColorTintUtils.createSelectedPressedTintList(-1, iconColor));

        acceptButton.setBackgroundDrawable(
                ColorTintUtils.tintDrawable(ResourceProvider.getInstance().getDrawable(DrawableIds.round_button_background).mutate(), ColorTintUtils.createSelectedPressedTintList(greenColor, greenColor))
        );
        acceptButton.setImageTintList(ColorTintUtils.createSelectedPressedTintList(-1, iconColor));

        muteVideoButton.setBackgroundDrawable(
                ColorTintUtils.tintDrawable(ResourceProvider.getInstance().getDrawable(DrawableIds.round_button_background).mutate(), ColorTintUtils.createSelectedPressedTintList(buttonColor, accentColor))
        );
        muteVideoButton.setImageTintList(ColorTintUtils.createSelectedPressedTintList(-1, iconColor));

        flipCameraButton.setBackgroundDrawable(
                ColorTintUtils.tintDrawable(ResourceProvider.getInstance().getDrawable(DrawableIds.round_button_background).mutate(), ColorTintUtils.createSelectedPressedTintList(buttonColor, buttonColor))
        );
        flipCameraButton.setImageTintList(ColorTintUtils.createSelectedPressedTintList(-1, iconColor));

        closeButton.setBackgroundDrawable(
                ColorTintUtils.tintDrawable(ResourceProvider.getInstance().getDrawable(DrawableIds.round_button_background).mutate(), ColorTintUtils.createSelectedPressedTintList(redColor, redColor))
        );
        closeButton.setImageTintList(ColorTintUtils.createSelectedPressedTintList(-1, iconColor));

        callButton.setBackgroundDrawable(
                ColorTintUtils.tintDrawable(ResourceProvider.getInstance().getDrawable(DrawableIds.round_button_background).mutate(), ColorTintUtils.createSelectedPressedTintList(greenColor, greenColor))
        );
        callButton.setImageTintList(ColorTintUtils.createSelectedPressedTintList(-1, iconColor));

        minimizeButton.setBackgroundDrawable(
                ColorTintUtils.tintDrawable(ResourceProvider.getInstance().getDrawable(DrawableIds.round_button_background).mutate(), ColorTintUtils.createSelectedPressedTintList(buttonColor, buttonColor))
        );
        minimizeButton.setImageTintList(ColorTintUtils.createSelectedPressedTintList(-1, iconColor));

        speakerLabelButton.setBackgroundDrawable(
                ColorTintUtils.tintDrawable(ResourceProvider.getInstance().getDrawable(DrawableIds.label_button_background).mutate(), ColorTintUtils.createSelectedPressedTintList(buttonColor, accentColor))
        );
        TextViewCompat.setCompoundDrawableTintList(speakerLabelButton, ColorTintUtils.createSelectedPressedTintList(-1, iconColor));
        speakerLabelButton.setTextColor(ColorTintUtils.createSelectedPressedTintList(-1, iconColor));

        flipLabelButton.setBackgroundDrawable(
                ColorTintUtils.tintDrawable(ResourceProvider.getInstance().getDrawable(DrawableIds.label_button_background).mutate(), ColorTintUtils.createSelectedPressedTintList(buttonColor, accentColor))
        );
        TextViewCompat.setCompoundDrawableTintList(flipLabelButton, ColorTintUtils.createSelectedPressedTintList(-1, iconColor));
        flipLabelButton.setTextColor(ColorTintUtils.createSelectedPressedTintList(-1, iconColor));

        holdLabelButton.setBackgroundDrawable(
                ColorTintUtils.tintDrawable(ResourceProvider.getInstance().getDrawable(DrawableIds.label_button_background).mutate(), ColorTintUtils.createSelectedPressedTintList(buttonColor, accentColor))
        );
        holdLabelButton.setTextColor(ColorTintUtils.createSelectedPressedTintList(-1, iconColor));

        muteLabelButton.setBackgroundDrawable(
                ColorTintUtils.tintDrawable(ResourceProvider.getInstance().getDrawable(DrawableIds.label_button_background).mutate(), ColorTintUtils.createSelectedPressedTintList(buttonColor, accentColor))
        );
        muteLabelButton.setTextColor(ColorTintUtils.createSelectedPressedTintList(-1, iconColor));

        flipVideoButton.setBackgroundDrawable(
                ColorTintUtils.tintDrawable(ResourceProvider.getInstance().getDrawable(DrawableIds.round_button_background).mutate(), ColorTintUtils.createSelectedPressedTintList(buttonColor, buttonColor))
        );
        flipVideoButton.setImageTintList(ColorTintUtils.createSelectedPressedTintList(-1, iconColor));

        speakerVideoButton.setBackgroundDrawable(
                ColorTintUtils.tintDrawable(ResourceProvider.getInstance().getDrawable(DrawableIds.round_button_background).mutate(), ColorTintUtils.createSelectedPressedTintList(buttonColor, buttonColor))
        );
        speakerVideoButton.setImageTintList(ColorTintUtils.createSelectedPressedTintList(-1, iconColor));

        localVideoButton.setBackgroundDrawable(
                ColorTintUtils.tintDrawable(ResourceProvider.getInstance().getDrawable(DrawableIds.round_button_background).mutate(), ColorTintUtils.createSelectedPressedTintList(buttonColor, buttonColor))
        );
        localVideoButton.setImageTintList(ColorTintUtils.createSelectedPressedTintList(-1, iconColor));

        // Selected means unmuted, so the inverse of the new selection is sent as the mute flag.
        this.muteAudioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AVCallScreenActivity.this.muteAudioButton.setSelected(!AVCallScreenActivity.this.muteAudioButton.isSelected());
                AVCallStuff.GetInstance().ActionCallLocalAudioMute(AVCallScreenActivity.this.callInfo.callUUID, !AVCallScreenActivity.this.muteAudioButton.isSelected());

            }
        });

        // Both speaker buttons open the permission dialog.
        View.OnClickListener avCallDialogClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AVCallScreenActivity.this.showPermissionDialog();
            }
        };

        this.speakerButton.setOnClickListener(avCallDialogClickListener);
        this.speakerLabelButton.setOnClickListener(avCallDialogClickListener);

        // The end and decline buttons share one hang-up handler for the current call id.
        View.OnClickListener hangUpClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AVCallStuff.GetInstance().ActionHangUpCurrentCall(AVCallScreenActivity.this.callInfo.callUUID);
            }
        };

        this.endCallButton.setOnClickListener(hangUpClickListener);
        this.declineButton.setOnClickListener(hangUpClickListener);
        // Accept disables itself first, so repeated taps send a single accept. updateUi enables it
        // again in the incoming state.
        this.acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AVCallScreenActivity.this.acceptButton.setEnabled(false);
                AVCallStuff.GetInstance().ActionAcceptIncomingCall(AVCallScreenActivity.this.callInfo.callUUID);
            }
        });

        this.muteVideoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AVCallScreenActivity.this.muteVideoButton.setSelected(!AVCallScreenActivity.this.muteVideoButton.isSelected());
                AVCallStuff.GetInstance().ActionCallLocalVideoMute(AVCallScreenActivity.this.callInfo.callUUID, !AVCallScreenActivity.this.muteVideoButton.isSelected());
            }
        });

        // All three flip buttons switch the camera in the call and play the panel flip.
        View.OnClickListener flipCameraClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AVCallStuff.GetInstance().ActionCallFlipVideoCamera(AVCallScreenActivity.this.callInfo.callUUID);
                AVCallScreenActivity.this.flipFloatingPanel();
            }
        };

        this.flipCameraButton.setOnClickListener(flipCameraClickListener);
        this.flipLabelButton.setOnClickListener(flipCameraClickListener);
        this.flipVideoButton.setOnClickListener(flipCameraClickListener);
        this.closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AVCallScreenActivity.this.finish();
            }
        });

        // Call places a new outgoing call to the same username, with video when this call had any
        // video.
        this.callButton.setOnClickListener(view -> {
            AVCallStuff.CallInfo callSession = AVCallScreenActivity.this.callInfo;
            boolean withVideo = !callSession.remoteVideoMuted && callSession.remoteVideoReceived || !callSession.localVideoMuted;
            AVCallStuff.GetInstance().ActionStartOutgoingCall(AVCallScreenActivity.this.callTargetId, withVideo);
        });

        // Minimize prefers PiP and otherwise just finishes.
        this.minimizeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (AVCallScreenActivity.this.canEnterPip()) {

                    AVCallScreenActivity.this.enterPip();
                    return;
                }

                AVCallScreenActivity.this.finish();
            }
        });

        // The panel toggles pass the current hidden flag as the visible argument, so each click
        // flips the state.
        View.OnClickListener floatingPanelClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AVCallScreenActivity activity = AVCallScreenActivity.this;
                activity.setFloatingPanelVisible(activity.isFloatingPanelHidden(), true);
            }
        };

        this.holdLabelButton.setOnClickListener(floatingPanelClickListener);
        this.muteLabelButton.setOnClickListener(floatingPanelClickListener);
        this.speakerVideoButton.setOnClickListener(floatingPanelClickListener);
        this.localVideoButton.setOnClickListener(floatingPanelClickListener);

        // Every callback of this base listener returns false or does nothing; the work is done by
        // the double-tap listener set next.
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent event) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return false;
            }
        });

        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            // A double tap toggles fit and fill for the remote view and the big local view, with
            // an animated matrix.
            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {

                if (AVCallScreenActivity.this.inPipAnimation) {

                    return true;
                }

                AVCallScreenActivity.this.videoFlipped = !AVCallScreenActivity.this.videoFlipped;
                AVCallScreenActivity.this.remoteVideoState.fitCenter = AVCallScreenActivity.this.videoFlipped;
                AVCallScreenActivity.this.localVideoState.fitCenter = AVCallScreenActivity.this.videoFlipped;
                AVCallScreenActivity.applyVideoTransformFor(VideoSlot.kRemoteVideo, AVCallScreenActivity.this, true);
                AVCallScreenActivity.applyVideoTransformFor(VideoSlot.kBigLocalVideoPreview, AVCallScreenActivity.this, true);
                return true;
            }

            // A confirmed single tap, one that is not part of a double tap, toggles the bar.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {

                AVCallScreenActivity.this.toggleBottomBar(!AVCallScreenActivity.this.isBottomBarExpanded());
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent motionEvent) {

                return false;
            }
        });

        // Root touches go to the bottom-bar drag handler and then to the gesture detector.
        // Returning true consumes the events, so the rest of each gesture keeps arriving here.
        this.rootContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                ((RootView) AVCallScreenActivity.this.rootContainer).touchHandler.handleTouch(motionEvent);
                gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        this.rootContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AVCallScreenActivity.this.toggleBottomBar(!AVCallScreenActivity.this.isBottomBarExpanded());
            }
        });

        // Drags the floating self-view with the finger and, on release, snaps it to the nearest
        // quadrant corner, then stores that corner on callInfo. Touches pass through while the
        // panel is hidden, or before the panel and the root have been measured.
        this.floatingVideoPanel.setOnTouchListener(new View.OnTouchListener() {

            int lastX;
            int lastY;
            int startX;
            int startY;
            boolean nearLeftEdge = false;
            boolean nearRightEdge = false;
            ColorDrawable overlay = new ColorDrawable();

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (AVCallScreenActivity.this.isFloatingPanelHidden()) {

                    return false;
                }

                int rawX = (int) motionEvent.getRawX();
                int rawY = (int) motionEvent.getRawY();
                int rootWidth = AVCallScreenActivity.this.rootContainer.getMeasuredWidth();
                int rootHeight = AVCallScreenActivity.this.rootContainer.getMeasuredHeight();
                if (rootWidth > 0 && rootHeight > 0 && AVCallScreenActivity.this.floatingVideoPanel.getMeasuredWidth() > 0 && AVCallScreenActivity.this.floatingVideoPanel.getMeasuredHeight() > 0) {

                    AVCallScreenActivity.this.floatingVideoPanel.getMeasuredWidth();
                    AVCallScreenActivity.this.dragOffsetX = -AVCallScreenActivity.this.floatingVideoPanel.getMeasuredWidth();
                    final int overlayRgb = 0xffffff & AVCallScreenActivity.this.dragOverlayColor;
                    final int overlayAlpha = Math.min(Math.max(0, 0), 255);
                    this.overlay.setBounds(0, 0, AVCallScreenActivity.this.previewView.getMeasuredWidth(), AVCallScreenActivity.this.previewView.getMeasuredHeight());
                    this.overlay.setColor(overlayAlpha << 24 | overlayRgb);
                    AVCallScreenActivity.this.previewView.setForeground(this.overlay);
                    AVCallScreenActivity.this.dragLeftHandle.setAlpha(0.0f);
                    AVCallScreenActivity.this.dragRightHandle.setAlpha(0.0f);

                    // On down, the start and last positions are taken from raw screen coordinates,
                    // the edge flags are set, and both drag handles are sized to a third of the
                    // panel width.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                        this.lastX = rawX;
                        this.lastY = rawY;
                        this.startX = rawX;
                        this.startY = rawY;

                        int edgeSlop = (int) ResourceProvider.getInstance().dpToPx(4.0f);
                        this.nearLeftEdge = AVCallScreenActivity.this.floatingVideoPanel.getX() <= AVCallScreenActivity.this.dragOffsetX + edgeSlop;
                        this.nearRightEdge = rootWidth - AVCallScreenActivity.this.floatingVideoPanel.getX() - AVCallScreenActivity.this.floatingVideoPanel.getMeasuredWidth() <= AVCallScreenActivity.this.dragOffsetX + edgeSlop;

                        int handleWidth = AVCallScreenActivity.this.floatingVideoPanel.getMeasuredWidth() / 3;
                        if (AVCallScreenActivity.this.dragLeftHandle.getLayoutParams().width != handleWidth) {

                            AVCallScreenActivity.this.dragLeftHandle.getLayoutParams().width = handleWidth;
                            AVCallScreenActivity.this.dragLeftHandle.requestLayout();
                        }

                        if (AVCallScreenActivity.this.dragRightHandle.getLayoutParams().width != handleWidth) {

                            AVCallScreenActivity.this.dragRightHandle.getLayoutParams().width = handleWidth;
                            AVCallScreenActivity.this.dragRightHandle.requestLayout();
                        }

                    } else if (motionEvent.getAction() != MotionEvent.ACTION_UP && motionEvent.getAction() != MotionEvent.ACTION_CANCEL) {

                        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {

                            // Moves apply the finger's total travel from the down point as
                            // translation, on top of the laid-out position.
                            AVCallScreenActivity.this.floatingVideoPanel.setTranslationX(rawX - this.startX);
                            AVCallScreenActivity.this.floatingVideoPanel.setTranslationY(rawY - this.startY);

                            this.lastX = rawX;
                            this.lastY = rawY;
                        }

                    } else {

                        // A release on ACTION_UP within 1px of the down point counts as a tap and
                        // toggles the bar.
                        if (Math.abs(this.startX - rawX) <= 1 && Math.abs(this.startY - rawY) <= 1 && motionEvent.getAction() == MotionEvent.ACTION_UP) {

                            AVCallScreenActivity.this.toggleBottomBar(!AVCallScreenActivity.this.isBottomBarExpanded());
                        }

                        Vector<SpringAnimation> vector = new Vector<>();
                        int touchSlop = (int) ResourceProvider.getInstance().dpToPx(2.0f);

                        if ((this.nearLeftEdge || this.nearRightEdge) && Math.abs(this.startY - rawY) < touchSlop) {
                            Math.abs(this.startX - rawX);
                        }

                        // For the snap, the current rules are remembered, cleared, and rebuilt
                        // from which half of the root holds the panel's centre.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) AVCallScreenActivity.this.floatingVideoPanel.getLayoutParams();
                        boolean wasLeft = layoutParams.getRule(9) == -1;
                        boolean wasRight = layoutParams.getRule(11) == -1;
                        boolean wasTop = layoutParams.getRule(10) == -1;
                        boolean wasBottom = layoutParams.getRule(12) == -1;
                        layoutParams.removeRule(9);
                        layoutParams.removeRule(11);
                        layoutParams.removeRule(10);
                        layoutParams.removeRule(12);
                        int availableWidth = rootWidth - (layoutParams.leftMargin + layoutParams.rightMargin);
                        int availableHeight = rootHeight - (layoutParams.topMargin + layoutParams.bottomMargin);
                        boolean snapLeft;
                        boolean snapRight;
                        // Snap the panel to the nearest corner
                        if ((int) AVCallScreenActivity.this.floatingVideoPanel.getX() + AVCallScreenActivity.this.floatingVideoPanel.getMeasuredWidth() / 2 < (layoutParams.leftMargin + availableWidth + layoutParams.rightMargin) / 2) {

                            // The centre is left of the midline. For example, a 1080px root with
                            // 30px side margins has its midline at (30+1020+30)/2 = 540, so a
                            // 300px panel at x 200 (centre 350) snaps left. If the panel was
                            // anchored right, its translation is shifted by availableWidth minus
                            // its width so it does not jump when the anchor changes.
                            layoutParams.addRule(9);
                            if (wasRight) {

                                AVCallScreenActivity.this.floatingVideoPanel.setTranslationX(AVCallScreenActivity.this.floatingVideoPanel.getTranslationX() + availableWidth - AVCallScreenActivity.this.floatingVideoPanel.getMeasuredWidth());
                            }
                            snapLeft = true;
                            snapRight = false;

                        } else {

                            layoutParams.addRule(11);
                            if (wasLeft) {

                                AVCallScreenActivity.this.floatingVideoPanel.setTranslationX(-(availableWidth - AVCallScreenActivity.this.floatingVideoPanel.getTranslationX() - AVCallScreenActivity.this.floatingVideoPanel.getMeasuredWidth()));
                            }
                            snapRight = true;
                            snapLeft = false;
                        }

                        // The same test vertically, against topMargin plus half the available
                        // height.
                        if ((int) AVCallScreenActivity.this.floatingVideoPanel.getY() + AVCallScreenActivity.this.floatingVideoPanel.getMeasuredHeight() / 2 < layoutParams.topMargin + availableHeight / 2) {

                            layoutParams.addRule(10);
                            if (wasBottom) {

                                AVCallScreenActivity.this.floatingVideoPanel.setTranslationY(availableHeight + AVCallScreenActivity.this.floatingVideoPanel.getTranslationY() - AVCallScreenActivity.this.floatingVideoPanel.getMeasuredHeight());
                            }

                        } else {

                            layoutParams.addRule(12);
                            if (wasTop) {

                                AVCallScreenActivity.this.floatingVideoPanel.setTranslationY(-(availableHeight - AVCallScreenActivity.this.floatingVideoPanel.getTranslationY() - AVCallScreenActivity.this.floatingVideoPanel.getMeasuredHeight()));
                            }
                        }

                        // After the rule change, the translation springs back to 0, sliding the
                        // panel into its new corner.
                        AVCallScreenActivity.this.floatingVideoPanel.requestLayout();

                        SpringAnimation translationXAnimation = new SpringAnimation(AVCallScreenActivity.this.floatingVideoPanel, DynamicAnimation.TRANSLATION_X, 0.0f);
                        translationXAnimation.getSpring().setDampingRatio(1.0f);
                        vector.add(translationXAnimation);
                        if (!this.nearLeftEdge) {
                            boolean atRightEdge = this.nearRightEdge;
                        }

                        SpringAnimation translationYAnimation = new SpringAnimation(AVCallScreenActivity.this.floatingVideoPanel, DynamicAnimation.TRANSLATION_Y, 0.0f);
                        translationYAnimation.getSpring().setDampingRatio(1.0f);
                        vector.add(translationYAnimation);

                        // The margin spring rides on TRANSLATION_Z with its values raised by
                        // marginOffset, which is ten times the panel width plus 1000 (4000 for a
                        // 300px panel). Its update listener turns the value minus marginOffset
                        // into both side margins, and the end listener then sets translationZ to
                        // 9000.
                        final int marginOffset = Math.abs(AVCallScreenActivity.this.dragOffsetX) * 10 + 1000;
                        AVCallScreenActivity.this.floatingPanelHidden = false;
                        int startMargin;
                        if (snapLeft) {
                            startMargin = layoutParams.leftMargin + marginOffset;
                        } else if (!snapRight) {
                            startMargin = 0;
                        } else {
                            startMargin = layoutParams.rightMargin + marginOffset;
                        }
                        final int targetMargin = AVCallScreenActivity.this.dragTargetBase + marginOffset;
                        SpringAnimation marginAnimation = new SpringAnimation(AVCallScreenActivity.this.floatingVideoPanel, DynamicAnimation.TRANSLATION_Z, targetMargin);
                        marginAnimation.setStartValue(startMargin);
                        marginAnimation.getSpring().setDampingRatio(1.0f);
                        vector.add(marginAnimation);
                        final int animationStartMargin = startMargin;
                        marginAnimation.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
                            @Override
                            public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                                RelativeLayout.LayoutParams panelParams = (RelativeLayout.LayoutParams) AVCallScreenActivity.this.floatingVideoPanel.getLayoutParams();
                                int margin = (int) value;
                                panelParams.leftMargin = margin - marginOffset;
                                panelParams.rightMargin = margin - marginOffset;
                                int alpha = targetMargin - animationStartMargin != 0 ? overlayAlpha * (targetMargin - margin) / (targetMargin - animationStartMargin) : 0;
                                overlay.setColor(Math.min(Math.max(alpha, 0), 255) << 24 | overlayRgb);
                                AVCallScreenActivity.this.dragLeftHandle.setAlpha(0.0f);
                                AVCallScreenActivity.this.dragRightHandle.setAlpha(0.0f);
                                AVCallScreenActivity.this.floatingVideoPanel.requestLayout();
                            }
                        });
                        marginAnimation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                            @Override
                            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                                overlay.setColor(0);
                                AVCallScreenActivity.this.dragLeftHandle.setAlpha(0.0f);
                                AVCallScreenActivity.this.dragRightHandle.setAlpha(0.0f);
                                AVCallScreenActivity.this.floatingVideoPanel.setTranslationZ(9000.0f);
                                AVCallScreenActivity.this.floatingVideoPanel.requestLayout();
                            }
                        });
                        Iterator<SpringAnimation> it = vector.iterator();
                        while (it.hasNext()) {
                            it.next().start();
                        }

                        AVCallScreenActivity.this.holdLabelButton.setSelected(AVCallScreenActivity.this.isFloatingPanelHidden());
                        AVCallScreenActivity.this.muteLabelButton.setSelected(AVCallScreenActivity.this.isFloatingPanelHidden());
                        // The chosen corner is stored in four callInfo flags, which updateUi reads
                        // to restore it.
                        if (AVCallScreenActivity.this.callInfo != null) {
                            AVCallScreenActivity.this.callInfo.localVideoPending = layoutParams.getRule(9) == -1;
                            AVCallScreenActivity.this.callInfo.recordingEnabled = layoutParams.getRule(11) == -1;
                            AVCallScreenActivity.this.callInfo.remoteAudioPending = layoutParams.getRule(10) == -1;
                            AVCallScreenActivity.this.callInfo.remoteVideoPending = layoutParams.getRule(12) == -1;
                        }
                    }

                    return true;
                }

                return false;
            }
        });
        // The bottom panel's elevation is raised to 9000, the same figure the floating panel's
        // translationZ gets after a snap.
        this.bottomPanel.setElevation(9000.0f);
        // First-run option: when it is "1", it is set to "0", MediaFileCache.onSignOff runs in the
        // background, and the first layout leaves the bar as laid out. Otherwise the first layout
        // collapses the bar.
        if (StringUtils.valueEquals(MediaFileCache.getInstance().getAccountOption("Account.OPTION_CALL_SCREEN_SHOW_BOTTOM_BUTTONS_BAR_EXPANDED_ON_FIRST_RUN"), "1")) {

            MediaFileCache.getInstance().setAccountOption("Account.OPTION_CALL_SCREEN_SHOW_BOTTOM_BUTTONS_BAR_EXPANDED_ON_FIRST_RUN", "0");
            JobScheduler.runInBackground(new Runnable() {
                @Override
                public void run() {
                    MediaFileCache.getInstance().onSignOff();
                }
            });
            this.firstLayoutPending = false;
            return;
        }
        this.firstLayoutPending = true;
    }

    /**
     * Unregisters as the PiP activity and, unless onResume has run, reopens the call screen with
     * the same extras. It then issues a render call with no bytes and a 0x0 size for each slot's
     * view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        AVCallStuff.GetInstance().ResetCurrentAVCallScreenActivityForPictureInPicture(this);
        if (!this.leavingForResult) {

            Intent currentIntent = getIntent();
            ActivityQueue.postShowActivity(AVCallScreenActivity.class, false, new ActivityQueue.IntentConfigurer() {
                @Override
                public void configure(Intent intent) {
                    intent.putExtras(currentIntent);
                }
            });
        }
        VideoCaptureController.getInstance().renderFrameBitmap(VideoSlot.kRemoteVideo, this.remoteVideoView, null, 0, 0);
        VideoCaptureController.getInstance().renderFrameBitmap(VideoSlot.kBigLocalVideoPreview, this.localPreviewView, null, 0, 0);
        VideoCaptureController.getInstance().renderFrameBitmap(VideoSlot.kAvatar, this.avatarView, null, 0, 0);
    }

    /**
     * Back enters PiP when PiP is possible; otherwise back is handled as usual.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK && canEnterPip()) {
            enterPip();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Keeps fullscreen off while in PiP and on otherwise.
     */
    @Override
    public void onMultiWindowModeChanged(boolean inMultiWindow, Configuration configuration) {
        super.onMultiWindowModeChanged(inMultiWindow, configuration);
        ActivityHelper.setFullscreen(this, !isInPip());
    }

    /**
     * Replaces the intent so loadCallFromIntent sees the new call id.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadCallFromIntent();
    }

    /**
     * Stops status updates. Outside PiP it releases the camera, clears the remote view and its
     * first-frame tag, and marks local video paused. The proximity sensor state is updated with
     * true whenever a call is loaded.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterCallListener();
        if (!isInPip()) {
            VideoCaptureController.getInstance().unbindCamera();
        }
        if (!isInPip()) {
            this.remoteVideoView.setTag(null);
            this.remoteVideoView.setImageBitmap(null);
        }
        if (this.callInfo != null) {
            if (!isInPip()) {
                AVCallStuff.GetInstance().ActionCallLocalVideoPaused(this.callInfo.callUUID, true);
            }
            AVCallStuff.GetInstance().UpdateProximitySensorState(this.callInfo, true);
        }
    }

    /**
     * Delegates to onPipModeChanged after the framework has recorded the change.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean inPip) {
        super.onPictureInPictureModeChanged(inPip);
        onPipModeChanged(inPip);
    }

    /**
     * A platform request to enter PiP goes through the same checks in enterPip. True is returned
     * whether or not PiP was entered.
     */
    @Override
    public boolean onPictureInPictureRequested() {
        enterPip();
        return true;
    }

    @Override
    public void onPictureInPictureUiStateChanged(PictureInPictureUiState pictureInPictureUiState) {
        super.onPictureInPictureUiStateChanged(pictureInPictureUiState);
    }

    /**
     * Reloads the call, runs a pending accept once, unpauses local video, and registers this
     * screen with AVCallStuff as the current call screen for PiP.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.leavingForResult = true;

        loadCallFromIntent();
        if (this.callInfo != null) {

            // The acceptCall extra is removed before accepting, so a later resume with the same
            // intent does not accept again.
            if (getIntent().getStringExtra("acceptCall") != null) {

                getIntent().removeExtra("acceptCall");
                AVCallStuff.GetInstance().ActionAcceptIncomingCall(this.callInfo.callUUID);
            }

            AVCallStuff.GetInstance().ActionCallLocalVideoPaused(this.callInfo.callUUID, false);
            AVCallStuff.GetInstance().UpdateProximitySensorState(this.callInfo, false);
        }

        AVCallStuff.GetInstance().SetCurrentAVCallScreenActivityForPictureInPicture(this);
        ActivityHelper.setFullscreen(this, !isInPip());

        // Feedback deferred while in PiP is shown now that the screen is full size.
        if (this.pendingFeedback) {

            this.pendingFeedback = false;
            showRatingDialog();
        }
    }

    /**
     * Chooses which ImageView and VideoViewState a frame updates. pushVideoFrame,
     * applyVideoTransform and applyVideoTransformFor all map the three values to views the same
     * way.
     */
    public enum VideoSlot {
        kRemoteVideo,
        kAvatar,
        kBigLocalVideoPreview
    }

    /**
     * Per-slot cache of the inputs behind the last Matrix, plus the Matrix itself. pushVideoFrame
     * compares against it, applyVideoTransform writes the view size and the transform, and
     * rotation counts quarter turns from 0 to 3.
     */
    class VideoViewState {
        private boolean flippedHorizontally;
        private boolean mirrored;
        private int rotation;
        private Matrix transform = new Matrix();
        private int viewWidth = 0;
        private int viewHeight = 0;
        private boolean fitCenter = false;
        private int frameWidth = 0;
        private int frameHeight = 0;
    }

    /**
     * Draws a filled disc and an accent ring whose radius follows AVCallStuff's audio amplitude
     * percentage, with thin dashed rings inside. It schedules its own redraws, and the runnable
     * invalidates only while the view is visible and attached and the call is connected or held.
     */
    public static class AudioVisualizationRing extends View {
        /**
         * Inner diameter in pixels, set by onCreate. The disc never shrinks below half of it.
         */
        public int ringInset;
        private AVCallStuff.CallInfo callInfo;
        private Runnable invalidateRunnable = new Runnable() {
            @Override
            public void run() {

                try {
                    if (AudioVisualizationRing.this.getVisibility() == 0 && AudioVisualizationRing.this.callInfo != null && AudioVisualizationRing.this.isAttachedToWindow() && (AudioVisualizationRing.this.callInfo.state == AVCallStuff.CallState.kConnected || AudioVisualizationRing.this.callInfo.state == AVCallStuff.CallState.kConnectedHeldByLocal || AudioVisualizationRing.this.callInfo.state == AVCallStuff.CallState.kConnectedHeldByRemote)) {

                        AudioVisualizationRing.this.invalidate();
                    }
                } catch (Throwable ignored) {
                }
            }
        };

        /**
         * A new amplitude is sampled about every 150 ms, and the frames drawn in between, 30 ms
         * apart, interpolate toward it.
         */
        private long animDurationMs = 150L;
        private long frameDelayMs = 30L;
        private long lastFrameTime = 0L;
        private long currentTime = 0L;
        private long nextFrameTime = 0L;
        private int prevAmplitude = 0;
        private int targetAmplitude = 0;
        private int currentAmplitude = 0;
        private int ringColor = ResourceProvider.getInstance().getAccentColor();
        private int strokeColor = -1;
        private Paint paint;
        int minRadius;
        int strokeWidthThick;
        int strokeWidthThin;
        int dashSpacing;
        private DashPathEffect dashEffect;

        public AudioVisualizationRing(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);

            // The dash pattern is 1dp on and 5dp off.
            this.paint = new Paint(StringUtils.getDefaultPaint());
            this.minRadius = (int) ResourceProvider.getInstance().dpToPx(1.0f);
            this.strokeWidthThick = (int) ResourceProvider.getInstance().dpToPx(6.0f);
            this.strokeWidthThin = (int) ResourceProvider.getInstance().dpToPx(1.0f);
            this.dashSpacing = (int) ResourceProvider.getInstance().dpToPx(5.0f);
            float[] dashIntervals = {(int) ResourceProvider.getInstance().dpToPx(1.0f), (int) ResourceProvider.getInstance().dpToPx(5.0f)};

            this.dashEffect = new DashPathEffect(dashIntervals, 0.0f);
            setup();
        }

        private void setup() {
        }

        /**
         * The radius grows linearly with amplitude, from innerRadius up to half the width. Width
         * 600 and ringInset 300 give innerRadius 150 and maxExtent 150, so 40 percent gives a
         * radius of 210.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            int innerRadius = this.ringInset / 2;
            int centerX = width / 2;
            long now = System.currentTimeMillis();
            this.currentTime = now;
            long frameStart = this.lastFrameTime;

            boolean requiresInvalidate;
            // Sample a new amplitude every animDurationMs and interpolate between samples
            if (now >= this.animDurationMs + frameStart - 10L) {

                // A new sample is taken once 140 ms have passed since the last one. The current
                // value becomes the starting point, and another draw is scheduled.
                this.targetAmplitude = AVCallStuff.GetInstance().GetAudioAmplitudeVisualizationInPercents();
                this.prevAmplitude = this.currentAmplitude;
                this.lastFrameTime = this.currentTime;
                this.nextFrameTime = this.lastFrameTime + this.animDurationMs;
                postDelayed(this.invalidateRunnable, this.animDurationMs);

                requiresInvalidate = true;

            } else {
                long frameEnd = this.nextFrameTime;
                requiresInvalidate = false;
                if (now >= frameEnd) {
                    this.currentAmplitude = this.targetAmplitude;
                } else {
                    // Linear interpolation example: prev 20, target 60, sample taken at 1000 ms,
                    // end at 1150 ms, drawn at 1075 ms gives 20 + 75 x 40 / 150 = 40, which is
                    // then clamped to 0..100.
                    if (frameEnd != frameStart) {
                        this.currentAmplitude = (int) ((now - frameStart) * (this.targetAmplitude - this.prevAmplitude) / (frameEnd - frameStart) + this.prevAmplitude);
                        this.currentAmplitude = Math.max(Math.min(this.currentAmplitude, 100), 0);
                    }
                    requiresInvalidate = true;
                }
            }

            int amplitude = this.currentAmplitude;
            int maxExtent = centerX - innerRadius;
            int radius = maxExtent * amplitude / 100 + innerRadius;
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(-805306368);
            this.paint.setPathEffect(null);

            float cx = centerX;
            float cy = height / 2;
            float outerRadius = radius;
            canvas.drawCircle(cx, cy, outerRadius, this.paint);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setColor(this.strokeColor);
            this.paint.setStrokeWidth(this.strokeWidthThin);
            this.paint.setPathEffect(this.dashEffect);

            // The dashed rings start one thick-stroke width inside innerRadius and step outward by
            // dashSpacing until they reach the radius, their opacity rising with the index from 4.
            // At 3px per dp (thick 18, spacing 15), with maxExtent 150 and radius 210, numRings is
            // 132/15 + 3 = 11. That gives rings at 132, 147, 162, 177, 192 and 207, with alphas
            // from 92 up to 208.
            if (amplitude > 0) {
                int thick = this.strokeWidthThick;
                int ringRadius = innerRadius - thick;
                int thin = this.strokeWidthThin;
                int numRings = Math.max(1, (maxExtent - thick) / this.dashSpacing + 3);
                int ringIndex = 4;
                while (ringRadius < radius) {
                    this.paint.setStrokeWidth(thin);
                    int opacity = Math.min(255, ringIndex * 255 / numRings);
                    this.paint.setAlpha(opacity);
                    canvas.drawCircle(cx, cy, ringRadius, this.paint);
                    ringRadius += this.dashSpacing;
                    ringIndex++;
                }
            }

            // The thick accent ring is drawn last, on the disc's edge and over the dashes.
            this.paint.setColor(this.ringColor);
            this.paint.setStrokeWidth(this.strokeWidthThick);
            this.paint.setPathEffect(null);
            canvas.drawCircle(cx, cy, outerRadius, this.paint);

            // While interpolating, the view is redrawn 30 ms later.
            if (requiresInvalidate) {
                postDelayed(this.invalidateRunnable, this.frameDelayMs);
            }
        }
    }

    /**
     * Root layout of the call screen. It sees every touch for the bottom-bar drag, and after each
     * layout it re-fits the remote video and recomputes the floating panel's bar margins. It also
     * re-runs updateUi when the display rotation changed.
     */
    public static class RootView extends RelativeLayout {
        /**
         * Set by onCreate. It is a weak reference, so this view does not keep a finished activity
         * reachable.
         */
        public WeakReference activityRef;
        TouchDragHandler touchHandler = new TouchDragHandler();
        Vector pendingPoints = new Vector<>();
        Vector lastPoints = new Vector<>();
        Rect windowRect = new Rect();
        Rect previousRect = new Rect();
        int lastVideoWidth = 0;
        int lastVideoHeight = 0;
        int lastRotation = 0;
        WindowManager windowManager;
        Display display;

        public RootView(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);

            // The display comes from the application's window service, and its rotation is read on
            // each layout.
            this.windowManager = (WindowManager) TrillianApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            this.display = this.windowManager.getDefaultDisplay();
        }

        @Override
        public boolean onInterceptHoverEvent(MotionEvent motionEvent) {
            return super.onInterceptHoverEvent(motionEvent);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
            // Events headed for child views pass through here first, so the bar drag also sees
            // touches over buttons. Whether to intercept is left to RelativeLayout.
            this.touchHandler.handleTouch(motionEvent);
            return super.onInterceptTouchEvent(motionEvent);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int rotation;
            AVCallScreenActivity call;

            super.onLayout(changed, left, top, right, bottom);
            Reference ref = this.activityRef;
            if (ref != null) {
                call = (AVCallScreenActivity) ref.get();

            } else {
                call = null;
            }
            // A change of display rotation posts updateUi. lastRotation starts at 0, so a first
            // layout at rotation 0 posts nothing.
            if (!(call == null || this.display == null || this.lastRotation == (rotation = this.display.getRotation()))) {

                this.lastRotation = rotation;
                final AVCallScreenActivity avCallScreenActivity = call;
                ActivityQueue.getInstance().post(new Runnable() {

                    @Override
                    public void run() {

                        avCallScreenActivity.updateUi();
                    }
                });
            }

            if (call != null) {
                // When both view dimensions changed since the last layout, the transform is first
                // applied at the new width with the previous aspect ratio. For example, 1080x1920
                // becoming 1920x1080 gives a height of 1920 x 1920 / 1080 = 3413.
                if (this.lastVideoWidth > 0 && this.lastVideoHeight > 0 && call.remoteVideoView.getMeasuredWidth() > 0 && call.remoteVideoView.getMeasuredHeight() > 0
                        && this.lastVideoWidth != call.remoteVideoView.getMeasuredWidth() && this.lastVideoHeight != call.remoteVideoView.getMeasuredHeight()) {

                    int scaledHeight = call.remoteVideoView.getMeasuredWidth() * this.lastVideoHeight / this.lastVideoWidth;
                    int measuredWidth = call.remoteVideoView.getMeasuredWidth();
                    if (call.remoteVideoState.viewWidth != measuredWidth || call.remoteVideoState.viewHeight != scaledHeight) {

                        AVCallScreenActivity.applyVideoTransform(measuredWidth, scaledHeight, VideoSlot.kRemoteVideo, call, false);
                    }
                }
                // After that, any mismatch between the cached and measured sizes re-applies the
                // transform at the real size.
                if ((call.remoteVideoState.viewWidth != call.remoteVideoView.getMeasuredWidth() || call.remoteVideoState.viewHeight != call.remoteVideoView.getMeasuredHeight()) && call.remoteVideoView.getMeasuredWidth() > 0) {

                    AVCallScreenActivity.applyVideoTransformFor(VideoSlot.kRemoteVideo, call, false);
                }
                this.lastVideoWidth = call.remoteVideoView.getMeasuredWidth();
                this.lastVideoHeight = call.remoteVideoView.getMeasuredHeight();
            }

            if (call != null) {

                RelativeLayout.LayoutParams floatingVideoPanelParams = (RelativeLayout.LayoutParams) call.floatingVideoPanel.getLayoutParams();
                // The expanded margins keep the panel clear of the bars: the bottom panel height
                // plus marginBaseCopy, and the header plus status spacer plus marginBase. A 400px
                // bottom panel with a 30px base gives 430.
                int expandedBottomMargin = call.bottomPanel.getMeasuredHeight() + call.marginBaseCopy;
                int expandedTopMargin = call.headerPanel.getMeasuredHeight() + call.statusBarSpacer.getMeasuredHeight() + call.marginBase;
                // The bottom of topLabelGroup, minus one, is the height kept on screen when the
                // bar is collapsed.
                call.panelBottomY = (int) (call.topLabelGroup.getY() + call.topLabelGroup.getMeasuredHeight()) - 1;
                // When the bar sizes change, the panel margins jump to the expanded or the
                // collapsed pair, and the bar is re-applied without animation in its current mode.
                if (call.expandedBottomMargin != expandedBottomMargin || call.expandedTopMargin != expandedTopMargin) {

                    call.expandedBottomMargin = expandedBottomMargin;
                    call.expandedTopMargin = expandedTopMargin;

                    int targetTopMargin = call.collapsedTopMargin;
                    int targetBottomMargin = call.collapsedBottomMargin;
                    if (call.isBottomBarExpanded()) {

                        targetTopMargin = call.expandedTopMargin;
                        targetBottomMargin = call.expandedBottomMargin;
                    }

                    boolean expanded = call.isBottomBarExpanded();
                    boolean animating = call.isBottomBarAnimating();
                    if (floatingVideoPanelParams.topMargin != targetTopMargin || floatingVideoPanelParams.bottomMargin != targetBottomMargin) {

                        floatingVideoPanelParams.topMargin = targetTopMargin;
                        floatingVideoPanelParams.bottomMargin = targetBottomMargin;
                        call.floatingVideoPanel.requestLayout();
                    }

                    call.animateBottomBar(expanded, animating, false);
                }
                // The first layout after onCreate shows the bar collapsed, unless the first-run
                // option cleared this flag.
                if (call.firstLayoutPending) {

                    call.firstLayoutPending = false;
                    call.animateBottomBar(true, true, false);
                }

                // The pivot is refreshed on each layout, so the shrink animations aim at wherever
                // localVideoButton now sits.
                call.localVideoFrame.setPivotX(call.localVideoButton.getX() + call.localVideoButton.getMeasuredWidth() / 2.0f);
                call.localVideoFrame.setPivotY(call.localVideoButton.getY() + call.localVideoButton.getMeasuredHeight() / 2.0f);
            }
        }

        /**
         * Lets a vertical drag that crosses the bottom panel's top edge move the panel with the
         * finger. After 15dp of travel it hands off to an animated show, collapsed if the panel
         * has moved down from where the touch began. A drag released before that settles by which
         * half of its range the panel is in.
         */
        public class TouchDragHandler {
            float dragMin;
            float dragMax;
            float dragStartY;
            float downX = 0.0f;
            float downY = 0.0f;
            float lastY = 0.0f;
            float startTranslation = 0.0f;
            int swipeThreshold = (int) ResourceProvider.getInstance().dpToPx(30.0f);
            int flingThreshold = (int) ResourceProvider.getInstance().dpToPx(15.0f);
            boolean dragTriggered = false;
            boolean dragStarted = false;

            /**
             * Returns false only for a null event or when the activity is gone; every other event
             * is consumed. The drag state is reset on each down.
             */
            public boolean handleTouch(MotionEvent motionEvent) {
                AVCallScreenActivity call;

                if (motionEvent == null) {
                    return false;
                }
                Reference ref = RootView.this.activityRef;
                if (ref != null) {
                    call = (AVCallScreenActivity) ref.get();

                } else {
                    call = null;
                }
                if (call == null) {
                    return false;
                }

                int action = motionEvent.getActionMasked();
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                if (action != MotionEvent.ACTION_DOWN) {
                    if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                        if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_OUTSIDE) {
                            return true;
                        }
                        // Dragging near the bottom panel's edge moves it along with the finger
                        if (!this.dragTriggered) {
                            // A move counts only near the panel's top edge. Going up, it must end
                            // above the edge, coming from a point no more than 30dp above it or
                            // from below it. Going down, it must end below the edge, coming from a
                            // point no more than 30dp below it or from above it.
                            if (y < this.lastY && y < call.bottomPanel.getY() && this.lastY >= call.bottomPanel.getY() - this.swipeThreshold
                                    || y > this.lastY && y > call.bottomPanel.getY() && this.lastY <= call.bottomPanel.getY() + this.swipeThreshold) {
                                this.dragStarted = true;
                                // The translation is clamped between 0 (fully shown) and the panel
                                // height minus panelBottomY (collapsed); 400 and 120 give a range
                                // of 0 to 280. The floating panel's bottom margin follows the
                                // translation.
                                float max = Math.max(Math.min(call.bottomPanel.getTranslationY() + (y - this.lastY), call.bottomPanel.getMeasuredHeight() - call.panelBottomY), 0.0f);
                                call.bottomPanel.setTranslationY(max);
                                ((RelativeLayout.LayoutParams) call.floatingVideoPanel.getLayoutParams()).bottomMargin = (int) (call.expandedBottomMargin - max);
                                call.floatingVideoPanel.requestLayout();
                                this.dragMin = Math.min(this.dragMin, max);
                                this.dragMax = Math.max(this.dragMax, max);
                                // Once the range covered by this touch reaches 15dp, the bar
                                // animates. It collapses if the panel now sits lower than it did
                                // when the touch began.
                                if (this.dragMax - this.dragMin >= this.flingThreshold) {
                                    this.dragTriggered = true;
                                    call.setBottomBarState(true, max > this.dragStartY);
                                }
                            }
                            this.lastY = y;
                        }
                        return true;
                    }
                    if (this.dragStarted && !this.dragTriggered) {

                        // Released mid-drag, the bar collapses when it is at least halfway, for
                        // example a translation of 150 out of a 280 range, and expands otherwise.
                        call.setBottomBarState(true, call.bottomPanel.getTranslationY() >= (call.bottomPanel.getMeasuredHeight() - call.panelBottomY) / 2.0f);
                    }
                    this.dragTriggered = false;
                    this.dragStarted = false;
                } else {

                    this.downX = x;
                    this.downY = y;
                    this.lastY = y;
                    this.startTranslation = call.bottomPanel.getY();

                    // The minimum, maximum and starting translation are taken on down, so the
                    // travel is measured from this point.
                    this.dragMin = call.bottomPanel.getTranslationY();
                    this.dragMax = call.bottomPanel.getTranslationY();
                    this.dragStartY = this.dragMax;
                    this.dragTriggered = false;
                    this.dragStarted = false;
                }

                return true;
            }
        }
    }
}
