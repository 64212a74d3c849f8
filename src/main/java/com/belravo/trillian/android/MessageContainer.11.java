package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import androidx.media3.exoplayer.ExoPlayer;

public class MessageContainer extends BoxContainer
{
	private static Paint paintImageTransform_ = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
	private static int IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeLight);
	private static int IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeBlack);

	private static Bitmap IMAGE_LOADING_SPINNER = ((BitmapDrawable) TrillianApplication.GetTrillianAppInstance().getResources().getDrawable(R.drawable.message_screen__image_loading_spinner)).getBitmap();
	private static Bitmap IMAGE_ERROR_ICON = Utils.CreateBitmapOptimal(10, 10, Bitmap.Config.ARGB_8888);
	
	private static int AUDIO_LEFT_BUBBLE_PROGRESS_BACK_COLOR_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftAudioBubblePlayProgressBack_Color_ThemeBlack);
	private static int AUDIO_RIGHT_BUBBLE_PROGRESS_BACK_COLOR_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightAudioBubblePlayProgressBack_Color_ThemeBlack);

	private static int AUDIO_LEFT_BUBBLE_PROGRESS_BACK_COLOR_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftAudioBubblePlayProgressBack_Color_ThemeLight);
	private static int AUDIO_RIGHT_BUBBLE_PROGRESS_BACK_COLOR_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightAudioBubblePlayProgressBack_Color_ThemeLight);
	
	// single shared bitmap used to draw the audio bubble progress fill
	private static Paint paint_audioBubbleBmpCache_ = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
	
	/**
	 * One off-screen bitmap and canvas shared by every audio bubble for composing the progress
	 * fill.
	 */
	private static Bitmap audioBubbleBmpCache_;
	private static Canvas audioBubbleBmpCacheCanvas_;
	private static PorterDuffXfermode xferSrcOver_ = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
	private static PorterDuffXfermode xferSrcIn_ = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

	private static android.graphics.Matrix spinnerAnimationMatrix_ = new android.graphics.Matrix();
	private static android.graphics.Matrix spinnerAnimationTransformFinal_ = new android.graphics.Matrix();
	private static SpinnerAnimation spinnerAnimation_ = new SpinnerAnimation();
	private static Transformation spinnerAnimationTransform_ = new Transformation();
	private static Rect rectTmp1_ = new Rect();
	private static Rect rectTmp2_ = new Rect();

	/**
	 * Cleared by each element that requests a new animation frame.
	 */
	private static boolean startedAnimationNewDrawFrame_ = false;
	// these are shared among multiple MediaServerObjectElement(s) since there needs to be only one audio file playing at any time!
	private static MediaPlayer sharedMediaPlayer_ = null;
	private static MediaServerObjectElement sharedCurrentPlayingElm_ = null;
	// video playing inside a message bubble
	private static MediaPlayer videoInBubble_mediaPlayer;
	private static ExoPlayer videoInBubble_exoPlayerWay_exoPlayer;
	/**
	 * Identifies which container owns the single in-bubble video. Only that container draws the
	 * texture view.
	 */
	private static MessageContainer videoInBubble_messageContainer;
	private static TextureView videoInBubble_textureView;
	private static boolean videoInBubble_textureView_ready = false;
	/**
	 * Layer selector shared by all containers: 0 draws every layer, and other values draw only
	 * matching elements.
	 */
	private static int layersToDraw_ = 0;

	private static Drawable IMAGE_TENOR_LABEL = ResourcesStuff.GetInstance().GetDrawable(R.drawable.tenor);

	private int uploadProgress_;
	private long uploadProgressBytes_;
	private long uploadProgressTotalBytes_;
	private int imageElementIconSize_;
	private int imageElementDrawStyle_;
	private int imageElementCustomBackgroundColor_;
	private int imageElementCustomBackgroundDarkerColor_;
	private int imageElementCustomUploadProgressBackgroundColor_;
	private int mediaObjectIconSize_;
	private DownloadUploadMediaProgressState downloadUploadMediaProgressState_;
	
		// element drawing a media object inside a message entry.
		protected class MediaServerObjectElement extends ContainerElement implements MediaServerDownloader.RequestHandler
		{
			MediaServerDownloader.MediaObjectInfo mediaObject_;
			ImageCache icon_ = new ImageCache();
			Rect rSrc_ = new Rect();
			Rect rDst_ = new Rect();
			RectF rectFTmp_ = new RectF();
			RectF previouslyUsed_bubbleRectWithoutArrow_ = new RectF(); 
			boolean forcedStartingUIPreparations_ = false;

			ImageElement imageElementImp_ = new ImageElement(null, cacheImages_);
			
			float audioFilePlayingFillValue_ = 0.0f;

			/**
			 * Draws the media element for the current layer pass. Image forwarding, icon style,
			 * video, audio and file objects each take their own path.
			 */
			@Override
			protected void Draw(Canvas canvas)
			{
				final int objectTypeNoFile = GetObjectType();
				boolean imageDrawnAbove = false;
				if (IsImageObjectForwarding())
				{
					imageElementImp_.Draw(canvas);
					// Any Tenor URL, big or tiny, marks the object as Tenor and adds the label.
					boolean isTenorObj = mediaObject_!=null ? mediaObject_.urlTenorBigGif_ != null || mediaObject_.urlTenorTinyGif_ != null : false;
					if (isTenorObj)
					{
						// Tenor label in the bottom left corner of the image
						float x = ResourcesStuff.GetInstance().ConvertDipToPixel(10);
						float y = ResourcesStuff.GetInstance().ConvertDipToPixel(10);
						Drawable tenorDrawable = IMAGE_TENOR_LABEL;
						final int w = imageElementImp_.GetWidth();
						final int h = imageElementImp_.GetHeight();
						// The label is anchored 10 dp from the left and bottom edges of the image
						// element, measured upward from its bottom edge.
						y = h - y;
						tenorDrawable.setBounds((int)x,(int)(y - tenorDrawable.getIntrinsicHeight()),(int)(x+tenorDrawable.getIntrinsicWidth()),(int)y);
						tenorDrawable.draw(canvas);						
					}
					imageDrawnAbove = true;
				}
				Bitmap img = GetPreparedImage();
				// Style 4 draws only an icon-sized thumbnail. No bubble, play button or progress
				// UI is drawn for it.
				if (imageElementDrawStyle_ == 4)
				{
					if (img == IMAGE_LOADING_SPINNER || img == IMAGE_ERROR_ICON)
					{
						if (img == IMAGE_LOADING_SPINNER)
						{
							// The shared spinner animation is sampled only while it runs, and each
							// such draw requests another parent update. Otherwise the matrix is
							// reset and the spinner is drawn still.
							if (this.forcedStartingUIPreparations_ && spinnerAnimation_.hasStarted() && !spinnerAnimation_.hasEnded() && img == IMAGE_LOADING_SPINNER)
							{
								startedAnimationNewDrawFrame_ = false;
								UpdateUIParentContainers(false,20,this,2);
								long currentTime = AnimationUtils.currentAnimationTimeMillis();
								spinnerAnimation_.getTransformation(currentTime, spinnerAnimationTransform_);
							}
							else
							{
								spinnerAnimationMatrix_.reset(); 
							}
							spinnerAnimationTransformFinal_.set(spinnerAnimationMatrix_);
							// Centres the bitmap in the icon square with integer division: icon 48
							// and bitmap 32 give an offset of 8.
							spinnerAnimationTransformFinal_.postTranslate(lineCurrentFillWidth_+(imageElementIconSize_-img.getWidth())/2, y_+(imageElementIconSize_-img.getHeight())/2);
						}
						else
						{
							// IMAGE_ERROR_ICON
							spinnerAnimationTransformFinal_.reset();
						}
						// Layer 0 means draw every layer. Otherwise the spinner or error icon is
						// drawn only on layer 2.
						if (layersToDraw_==0 || layersToDraw_==2)
							canvas.drawBitmap(img, spinnerAnimationTransformFinal_, paintImageTransform_);
					}
					else
					{
						float maxSize = (float)(mediaObjectIconSize_);
						if (img!=null)
						{
							float scaleW = maxSize / img.getWidth();
							float scaleH = maxSize / img.getHeight();
							// The larger ratio is used, so the shorter side reaches maxSize, and
							// the scale is never below 1, so images are never shrunk. For example,
							// maxSize 64 and a 32x16 image give scales 2 and 4, so the image is
							// drawn at 128x64.
							float scale = Math.max(1.0f, Math.max(scaleW,scaleH));
							rDst_.set(
										lineCurrentFillWidth_,
										y_,
										lineCurrentFillWidth_+(int)(img.getWidth()*scale),
										y_+(int)(img.getHeight()*scale));
							// Drawn only on this element's preferred layer, unless all layers are
							// being drawn.
							if (layersToDraw_==0 || layersToDraw_==GetPreferredLayerToDraw())
								canvas.drawBitmap(img, null, rDst_, paintImageTransform_);
						}
					}
				}
				else
				{
					// Refreshes the shared state object for this element before it is read below.
					GetDownloadUploadMediaProgressState(downloadUploadMediaProgressState_,this);
					final DownloadUploadMediaProgressState downloadUploadMediaProgressState = downloadUploadMediaProgressState_;
					// These object types are drawn as images in a bubble when forwarding to the
					// image element.
					if (IsImageObjectForwarding() && 
							(objectTypeNoFile==1 ||
						     objectTypeNoFile==5 ||
						     objectTypeNoFile==4 ||
						     objectTypeNoFile==7 ||
						     objectTypeNoFile==0))
					{
					    if (layersToDraw_==0 || layersToDraw_==GetPreferredLayerToDraw())
                        {
                            final int w = GetWidth();
                            final int h = GetHeight();
                            rSrc_.set(0, 0, w, h);
                            rDst_.set(0, 0, w, h);
                            // If the image element has data it was already drawn at the top of
                            // this method. Otherwise the prepared bitmap is stretched to the
                            // element's full size.
                            if (imageElementImp_.icon_.HasImageData()) {
                                // already drawn above
                                if (!imageDrawnAbove)
                                    imageElementImp_.Draw(canvas);
                            } else {
                                if (img != null) {
                                    rSrc_.set(0, 0, img.getWidth(), img.getHeight());
                                    canvas.drawBitmap(img, rSrc_, rDst_, null);
                                }
                            }

                            // video playing inside the bubble, clipped to the bubble shape
                            if (videoInBubble_textureView != null && videoInBubble_messageContainer == MessageContainer.this && videoInBubble_textureView_ready) {
                                // Save and restore bracket the clip so it does not leak into later
                                // drawing. If building the path or clipping throws, the video is
                                // still drawn, unclipped, and restore still runs.
                                canvas.save();
                                try {
                                    // Styles 2 and 6 draw a right bubble. Styles 5 and 6 draw it
                                    // without an arrow. The same rules are used for the audio
                                    // bubble below.
                                    boolean leftBubble = imageElementDrawStyle_ != 2 && imageElementDrawStyle_ != 6;
                                    boolean useArrow = imageElementDrawStyle_ != 5 && imageElementDrawStyle_ != 6;
                                    if (leftBubble)
                                        MessageEntry.DrawLeftBubble(null, -1, 0, 0, w, h, useArrow, bubblePath_, rectFTmp_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
                                    else
                                        MessageEntry.DrawRightBubble(null, -1, 0, 0, w, h, useArrow, bubblePath_, rectFTmp_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);

                                    canvas.clipPath(bubblePath_);
                                } catch (Throwable e) {
                                }
                                videoInBubble_textureView.draw(canvas);
                                canvas.restore();
                            }
                            {
                                float paddingFromRight = ResourcesStuff.GetInstance().ConvertDipToPixel(10.0f);
                                // The play button shows only when there is no spinner, the upload
                                // is complete, and no download or upload is in progress. Type 5
                                // always gets it. Type 1 gets it unless this container's in-bubble
                                // video is playing.
                                if (img != IMAGE_LOADING_SPINNER && (uploadProgress_ >= 100 || uploadProgressBytes_ >= uploadProgressTotalBytes_) && !downloadUploadMediaProgressState.hasAnyDownloadOrUploadState && (objectTypeNoFile == 1 && (videoInBubble_messageContainer != MessageContainer.this || videoInBubble_mediaPlayer != null && !videoInBubble_mediaPlayer.isPlaying() || videoInBubble_exoPlayerWay_exoPlayer != null && !videoInBubble_exoPlayerWay_exoPlayer.isPlaying()) || objectTypeNoFile == 5))
                                {
                                    // show play button
                                    float buttonRadius = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(50.0f);
                                    float buttonRadiusHalf = buttonRadius / 2;
                                    // Centres the button in the area left of the right padding.
                                    // Styles 1 and 5 shift it into the area right of the padding.
                                    // For example, w = 400 and padding 30 give x = 185, or 215 for
                                    // those styles.
                                    float x = (float) (w - paddingFromRight) / 2;
                                    if (imageElementDrawStyle_ == 1 || imageElementDrawStyle_ == 5)
                                        x += paddingFromRight;
                                    float y = h / 2;
                                    UpdateSpinnerAnimationItemFor(false, (int) buttonRadius, this);
                                    // The progress UI is drawn at the origin, so the canvas is
                                    // moved to the button's top-left corner. The translate is
                                    // undone right after, leaving the canvas as the caller passed
                                    // it.
                                    canvas.translate(x - buttonRadiusHalf, y - buttonRadiusHalf);
                                    DrawMediaDownloadUploadProgressUI(canvas, 8, buttonRadius, 100, -1);
                                    canvas.translate(-(x - buttonRadiusHalf), -(y - buttonRadiusHalf));
                                }
                            }
                        }
					}
					else if (objectTypeNoFile==2)
					{
					    if (layersToDraw_==0 || layersToDraw_==2)
                        {
                        	// draw audio bubble with progress if playing!
                            float playPercent = 0;
                            boolean isPlaying = false;
                            try
                            {
                                if (sharedMediaPlayer_ != null && sharedCurrentPlayingElm_ == this) {
                                    int currentPosition = sharedMediaPlayer_.getCurrentPosition();
                                    long currentTimestamp = System.currentTimeMillis();
                                    // Seeds the timestamp on first use so the first elapsed-time
                                    // step is 0 and not the whole epoch.
                                    if (this.audioFilePlayingLastPositionTimestampHack_ <= 0)
                                        this.audioFilePlayingLastPositionTimestampHack_ = currentTimestamp;
                                    if (sharedMediaPlayer_.isPlaying()) {
                                        // While playing, a reported position that has not moved
                                        // past the last one is advanced by the wall-clock time
                                        // since the previous draw. For example, last 2000 ms,
                                        // reported 2000 ms and 40 ms since the last frame gives
                                        // 2040 ms, so the fill keeps moving between coarse player
                                        // updates.
                                        if (currentPosition <= this.audioFilePlayingLastPositionHack_)
                                            currentPosition = this.audioFilePlayingLastPositionHack_;
                                        if (currentPosition == this.audioFilePlayingLastPositionHack_) {
                                            currentPosition += currentTimestamp - this.audioFilePlayingLastPositionTimestampHack_;
                                        }
                                        this.audioFilePlayingLastPositionTimestampHack_ = currentTimestamp;
                                        this.audioFilePlayingLastPositionHack_ = currentPosition;
                                    }
                                    // Integer division, so the percent is truncated: 4500 ms
                                    // played of 9000 ms gives 450000 / 9000 = 50. If the duration
                                    // is 0 the division throws, the catch below swallows it, and
                                    // the fill stays at 0 with isPlaying false.
                                    playPercent = currentPosition * 100 / sharedMediaPlayer_.getDuration();
                                    playPercent = Math.min(100, Math.max(playPercent, 0));
                                    // The fill never moves backwards while playing. When paused it
                                    // keeps the last stored value instead of the reported
                                    // position.
                                    if (sharedMediaPlayer_.isPlaying()) {
                                        playPercent = playPercent < audioFilePlayingFillValue_ ? audioFilePlayingFillValue_ : playPercent;
                                        audioFilePlayingFillValue_ = playPercent;
                                    } else {
                                        playPercent = audioFilePlayingFillValue_;
                                    }
                                    isPlaying = sharedMediaPlayer_.isPlaying();
                                }
                            }
                            catch (Throwable e)
                            {
                            }

                            int width = GetWidth();
                            int height = GetHeight();
                            boolean leftBubble = imageElementDrawStyle_ != 2 && imageElementDrawStyle_ != 6;
                            boolean useArrow = imageElementDrawStyle_ != 5 && imageElementDrawStyle_ != 6;
                            int leftBubbleColor = -1;
                            int rightBubbleColor = -1;
                            int leftBubblePlayProgressBackColor = -1;
                            int rightBubblePlayProgressBackColor = -1;
                            int leftBubbleUploadProgressColor = -1;
                            int rightBubbleUploadProgressColor = -1;
                            if (ResourcesStuff.GetInstance().IsThemeBlack()) {
                                leftBubbleColor = IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_DARK;
                                rightBubbleColor = ResourcesStuff.GetInstance().GetThemeAccentColor();
                                leftBubblePlayProgressBackColor = AUDIO_LEFT_BUBBLE_PROGRESS_BACK_COLOR_THEME_DARK;
                                rightBubblePlayProgressBackColor = AUDIO_RIGHT_BUBBLE_PROGRESS_BACK_COLOR_THEME_DARK;
                                leftBubbleUploadProgressColor = leftBubbleColor;
                                rightBubbleUploadProgressColor = rightBubbleColor;
                            } else {
                                leftBubbleColor = IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT;
                                rightBubbleColor = ResourcesStuff.GetInstance().GetThemeAccentColor();
                                leftBubblePlayProgressBackColor = AUDIO_LEFT_BUBBLE_PROGRESS_BACK_COLOR_THEME_LIGHT;
                                rightBubblePlayProgressBackColor = AUDIO_RIGHT_BUBBLE_PROGRESS_BACK_COLOR_THEME_LIGHT;
                                leftBubbleUploadProgressColor = leftBubbleColor;
                                rightBubbleUploadProgressColor = rightBubbleColor;
                                // The custom colours apply only in the light theme. The right
                                // bubble's play-progress colour keeps its theme value.
                                if (imageElementCustomBackgroundColor_ != 0) {
                                    leftBubbleColor =
                                    rightBubbleColor = imageElementCustomBackgroundColor_;
                                    leftBubblePlayProgressBackColor = imageElementCustomBackgroundDarkerColor_;
                                    leftBubbleUploadProgressColor =
                                    rightBubbleUploadProgressColor = imageElementCustomUploadProgressBackgroundColor_;
                                }
                            }
                            Rect padding = null;
                            if (leftBubble) {
                                padding = AUDIO_LEFT_BUBBLE_CONTENT_PADDING;
                                MessageEntry.DrawLeftBubble(canvas, leftBubbleColor, 0, 0, width, height, useArrow, bubblePath_, rectFTmp_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
                            } else {
                                padding = AUDIO_RIGHT_BUBBLE_CONTENT_PADDING;
                                MessageEntry.DrawRightBubble(canvas, rightBubbleColor, 0, 0, width, height, useArrow, bubblePath_, rectFTmp_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
                            }
                            // Upload progress replaces playback progress while an upload is
                            // running or paused.
                            if (IsUploadingMedia() || IsUploadingMediaPaused()) {
                                // while uploading the fill shows the upload progress
                                playPercent = uploadProgress_;
                            }
                            // The progress fill is composed off-screen. The bitmap is cleared to
                            // transparent with SRC, the bubble shape is drawn, and then the SRC_IN
                            // rectangle keeps only the pixels inside that shape. The result is
                            // drawn over the bubble already on the canvas.
                            if (playPercent > 0 && playPercent <= 100) {
                                // Created once from the display width and the height of the first
                                // element that reaches here, then reused by every element. Only
                                // its top-left width by height area is copied out.
                                if (audioBubbleBmpCache_ == null) {
                                    audioBubbleBmpCache_ = Utils.CreateBitmapOptimal(Utils.GetDisplayWidth(), GetHeight() + 10, Bitmap.Config.ARGB_8888);
                                    audioBubbleBmpCacheCanvas_ = new Canvas(audioBubbleBmpCache_);
                                }
                                // The paint is shared, so its transfer mode is reset to SRC_OVER
                                // before and after the SRC_IN step. Otherwise a later draw would
                                // inherit SRC_IN.
                                paint_audioBubbleBmpCache_.setXfermode(xferSrcOver_);
                                audioBubbleBmpCacheCanvas_.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.SRC);
                                if (leftBubble) {
                                    padding = AUDIO_LEFT_BUBBLE_CONTENT_PADDING;
                                    MessageEntry.DrawLeftBubble(audioBubbleBmpCacheCanvas_, leftBubbleColor, 0, 0, width, height, useArrow, bubblePath_, rectFTmp_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
                                } else {
                                    padding = AUDIO_RIGHT_BUBBLE_CONTENT_PADDING;
                                    MessageEntry.DrawRightBubble(audioBubbleBmpCacheCanvas_, rightBubbleColor, 0, 0, width, height, useArrow, bubblePath_, rectFTmp_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
                                }

                                // fill the progress part of the bubble shape only
                                if (IsUploadingMedia() || IsUploadingMediaPaused()) {
                                    paint_audioBubbleBmpCache_.setColor(leftBubble ? leftBubbleUploadProgressColor : rightBubbleUploadProgressColor);
                                } else {
                                    paint_audioBubbleBmpCache_.setColor(leftBubble ? leftBubblePlayProgressBackColor : rightBubblePlayProgressBackColor);
                                }
                                paint_audioBubbleBmpCache_.setXfermode(xferSrcIn_);
                                // Fill width is proportional to the percent: a 300 px bubble at 50
                                // gives a 150 px fill.
                                audioBubbleBmpCacheCanvas_.drawRect(0, 0, width * playPercent / 100, height, paint_audioBubbleBmpCache_);
                                paint_audioBubbleBmpCache_.setXfermode(xferSrcOver_);

                                rectTmp1_.set(0, 0, width, height);
                                rectTmp2_.set(0, 0, width, height);
                                canvas.drawBitmap(audioBubbleBmpCache_, rectTmp1_, rectTmp2_, paint_audioBubbleBmpCache_);
                            }
                            // Both bubble branches set padding, so it is never null here. The
                            // translation is undone after the thumbnail is drawn.
                            canvas.translate(padding.left, padding.top);
                            CreateSoundRecordObjectThumbnail(canvas, null, (int) playPercent, isPlaying);
                            canvas.translate(-padding.left, -padding.top);
                            // While a shared player exists, every draw requests another parent
                            // update so the fill keeps advancing.
                            if (sharedMediaPlayer_ != null) {
                                startedAnimationNewDrawFrame_ = false;
                                UpdateUIParentContainers(false, 20, this, 2);
                            }
                        }
					}
					else
					{
						// The generic file thumbnail is drawn only when this is the only element
						// in the cursor.
						if (!IsImageObjectForwarding() && GetCursor().GetElementsCount()==1)
						{
                            if (layersToDraw_==0 || layersToDraw_==GetPreferredLayerToDraw()) {
                                CreateFileUIObjectThumbnail(canvas, rSrc_);
                            }
						}
					}
				}
			}

		}

}
