package com.belravo.trillian.android;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import androidx.media3.exoplayer.ExoPlayer;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Vector;

public class MessageContainer extends BoxContainer {

    /**
     * Static, so the registered list and the spinners are shared by every container.
     */
    static private Vector<ContainerElement>         registeredImagesToAnimate_ = new Vector<ContainerElement>();
    static private SpinnerAnimation                 spinnerAnimation_ = new SpinnerAnimation();
    static private Transformation                   spinnerAnimationTransform_ = new Transformation();
    static private Spinner16Animation               spinner16Animation_ = new Spinner16Animation();
    static private Transformation                   spinner16AnimationTransform_ = new Transformation();
    static private Hashtable<Integer, SpinnerAnimationItem>   spinnerAnimationItems_ = new Hashtable<Integer, SpinnerAnimationItem>();
    static private boolean                          startedAnimationNewDrawFrame_ = false;

    static private MediaPlayer                      sharedMediaPlayer_ = null;
    
    /**
     * Converted from 8 dip to pixels once, when the class loads.
     */
    static private float                            MENTION_ITEM_RX = ResourcesStuff.GetInstance().ConvertDipToPixel(8); // dip value
    static private float                            MENTION_ITEM_RY = ResourcesStuff.GetInstance().ConvertDipToPixel(8); // dip value
    static private Rect                             MENTION_ITEM_RECT_NULL = new Rect(); // nulls
    
    FontPaint                                       fontUploadDownloadSize_;
    private IElementLayoutUpdate                    onElementLayoutUpdate_;
    private WeakReference<MessageEntry>             messageEntry_;
    private boolean                                 uploadPaused_;
    class SpinnerAnimationItem {
        Matrix                                  spinnerAnimationMatrix_ = new Matrix();
        Matrix                                  spinnerAnimationTransformFinal_ = new Matrix();
        Matrix                                  canvasOriginalMatrix_ = new Matrix();
        SpinnerAnimation                        spinnerAnimation_ = null;
        Transformation                          spinnerAnimationTransform_ = new Transformation();
    }

    class DownloadUploadMediaProgressState {
        boolean                                 hasMediaObjectFileRequest = false;
        boolean                                 hasMediaObjectOtherRequest = false;
        boolean                                 hasMediaObjectAnyRequest = false;
        boolean                                 hasMediaObjectFileRequestPaused = false;
        boolean                                 hasMediaObjectInErrorState = false;
        boolean                                 hasMediaObjectInFileErrorState = false;
        boolean                                 hasUploadingNow = false;
        boolean                                 hasUploadingPaused = false;
        boolean                                 hasUploadInErrorState = false;
        boolean                                 hasAnyDownloadOrUploadState = false;
    }
    public interface IElementLayoutUpdate {
         void OnLayoutUpdate(int index, int fieldsToUpdate); // called to notify of a layout update
         void OnInvalidateUpdate(int index, int fieldsToUpdate); // called to notify of an invalidate-draw update
    }

    /**
     * The first matching instanceof wins, so the mention and link checks must stay ahead of the
     * TextElement check for any subclass of TextElement.
     */
    public void SetFontForAllTextParts(FontPaint font, FontPaint fontLinkInText, FontPaint fontPrivate, boolean setCorrectFontColor) {
        boolean MustRecalculateAll = false;

        int elementsCount = GetCursor().GetElementsCount();

        for (int i = 0; i < elementsCount; i++) {
            ContainerElement container = GetCursor().GetElementAtIndex(i);

            if (container instanceof MentionItemTextElement) {
                MentionItemTextElement element = (MentionItemTextElement)container;
                // The flag goes after the call, so SetFont runs on every element even once a
                // change is found. Swapping the operands would short-circuit and leave later
                // elements with the old font.
                MustRecalculateAll = element.SetFont(fontPrivate, element.backColor_, element.backgroundRoundRectCornerRx_,
                        element.backgroundRoundRectCornerRy_, element.backgroundRoundRectMargin_, setCorrectFontColor) || MustRecalculateAll;
            }
            else if (container instanceof URLLinkTextElement) {
                URLLinkTextElement element = (URLLinkTextElement)container;
                // Links fall back to the body font when no link font is given.
                MustRecalculateAll = element.SetFont(fontLinkInText != null ? fontLinkInText : font, 0, 0, 0, null, setCorrectFontColor) || MustRecalculateAll;
            }
            else if (container instanceof TextElement) {
                TextElement element = (TextElement)container;
                
                MustRecalculateAll = element.SetFont(font, 0, 0, 0, null, setCorrectFontColor) || MustRecalculateAll;
            } else if (container instanceof EmoticonElement) {
                EmoticonElement element = (EmoticonElement)container;
                MustRecalculateAll = element.TextFontUpdated(font) || MustRecalculateAll;
            }
        }

        // A single recalculation from index 0 after the loop, instead of one per changed element.
        if (MustRecalculateAll) {
            // calculate from the start, so that all elements are moved into their correct place
            super.GetCursor().RecalculateAtIndex(0);
        }
    }

