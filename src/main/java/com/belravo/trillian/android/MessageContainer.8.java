package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import androidx.media3.exoplayer.ExoPlayer;

public class MessageContainer extends BoxContainer
{
    protected class MediaServerObjectElement extends ContainerElement implements MediaServerDownloader.RequestHandler
    {
        MediaServerDownloader.MediaObjectInfo mediaObject_;
        Rect rSrc_ = new Rect();
        Rect rDst_ = new Rect();

        FontPaint fontFileName_;
        FontPaint fontFileSize_;

        /**
         * With a null canvas this only measures and stores the bubble size in rectSize. With a
         * canvas it also draws the thumbnail or progress UI and the two text lines.
         */
        private final void CreateFileUIObjectThumbnail(Canvas canvas, Rect rectSize)
        {
            if (rectSize != null)
                rectSize.setEmpty();

            final int rightBorderSpacingPx = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(2);
            final int thumbnailRightSpacingPx = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(8);

            int result_width = MessageContainer.this.GetMaxLineWidth();

            // Thumbnail column size is the icon plus the oversize radius on both sides, e.g. icon
            // 40 px and radius 5 px give 50 px.
            final int MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS = mediaObjectIconSize_ + MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH*2;

            String
                fileSizeString = null
                , fileNameString = null
            ;

            int
                fileSizeMetricsSingle = 0
                , fileSizeMetricsDH = 0
                , fileNameMetricsSingle = 0
                , fileNameMetricsSingleDH = 0
                , fileNameMetricsDH = 0
                , L_tmpResult_height = 0
            ;

            // This fills the shared downloadUploadMediaProgressState_ field, and downStat is only
            // an alias for it, so it holds this element's state only until the next call.
            GetDownloadUploadMediaProgressState(downloadUploadMediaProgressState_, this);

            DownloadUploadMediaProgressState
                downStat = downloadUploadMediaProgressState_;

            // -1: no transfer, 0: other request, 1: file download, 2: download error,
            // 3: uploading, 4: upload error, 5: paused
            int uploadOrDownloadStat = -1;
            int downloadUploadProgress = -1;

            // The order of this chain sets precedence. Another pending request beats a pause, a
            // pause beats an active download, and an active upload beats either error state.
            if (downStat.hasMediaObjectOtherRequest)
            {
                uploadOrDownloadStat = 0;
            }
            else if (downStat.hasMediaObjectFileRequestPaused || downStat.hasUploadingPaused)
            {
                uploadOrDownloadStat = 5;
            }
            else if (downStat.hasMediaObjectFileRequest)
            {
                uploadOrDownloadStat = 1;
            }
            else if (downStat.hasUploadingNow)
            {
                uploadOrDownloadStat = 3;
            }
            else if (downStat.hasUploadInErrorState)
            {
                uploadOrDownloadStat = 4;
            }
            else if (downStat.hasMediaObjectInErrorState)
            {
                uploadOrDownloadStat = 2;
            }

            // Upload figures are the default. They are replaced below by the media object's
            // download figures whenever a download request, a paused download or a download error
            // exists.
            long transferBytesAbsoluteProgress = uploadProgressBytes_;
            long transferBytesAbsoluteTotal = uploadProgressTotalBytes_;

            downloadUploadProgress = uploadProgress_;

            // With no media object there is no name or size text, so the height comes only from
            // the thumbnail and maxHeight_.
            if (mediaObject_ != null)
            {
                if (downStat.hasMediaObjectAnyRequest
                    || downStat.hasMediaObjectFileRequestPaused
                    || downStat.hasMediaObjectInErrorState)
                {
                    downloadUploadProgress = mediaObject_.downloadProgress_;
                    transferBytesAbsoluteProgress = mediaObject_.downloadProgressBytes_;
                    transferBytesAbsoluteTotal = mediaObject_.objectFileSize_;
                }

                try
                {
                    // A negative file size means no plain size text. A failure while formatting
                    // also leaves it null.
                    if (mediaObject_.objectFileSize_ >= 0)
                        fileSizeString = Utils.GetHumanReadableSizeString(mediaObject_.objectFileSize_);
                }
                catch (Throwable ignored) {}

                // Because && binds tighter than ||, the "total > 0" check only gates the download
                // and paused-download cases. Error and upload states always replace the plain size
                // with the progress label, even when the total is zero.
                if (
                    (downStat.hasMediaObjectFileRequest || downStat.hasMediaObjectFileRequestPaused)
                    && transferBytesAbsoluteTotal > 0
                    || downStat.hasMediaObjectInErrorState
                    || downStat.hasUploadingNow
                    || downStat.hasUploadingPaused
                    || downStat.hasUploadInErrorState
                    )
                {
                    int progressTemplateResourceId = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel;

                    if (downStat.hasUploadingPaused
                        || downStat.hasMediaObjectFileRequestPaused)
                    {
                        // Servers at protocol version 12 or above support pausing. Older ones get
                        // the tap-to-retry wording.
                        if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12)
                            progressTemplateResourceId = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel_Paused;
                        else
                            progressTemplateResourceId = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel_TapToRetry;
                    }
                    else if (downStat.hasMediaObjectInErrorState
                        || downStat.hasUploadInErrorState)
                        progressTemplateResourceId = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel_Error;

                    // The template takes key/value pairs, so the array needs at least four slots.
                    // It is a field reused by every call, so all four entries are rewritten each
                    // time.
                    res_array_4_items[0] = "progress_size";
                    res_array_4_items[1] = Utils.GetHumanReadableSizeString(transferBytesAbsoluteProgress);
                    res_array_4_items[2] = "size";
                    res_array_4_items[3] = Utils.GetHumanReadableSizeString(transferBytesAbsoluteTotal);
                    fileSizeString = ResourcesStuff.GetInstance().GetString(progressTemplateResourceId, res_array_4_items);
                }

                if (fileSizeString != null && fontFileSize_ != null)
                {
                    int
                        fileSizeMetricsSingleHeight = 0
                        , fileSizeMetricsWidth = result_width - MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS - thumbnailRightSpacingPx
                    ;

                    try
                    {
                        // If ellipsizing throws, the untruncated string is kept and may overrun
                        // the width.
                        fileSizeString = TextUtils.ellipsize(fileSizeString, fontFileSize_, fileSizeMetricsWidth, TextUtils.TruncateAt.MIDDLE).toString();
                    }
                    catch (Throwable ignored) {}

                    // rectTmp1_ is a static scratch rect, so its value is only valid right after
                    // this call.
                    fontFileSize_.getTextBounds(fileSizeString, 0, fileSizeString.length(), rectTmp1_);

                    fileSizeMetricsSingle = rectTmp1_.width();

                    fileSizeMetricsSingleHeight = fontFileSize_.getHeight();

                    fileSizeMetricsDH = fileSizeMetricsSingleHeight;
                }

                if (mediaObject_.objectFileNameDisplay_ != null && fontFileName_ != null)
                {
                    int
                        fileNameHeight_ = 0
                        , fileNameMetricsWidth = result_width - MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS - thumbnailRightSpacingPx
                    ;

                    fileNameString = mediaObject_.objectFileNameDisplay_;

                    try
                    {
                        fileNameString = TextUtils.ellipsize(fileNameString, fontFileName_, fileNameMetricsWidth, TextUtils.TruncateAt.MIDDLE).toString();
                    }
                    catch (Throwable ignored) {}

                    fontFileName_.getTextBounds(fileNameString, 0, fileNameString.length(), rectTmp1_);

                    fileNameMetricsSingle = rectTmp1_.width();

                    fileNameHeight_ = fontFileName_.getHeight();
                    fileNameMetricsSingleDH = fileNameHeight_;

                    fileNameMetricsDH = fileNameHeight_;
                }
            }