    /**
     * A mention is highlighted when it names "all" or the username part of the current account,
     * compared without case. A color of 0 means no highlight, so the corner radii become 0 and the
     * empty rect is used.
     */
    public void UpdateMentionItemsFont(FontPaint fontLinkInText, int newTextColorIfAllOrMyUsermetioned, int newTextColor) {
        boolean MustRecalculateAll = false;

        int elementsCount = GetCursor().GetElementsCount();

        for (int i = 0; i < elementsCount; i++) {
            ContainerElement container = GetCursor().GetElementAtIndex(i);

            if (container instanceof MentionItemTextElement) {
                MentionItemTextElement element = (MentionItemTextElement)container;
                
                final boolean userMentioned =
                        Utils.strEqualIgnoreCase("all", element.username_) ||
                        Utils.strEqualIgnoreCase(Utils.GetUsernamePartFromEmailName(TrillianAPI.GetInstance().GetAstraAccountName()), element.username_);
                final int color = userMentioned ? newTextColorIfAllOrMyUsermetioned : newTextColor;
                final float rx = (color != 0) ? MENTION_ITEM_RX : 0;
                final float ry = (color != 0) ? MENTION_ITEM_RY : 0;
                final Rect backgroundRect = (color != 0) ? MENTION_ITEM_RECT : MENTION_ITEM_RECT_NULL;
                boolean setFontRet = element.SetFont(fontLinkInText, color,
                        rx, ry, backgroundRect, false);
                MustRecalculateAll = setFontRet || MustRecalculateAll;
            }
        }

        if (MustRecalculateAll) {
            // calculate from the start, so that all elements are moved into their correct place
            super.GetCursor().RecalculateAtIndex(0);
        }
    }

    public void UpdateMediaObjectFonts(FontPaint timestampFont, FontPaint downloadSizeFont, FontPaint bottomFont) {

        // Only the element at index 0 is checked for a media object.
        if (GetCursor().GetElementsCount() > 0 && GetCursor().GetElementAtIndex(0) instanceof  MediaServerObjectElement) {
            MediaServerObjectElement mediaObjectElement = (MediaServerObjectElement)GetCursor().GetElementAtIndex(0);
            mediaObjectElement.UpdateMediaObjectFonts(timestampFont, downloadSizeFont, bottomFont);
            if (timestampFont != null) {
                // Icons take the timestamp font's color.
                mediaObjectElement.imageElementImp_.SetColorIcons(timestampFont.getColor());
            }
            super.GetCursor().RecalculateAtIndex(0);
        }
        
        if (GetCursor().GetElementsCount() > 0 && GetCursor().GetElementAtIndex(0) instanceof  ImageElement) {
            ImageElement imageElement = (ImageElement)GetCursor().GetElementAtIndex(0);
            if (timestampFont != null) {
                imageElement.SetColorIcons(timestampFont.getColor());
            }
        }

        // Keeps a new FontPaint built from the given font rather than the caller's instance; null
        // is stored as null.
        fontUploadDownloadSize_ = downloadSizeFont;
        if (fontUploadDownloadSize_ != null) {
            fontUploadDownloadSize_ = new FontPaint(fontUploadDownloadSize_);
        }

    }
    
    /**
     * Covers both Java whitespace and Unicode space characters; the no-break space U+00A0 passes
     * only the second test.
     */
    private boolean IsSpaceChar(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    private ElementContext ctx_;

    @Override protected ContainerElementContext GetDefaultContainerElementContext() {
        return ctx_;
    }

    private static ExoPlayer videoInBubble_exoPlayerWay_exoPlayer;

    private static MediaPlayer videoInBubble_mediaPlayer;
    /**
     * Static, so this is true while any container is playing through one of the three players.
     */
    public static final boolean IsPlayingAnyMediaObject() {
        return (sharedMediaPlayer_ != null) || videoInBubble_mediaPlayer != null || videoInBubble_exoPlayerWay_exoPlayer != null;
    }

    /**
     * True only with a media object that is not paused and an element in state 7.
     */
    public boolean IsDownloadingMedia() {
        if (GetCursor().GetElementsCount() > 0 && GetCursor().GetElementAtIndex(0) instanceof MediaServerObjectElement) {
            MediaServerObjectElement mediaObjectElement = (MediaServerObjectElement)GetCursor().GetElementAtIndex(0);
            if (mediaObjectElement.mediaObject_ == null) {
                return false;
            }
            if (mediaObjectElement.mediaObject_.downloadPaused_) {
                return false; // download is paused
            }
            return mediaObjectElement.state_ == 7;
        }
        return false;
    }

    public boolean IsDownloadingMediaPaused() {
        if (GetCursor().GetElementsCount() > 0 && GetCursor().GetElementAtIndex(0) instanceof MediaServerObjectElement) {
            MediaServerObjectElement mediaObjectElement = (MediaServerObjectElement)GetCursor().GetElementAtIndex(0);
            if (mediaObjectElement.mediaObject_ == null) {
                return false;
            }
            return mediaObjectElement.mediaObject_.downloadPaused_;
        }
        return false;
    }

    /**
     * Pause and cancellation are checked first. After them, only message type 8 counts as
     * uploading. If the entry was collected, the result is false.
     */
    public boolean IsUploadingMedia() {
        if (GetCursor().GetElementsCount() > 0 && GetCursor().GetElementAtIndex(0) instanceof MediaServerObjectElement) {
            MediaServerObjectElement mediaObjectElement = (MediaServerObjectElement)GetCursor().GetElementAtIndex(0);
            if (uploadPaused_) {
                return false; // upload is paused
            }
            if (messageEntry_ != null && messageEntry_.get() != null && messageEntry_.get().GetCancelledSendingOfMessage()) {
                return false; // the upload message was cancelled
            }
            if (messageEntry_ != null && messageEntry_.get() != null && messageEntry_.get().GetMessageType() == 8) {
                return true;
            }
        }
        return false;
    }

    public boolean IsUploadingMediaPaused() {
        return uploadPaused_;
    }

    /**
     * Held weakly so this container does not keep the message entry alive.
     */
    public void SetMessageEntry(MessageEntry messageEntry) {
        messageEntry_ = new WeakReference<>(messageEntry);
    }

    /**
     * Recalculates from index 0 before OnLayoutUpdate, so the listener sees final positions.
     * OnInvalidateUpdate is sent whether or not a recalculation ran. Each listener call has its
     * own catch, so a throwing layout callback does not stop the invalidate callback.
     */
    private void UpdateUIParentContainersHelper(final boolean recalculate, final ContainerElement element, final int fieldsToUpdate) {

        if (recalculate) {
            // calculate from the start, so that all elements are moved into their correct place
            GetCursor().RecalculateAtIndex(0);

            try {
                if (onElementLayoutUpdate_ != null) {
                    onElementLayoutUpdate_.OnLayoutUpdate(GetCursor().GetElementIndex(element), fieldsToUpdate);
                }
            } catch (Throwable ignored) {
            }
        }

        try {
            if (onElementLayoutUpdate_ != null) {
                onElementLayoutUpdate_.OnInvalidateUpdate(GetCursor().GetElementIndex(element), fieldsToUpdate);
            }

        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs at once on the main thread; from any other thread the work is posted to the UI thread,
     * and anything thrown there is swallowed.
     */
    private void UpdateUIParentContainers(final boolean recalculate, final ContainerElement element, final int fieldsToUpdate) {
        if (!Utils.IsMainThread()) {
            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        UpdateUIParentContainersHelper(recalculate, element, fieldsToUpdate);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } else {
            UpdateUIParentContainersHelper(recalculate, element, fieldsToUpdate);
        }
    }

    /**
     * A timeout of 0 or less behaves like the overload without delay. A positive timeout posts the
     * update to the UI thread after that many milliseconds.
     */
    private void UpdateUIParentContainers(final boolean recalculate, final long millisecondsTimeoutToUpdate, final ContainerElement element, final int fieldsToUpdate) {

        if (millisecondsTimeoutToUpdate <= 0) {
            UpdateUIParentContainers(recalculate, element, fieldsToUpdate);
        } else {
            ActivityQueue.GetInstance().PostToUIThread(millisecondsTimeoutToUpdate, new Runnable() {
                @Override
                public void run() {
                    UpdateUIParentContainers(recalculate, element, fieldsToUpdate);
                }
            });
        }
    }

    /**
     * The shared spinners stop only when the last registered element leaves. Stopping is posted to
     * the UI thread. cancel() is called only on FROYO or later, while reset() always runs.
     */
    protected void UnregisterFromSpinnerAnimation(ContainerElement element) {
        registeredImagesToAnimate_.remove(element);
        if (registeredImagesToAnimate_.isEmpty()) {
            // stop the spinner animation
            if (spinnerAnimation_.hasStarted() && !spinnerAnimation_.hasEnded()) {
                ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // run on the ui thread
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)) {
                            spinnerAnimation_.cancel(); // stop the animation
                        }
                        spinnerAnimation_.reset();
                    }
                });
            }
            if (spinner16Animation_.hasStarted() && !spinner16Animation_.hasEnded()) {
                ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // run on the ui thread
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)) {
                            spinner16Animation_.cancel(); // stop the animation
                        }
                        spinner16Animation_.reset();
                    }
                });
            }
        }
    }

    /**
     * Registering twice adds the element once. Each shared animation is started on the UI thread
     * only if it is idle or has ended.
     */
    protected void RegisterForSpinnerAnimation(ContainerElement element) {
        if (!registeredImagesToAnimate_.contains(element)) {
            registeredImagesToAnimate_.add(element);
        }
        // start the animations on the ui thread
        if (!spinnerAnimation_.hasStarted() || spinnerAnimation_.hasEnded()) {
            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                @Override
                public void run() {
                    spinnerAnimation_.startNow(); // sets mStartTime to current time
                    // Takes a first transformation right after startNow, so the transform holds a
                    // current frame before the first draw.
                    spinnerAnimation_.getTransformation(AnimationUtils.currentAnimationTimeMillis(), spinnerAnimationTransform_);
                }
            });
        }
        if (!spinner16Animation_.hasStarted() || spinner16Animation_.hasEnded()) {
            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                @Override
                public void run() {
                    spinner16Animation_.startNow(); // sets mStartTime to current time
                    spinner16Animation_.getTransformation(AnimationUtils.currentAnimationTimeMillis(), spinner16AnimationTransform_);
                }
            });
        }
    }

    /**
     * Looks up the spinner item for this identifier in the static table, so one identifier shares
     * one item across all containers. A new item is made only when registering; otherwise null is
     * returned if none exists, and an existing item is still refreshed.
     */
    private SpinnerAnimationItem UpdateSpinnerAnimationItemFor(boolean registerForSpinnerAnimation, int animationItemIdentifier, ContainerElement element) {
        SpinnerAnimationItem image = spinnerAnimationItems_.get(animationItemIdentifier);
        if (image == null) {
            if (registerForSpinnerAnimation) {
                image = new SpinnerAnimationItem();
                image.spinnerAnimation_ = new SpinnerAnimation(animationItemIdentifier, animationItemIdentifier, image);
                spinnerAnimationItems_.put(animationItemIdentifier, image);
            }
        }
        if (image != null) {
            // Restarts only when not yet started or already ended, so repeated calls during a
            // running spin keep the start time and the spinner does not jump back.
            if (registerForSpinnerAnimation && (!image.spinnerAnimation_.hasStarted() || image.spinnerAnimation_.hasEnded())) {
                image.spinnerAnimation_.startNow(); // sets mStartTime to current time
                image.spinnerAnimation_.getTransformation(AnimationUtils.currentAnimationTimeMillis(), image.spinnerAnimationTransform_);
            }

            image.spinnerAnimationTransformFinal_.reset();

            // While running and registered, the next frame is requested below, which brings the
            // draw that calls this again. Once it stops or is unregistered, the matrix is reset to
            // identity.
            if (image.spinnerAnimation_.hasStarted() && !image.spinnerAnimation_.hasEnded()) {
                // start the next draw item animation..
                if (registerForSpinnerAnimation) {
                    // Only an invalidate is asked for (recalculate false), with field mask 2; the
                    // layout is not recalculated for a spinner frame.
                    startedAnimationNewDrawFrame_ = false;
                    UpdateUIParentContainers(false, element, 2);
                    image.spinnerAnimation_.getTransformation(AnimationUtils.currentAnimationTimeMillis(), image.spinnerAnimationTransform_);
                }
            } else {
                // reset the matrix
                image.spinnerAnimationMatrix_.reset();
            }
            // The final matrix is rebuilt from spinnerAnimationMatrix_ on every call, after the
            // reset above.
            image.spinnerAnimationTransformFinal_.set(image.spinnerAnimationMatrix_);
        }
        return image;
    }

    /**
     * Every field is reset first, so a reused ret object carries nothing over from an earlier
     * element. With a null element only the pause, upload and cancel fields can be set. The
     * download-paused flag reads the element at index 0, not the one passed in.
     */
    void GetDownloadUploadMediaProgressState(DownloadUploadMediaProgressState ret, MediaServerObjectElement mediaObjectElement) {
        ret.hasMediaObjectFileRequest = false;
        ret.hasMediaObjectOtherRequest = false;
        ret.hasMediaObjectAnyRequest = false;
        ret.hasMediaObjectFileRequestPaused = IsDownloadingMediaPaused();
        ret.hasMediaObjectInErrorState = false; // no error
        ret.hasMediaObjectInFileErrorState = false; // no error
        ret.hasUploadingNow = IsUploadingMedia();
        ret.hasUploadingPaused = IsUploadingMediaPaused();
        ret.hasUploadInErrorState = false; // no error
        ret.hasAnyDownloadOrUploadState = false; // not downloading nor uploading anything

        if (mediaObjectElement != null) {
            // States 0, 1 and 4 count as other requests, state 7 as a file request and state 8 as
            // a file error.
            ret.hasMediaObjectOtherRequest =
                    (mediaObjectElement.state_ == 0) ||
                            (mediaObjectElement.state_ == 1) ||
                            (mediaObjectElement.state_ == 4);
            ret.hasMediaObjectFileRequest = mediaObjectElement.state_ == 7;
            ret.hasMediaObjectInFileErrorState = mediaObjectElement.state_ == 8;
            ret.hasMediaObjectAnyRequest = ret.hasMediaObjectOtherRequest || ret.hasMediaObjectFileRequest;
            ret.hasMediaObjectInErrorState = mediaObjectElement.IsObjectInLoadingErrorState();
        }

        if (messageEntry_ != null && messageEntry_.get() != null) {
            // A cancelled send is reported as an upload error.
            ret.hasUploadInErrorState = messageEntry_.get().GetCancelledSendingOfMessage();
        }

        ret.hasAnyDownloadOrUploadState =
                ret.hasMediaObjectAnyRequest ||
                        ret.hasMediaObjectFileRequestPaused ||
                        ret.hasMediaObjectInErrorState ||
                        ret.hasUploadingNow ||
                        ret.hasUploadingPaused ||
                        ret.hasUploadInErrorState;
    }

}