            // Height is the largest of the thumbnail, the text block and maxHeight_. The 2 dp gap
            // counts only when both lines have width, e.g. max(50, 20 + 2 + 16) = 50 when
            // maxHeight_ is smaller.
            L_tmpResult_height = Math.max(
                Math.max(
                    MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS
                    , ((fileNameMetricsSingle > 0 && fileSizeMetricsSingle > 0) ? 1 : 0) * rightBorderSpacingPx
                    + fileNameMetricsDH
                    + fileSizeMetricsDH
                    )
                , maxHeight_
                );

            final int result_height = L_tmpResult_height;

            final boolean borderEffectNeedsDraw = downStat.hasAnyDownloadOrUploadState;

            // The size is set before the canvas check so measure-only calls still get a result.
            if (rectSize != null)
                rectSize.set(0, 0, result_width, result_height);

            if (canvas == null)
                return;

            final int imageBubbleColor = ResourcesStuff.GetInstance().IsThemeBlack() ?
                IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_DARK
                :
                IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT
                ;

            final int
                themeAccentColor
                = ResourcesStuff.GetInstance().IsThemeBlack() ?
                ResourcesStuff.GetInstance().GetThemeAccentColor()
                :
                ResourcesStuff.GetInstance().GetThemeAccentColor()
                ;

            int font_fileName_color = AUDIO_LEFT_BUBBLE_GRAPHICS_COLOR_THEME_LIGHT;

            // Draw styles 2 and 6 take the outgoing (right bubble) colors, and every other style
            // takes the incoming ones.
            if (imageElementDrawStyle_ == 2
                || imageElementDrawStyle_ == 6
                )
                font_fileName_color = AUDIO_RIGHT_BUBBLE_GRAPHICS_COLOR_THEME_LIGHT;

            if (ResourcesStuff.GetInstance().IsThemeBlack())
            {
                font_fileName_color
                    = imageElementDrawStyle_ == 2
                    || imageElementDrawStyle_ == 6
                    ?
                        AUDIO_RIGHT_BUBBLE_GRAPHICS_COLOR_THEME_DARK
                        : AUDIO_LEFT_BUBBLE_GRAPHICS_COLOR_THEME_DARK
                    ;
            }
            else if (imageElementDrawStyle_ != 2
                && imageElementDrawStyle_ != 6)
            {
                if (fontFileName_ != null)
                    font_fileName_color = fontFileName_.getColor();
            }

            // paintThumbnail_ is static and shared, so the path effect and style are reset before
            // every use.
            paintThumbnail_.setPathEffect(null);
            paintThumbnail_.setStyle(Paint.Style.FILL);
            paintThumbnail_.setColor(font_fileName_color);

            int curLeftPixels = 0;

            boolean drawBitmap = false;
            // The thumbnail is drawn only when there is no transfer state. Otherwise the progress
            // UI takes its place.
            if (uploadOrDownloadStat == -1)
            {
                // draw media object thumbnail
                drawBitmap = true;
            }

            if (drawBitmap)
            {
                final float thumbnailRadius = MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS / 2f;
                // The background circle is centred vertically in the bubble and fills the
                // thumbnail column.
                canvas.drawCircle(thumbnailRadius, (L_tmpResult_height - MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS) / 2f + thumbnailRadius, thumbnailRadius, paintThumbnail_);

                final Bitmap img = GetPreparedImage();

                // The loading-spinner and error placeholders are compared by identity and never
                // drawn here. Only a real image is.
                if (img != null && img != IMAGE_LOADING_SPINNER && img != IMAGE_ERROR_ICON)
                {
                    rSrc_.set(0, 0, img.getWidth(), img.getHeight());
                    // The bitmap is drawn unscaled and centred, e.g. a 40 px image in a 50 px
                    // column starts at left 5.
                    rDst_.set(
                        (MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS - img.getWidth()) / 2
                        , (L_tmpResult_height - img.getHeight()) / 2
                        + 0
                        , 0, 0);

                    rDst_.set(rDst_.left, rDst_.top
                        , rDst_.left + img.getWidth()
                        , rDst_.top + img.getHeight());

                    canvas.drawBitmap(img, rSrc_, rDst_, paintThumbnail_);
                }
            } else if(uploadOrDownloadStat == 0){
                // For another pending request, the spinner's own transform is moved down to centre
                // it and then combined with the canvas matrix, so the rotation applies in local
                // space.
                SpinnerAnimationItem
                    sti = UpdateSpinnerAnimationItemFor(
                        true
                        , MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS
                        , this
                        );

                canvas.getMatrix(sti.canvasOriginalMatrix_);
                sti.spinnerAnimationTransformFinal_.postTranslate(curLeftPixels, (L_tmpResult_height - MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS)/2f );
                sti.spinnerAnimationTransformFinal_.postConcat(sti.canvasOriginalMatrix_);

                canvas.setMatrix(sti.spinnerAnimationTransformFinal_);

                DrawMediaDownloadUploadProgressUI(canvas, uploadOrDownloadStat, MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS, downloadUploadProgress, font_fileName_color);

                // The saved matrix must be restored, or the text drawn next would inherit the
                // spinner's rotation.
                canvas.setMatrix(sti.canvasOriginalMatrix_);
            }
            else
            {
                // Passing false lets the spinner state for this element be updated as inactive.
                // The translate is undone by the same amount afterwards.
                UpdateSpinnerAnimationItemFor(false, MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS, this);
                canvas.translate(0f, (L_tmpResult_height - MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS)/2f);

                DrawMediaDownloadUploadProgressUI(canvas, uploadOrDownloadStat, MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS, downloadUploadProgress, font_fileName_color);

                canvas.translate(0f, -(L_tmpResult_height - MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS)/2f);
            }

            curLeftPixels += MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS + thumbnailRightSpacingPx;

            float curTop = 0;

            // This centres the text block vertically, e.g. (50 - (20 + 2 + 16)) / 2 = 6.
            curTop = (L_tmpResult_height - (fileNameMetricsDH + ((fileNameMetricsDH <= 0 ? 0 : 1) * rightBorderSpacingPx) + fileSizeMetricsDH)) / 2f;

            if (fontFileName_ != null && fileNameString != null)
            {
                // Baseline is the line top plus font height minus descent, so descenders stay
                // inside the line.
                canvas.drawText(fileNameString, curLeftPixels, curTop + fontFileName_.getHeight() - fontFileName_.descent(), fontFileName_);
                curTop += (fileNameMetricsSingleDH + rightBorderSpacingPx);
            }

            if (fontFileSize_ != null && fileSizeString != null)
                canvas.drawText(fileSizeString, curLeftPixels, curTop + fontFileSize_.getHeight() - fontFileSize_.descent(), fontFileSize_);
        }

        /**
         * Returns false unless this is object type 1 and this container owns the current video.
         * Otherwise it toggles ExoPlayer playback, returns true even when no player exists, and
         * requests a redraw.
         */
        public boolean CanPlayPauseVideoInBubble() {
            if (GetObjectType() != 1)
                return false;

            if (videoInBubble_messageContainer != MessageContainer.this)
                return false;

            try
                {
                if (videoInBubble_exoPlayerWay_exoPlayer != null)
                {
                    if (videoInBubble_exoPlayerWay_exoPlayer.isPlaying())
                        videoInBubble_exoPlayerWay_exoPlayer.pause();
                    else
                        videoInBubble_exoPlayerWay_exoPlayer.play();
                }
            } catch (Throwable ignored){}

            {
                UpdateUIParentContainers(false, this, 2);
            }

            return true;
        }

        /**
         * Video playback state is static, so at most one bubble plays at a time across all
         * containers. Nothing happens when neither player exists.
         */
        public void StopCurrentPlayingOfVideoInAnyBubble() {
            if (videoInBubble_mediaPlayer != null
                || videoInBubble_exoPlayerWay_exoPlayer != null
                ) {
                // Each stop and release is guarded on its own, so a failure in one does not skip
                // the remaining cleanup.
                videoInBubble_textureView_ready = false;

                videoInBubble_messageContainer = null;

                if (videoInBubble_mediaPlayer != null) {
                    try {
                        videoInBubble_mediaPlayer.stop();
                    } catch (Throwable ignored) {
                    }

                    try {
                        videoInBubble_mediaPlayer.release();
                    } catch (Throwable ignored) {
                    }

                    videoInBubble_mediaPlayer = null;
                }

                if (videoInBubble_exoPlayerWay_exoPlayer != null) {
                    try {
                        videoInBubble_exoPlayerWay_exoPlayer.stop();
                    } catch (Throwable ignored) {
                    }

                    try {
                        videoInBubble_exoPlayerWay_exoPlayer.release();
                    } catch (Throwable ignored) {
                    }

                    videoInBubble_exoPlayerWay_exoPlayer = null;
                }

                if (videoInBubble_textureView != null) {
                    if (videoInBubble_textureView.getParent() != null) {
                        final TextureView textureView_ = videoInBubble_textureView;

                        videoInBubble_textureView = null;

                        ((ViewGroup) textureView_.getParent()).removeView(textureView_);
                    }
                    videoInBubble_textureView = null;
                }

                UpdateUIParentContainers(false, this, 2);
            }
        }
    }

    /**
     * Holds the matrices for one animated spinner: its animation matrix, the final matrix combined
     * with the canvas, and the canvas matrix saved for restoring.
     */
    class SpinnerAnimationItem
    {
        Matrix spinnerAnimationMatrix_
            = new Matrix();

        Matrix spinnerAnimationTransformFinal_
            = new Matrix();

        Matrix canvasOriginalMatrix_
            = new Matrix();

        SpinnerAnimation spinnerAnimation_ = null;
        Transformation spinnerAnimationTransform_ = new Transformation();
    }

    private static Paint paintThumbnail_ = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    private static int IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeLight);
    private static int IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeBlack);

    private static Bitmap IMAGE_LOADING_SPINNER = ((BitmapDrawable)TrillianApplication.GetTrillianAppInstance().getResources().getDrawable(R.drawable.message_screen__image_loading_spinner)).getBitmap();

    /**
     * A 10x10 placeholder compared by identity to recognise the error state.
     */
    private static Bitmap IMAGE_ERROR_ICON = Utils.CreateBitmapOptimal(10, 10, Bitmap.Config.ARGB_8888);

    private static int AUDIO_LEFT_BUBBLE_GRAPHICS_COLOR_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Font_BubbleTextIncoming_Color_ThemeBlack);
    private static int AUDIO_RIGHT_BUBBLE_GRAPHICS_COLOR_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Font_BubbleTextOutgoing_Color_ThemeBlack);

    private static int AUDIO_LEFT_BUBBLE_GRAPHICS_COLOR_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Font_BubbleTextIncoming_Color_ThemeLight);
    private static int AUDIO_RIGHT_BUBBLE_GRAPHICS_COLOR_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Font_BubbleTextOutgoing_Color_ThemeLight);

    private static int AUDIO_LEFT_BUBBLE_PROGRESS_BACK_COLOR_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftAudioBubblePlayProgressBack_Color_ThemeLight);
    private static int AUDIO_RIGHT_BUBBLE_PROGRESS_BACK_COLOR_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightAudioBubblePlayProgressBack_Color_ThemeLight);

    private static Matrix spinnerAnimationTransformFinal_
        = new Matrix();

    private static Rect
        rectTmp1_ = new Rect()
        ;

    /**
     * One player, owner container and texture view are shared by all bubbles.
     */
    private static MediaPlayer videoInBubble_mediaPlayer;

    private static ExoPlayer videoInBubble_exoPlayerWay_exoPlayer;

    private static MessageContainer videoInBubble_messageContainer;

    private static TextureView videoInBubble_textureView;
    private static boolean videoInBubble_textureView_ready = false;

    /**
     * Added to each side of the icon to form the circular thumbnail background.
     */
    private static int MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH = (int)ResourcesStuff.GetInstance().ConvertSpToPixel(5);

    private int uploadProgress_;
    private long uploadProgressBytes_;
    private long uploadProgressTotalBytes_;

    private int imageElementDrawStyle_;
    private int imageElementCustomBackgroundColor_;
    private int imageElementCustomBackgroundDarkerColor_;
    private int imageElementCustomUploadProgressBackgroundColor_;

    private int mediaObjectIconSize_;

    private DownloadUploadMediaProgressState
        downloadUploadMediaProgressState_;

    private String res_array_4_items[];

}
