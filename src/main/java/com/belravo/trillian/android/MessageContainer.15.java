package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import java.lang.ref.WeakReference;

public class MessageContainer extends BoxContainer
{
	private static Paint paintImageTransform_ = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

	private static Bitmap IMAGE_LOADING_SPINNER = ((BitmapDrawable)TrillianApplication.GetTrillianAppInstance().getResources().getDrawable(R.drawable.message_screen__image_loading_spinner)).getBitmap();

	private static Bitmap IMAGE_ERROR_ICON = Utils.CreateBitmapOptimal(10, 10, Bitmap.Config.ARGB_8888);

	private static Matrix spinnerAnimationMatrix_ = new Matrix();

	private static Matrix spinnerAnimationTransformFinal_ = new Matrix();

	private static SpinnerAnimation spinnerAnimation_ = new SpinnerAnimation();
	private static Transformation spinnerAnimationTransform_ = new Transformation();
	private static int imageElementImagePadding_ = TrillianApplication.GetTrillianAppInstance().getResources().getDimensionPixelOffset(R.dimen.MessageWindowScreen_MessagesView_ImageFrame_Padding);

	private static boolean startedAnimationNewDrawFrame_ = false;

	/**
	 * 0 means draw all layers.
	 */
	private static int layersToDraw_ = 0;

	private WeakReference<MessageEntry> messageEntry_;

	// Image uploading progress data / BEGIN
	private int uploadProgress_;
	private long uploadProgressBytes_;
	private long uploadProgressTotalBytes_;
	// Image uploading progress data / END

	FontPaint fontUploadDownloadSize_;

	private int imageElementIconSize_;

	private int imageElementDrawStyle_;

	private DownloadUploadMediaProgressState downloadUploadMediaProgressState_;
	
	/**
	 * Name/value pairs for the progress label, reused across draws.
	 */
	private String[] res_array_4_items;

	class SpinnerAnimationItem
	{
		Matrix spinnerAnimationMatrix_ = new Matrix();
		Matrix spinnerAnimationTransformFinal_ = new Matrix();
		Matrix canvasOriginalMatrix_ = new Matrix();
		SpinnerAnimation spinnerAnimation_ = null;
		Transformation spinnerAnimationTransform_ = new Transformation();
	}

	/**
	 * Filled fresh on each draw by GetDownloadUploadMediaProgressState and read only within that
	 * draw.
	 */
	class DownloadUploadMediaProgressState
	{
		boolean hasMediaObjectFileRequest = false;
		boolean hasMediaObjectOtherRequest = false;
		boolean hasMediaObjectAnyRequest = false;
		boolean hasMediaObjectFileRequestPaused = false;

		boolean hasMediaObjectInErrorState = false;
		boolean hasMediaObjectInFileErrorState = false;

		boolean hasUploadingNow = false;
		boolean hasUploadingPaused = false;
		boolean hasUploadInErrorState = false;

		boolean hasAnyDownloadOrUploadState = false;
	}

	protected class ImageElement extends ContainerElement implements ImageCache.EventListener
	{
		Animation animationApply_;
		ContainerElement attachedUIElement_;

		int colorIcons_ = 0xFF000000;

		ImageCache icon_ = new ImageCache();

		int originalImageWidth = -1;
		int originalImageHeight = -1;

		Rect rSrc_ = new Rect();
		Rect rDst_ = new Rect();

		boolean forcedStartingUIPreparations_ = false;

		Transformation animationApplyTransform_ = new Transformation();
		Matrix animationApplyMatrix_ = new Matrix();
		RectF rectFTmp1_ = new RectF();

		RectF previouslyUsed_bubbleRectWithoutArrow_ = new RectF();

		Path bubblePath_ = new Path();

		Paint bubblePaint_ = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

		@Override
		protected void Draw(Canvas c)
		{
			MessageEntry messageEntry;
			// The entry is weakly held, so it can be gone. That case is treated as having no
			// entry.
			if (messageEntry_ != null)
				messageEntry = messageEntry_.get();
			else
				messageEntry = null;

			if (messageEntry != null && messageEntry.GetHadUnreadStateInitially())
			{
				MediaServerObjectElement attachedUIElement = (attachedUIElement_ instanceof MediaServerObjectElement) ? (MediaServerObjectElement)attachedUIElement_ : null;
				// The unread flag is cleared only once the attached media has a local object URL.
				if (attachedUIElement != null && attachedUIElement.mediaObject_ != null && attachedUIElement.mediaObject_.urlObjectLocal_ != null)
				{
					// Mark as read in UI immediately
					messageEntry.SetHadUnreadStateInitially(false);
				}
			}

			boolean drawTextQuotes = false;

			// drawTextQuotes is still false here, so both arguments are always false; setting it
			// to true further down does not change this call.
			Bitmap image = GetPreparedImage(drawTextQuotes, drawTextQuotes);

			GetDownloadUploadMediaProgressState(downloadUploadMediaProgressState_, (attachedUIElement_ instanceof MediaServerObjectElement) ? (MediaServerObjectElement)attachedUIElement_ : null);

			// Bubble styles: 1 - left, 2 - right, 5 - left without arrow, 6 - right without arrow
			if (imageElementDrawStyle_ == 1 ||
					imageElementDrawStyle_ == 2 ||
					imageElementDrawStyle_ == 5 ||
					imageElementDrawStyle_ == 6)
			{
				int width = GetWidth();
				int height = GetHeight();

				// The background bubble is drawn only behind placeholders, because a real image is
				// stretched over the whole element.
				if (image == IMAGE_LOADING_SPINNER || image == IMAGE_ERROR_ICON)
				{
					boolean bubbleWithArrow = !(imageElementDrawStyle_ == 5 || imageElementDrawStyle_ == 6);

					int bubbleColor = GetImageBubbleBackgroundColor();

					boolean bubbleLeft = !(imageElementDrawStyle_ == 2 || imageElementDrawStyle_ == 6);

					// 0 draws every layer; any other value draws only the elements whose preferred
					// layer matches.
					if (layersToDraw_ == 0 || layersToDraw_ == GetPreferredLayerToDraw())
					{
						if (bubbleLeft)
							MessageEntry.DrawLeftBubble(c, bubbleColor, 0, 0, width, height, bubbleWithArrow, bubblePath_, rectFTmp1_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
						else
							MessageEntry.DrawRightBubble(c, bubbleColor, 0, 0, width, height, bubbleWithArrow, bubblePath_, rectFTmp1_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
					}
				}

				if (image != null && image != IMAGE_LOADING_SPINNER && image != IMAGE_ERROR_ICON)
				{
					rSrc_.set(0, 0, image.getWidth(), image.getHeight()); 
					rDst_.set(0, 0, width, height);

					if (layersToDraw_ == 0 || layersToDraw_ == GetPreferredLayerToDraw())
						c.drawBitmap(image, rSrc_, rDst_, null);
				}

				if (image != IMAGE_LOADING_SPINNER && !(IsImageInLoadingErrorState() && !downloadUploadMediaProgressState_.hasAnyDownloadOrUploadState))
				{
					drawTextQuotes = true;
				}

				// Darken the image while a download/upload is in progress
				boolean drawProgressBubble = (image != IMAGE_LOADING_SPINNER && image != IMAGE_ERROR_ICON && image != null && downloadUploadMediaProgressState_.hasAnyDownloadOrUploadState);

				boolean hideProgressUI = false;
				// Auto-downloaded files hide all progress UI unless the entry asks to show it.
				// hideProgressUI later forces the state to -1 and suppresses the label.
				if (drawProgressBubble && downloadUploadMediaProgressState_.hasMediaObjectFileRequest && messageEntry != null && !messageEntry.GetShowProgressForAutoDownloadedImage())
				{
					hideProgressUI = true;
					drawProgressBubble = false;
				}

				if (drawProgressBubble)
				{
					boolean bubbleWithArrow = !(imageElementDrawStyle_ == 5 || imageElementDrawStyle_ == 6);

					boolean bubbleLeft = !(imageElementDrawStyle_ == 2 || imageElementDrawStyle_ == 6);

					if (layersToDraw_ == 0 || layersToDraw_ == GetPreferredLayerToDraw())
					{
						if (bubbleLeft)
							MessageEntry.DrawLeftBubble(c, 0xB2000000, 0, 0, width, height, bubbleWithArrow, bubblePath_, rectFTmp1_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
						else
							MessageEntry.DrawRightBubble(c, 0xB2000000, 0, 0, width, height, bubbleWithArrow, bubblePath_, rectFTmp1_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
					}
				}

				float padding = ResourcesStuff.GetInstance().ConvertDipToPixel(10.0f);

				int progressPercent = uploadProgress_;
				long progressBytes = uploadProgressBytes_;
				long progressTotalBytes = uploadProgressTotalBytes_;

				// Truncated to whole pixels so the (int) casts below are exact.
				float iconSize = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(50.0f);
				float iconSizeHalf = iconSize / 2.0f;
				float availableWidth = width - padding;
				// Icon center for a 300px width with 20px padding: availableWidth is 280, so the
				// center is 140. Left-bubble styles (1, 5) shift it by the padding, giving 160.
				float iconCenterX = availableWidth / 2.0f + ((imageElementDrawStyle_ == 1 || imageElementDrawStyle_ == 5) ? padding : 0.0f);
				// Integer division happens before widening, so a height of 101 gives 50.0.
				float iconCenterY = height / 2;

				int iconColor;
				if (!drawProgressBubble)
					iconColor = colorIcons_;
				else
					iconColor = -1;

				// Keeps the icon's RGB and forces alpha to 0xA0, so 0xFF000000 becomes 0xA0000000.
				int labelColor = iconColor & 0xFFFFFF | 0xA0000000;

				int stateColor = -2240187;
				// Paused states keep the default color. Errors get the other constant, and
				// everything else uses the icon color.
				if (!downloadUploadMediaProgressState_.hasMediaObjectFileRequestPaused && !downloadUploadMediaProgressState_.hasUploadingPaused)
				{
					if ((IsImageInLoadingErrorState() && !downloadUploadMediaProgressState_.hasAnyDownloadOrUploadState) || downloadUploadMediaProgressState_.hasMediaObjectInErrorState)
						stateColor = -1428701;
					else
						stateColor = iconColor;
				}

				if (drawProgressBubble)
					labelColor = stateColor & 0xFFFFFF | 0xA0000000;

				MediaServerDownloader.MediaObjectInfo mediaObject;
				mediaObject = (attachedUIElement_ instanceof MediaServerObjectElement) ? ((MediaServerObjectElement)attachedUIElement_).mediaObject_ : null;
				// While the media object has a request, a pause or an error, download figures
				// replace the upload figures.
				if (mediaObject != null && (downloadUploadMediaProgressState_.hasMediaObjectAnyRequest || downloadUploadMediaProgressState_.hasMediaObjectFileRequestPaused || downloadUploadMediaProgressState_.hasMediaObjectInErrorState))
				{
					// Download progress
					progressPercent = mediaObject.downloadProgress_;
					progressBytes = mediaObject.downloadProgressBytes_;
					progressTotalBytes = mediaObject.objectFileSize_;
				}

				// State passed to DrawMediaDownloadUploadProgressUI(), -1 means nothing to draw
				int progressUIState;
				// First match wins. 8 is a rendering error with no transfer, or an animated format
				// while animation is off. 0 is the spinner. 1 to 4 and 2 cover active and error
				// states. 5 covers any paused state. -1 draws nothing.
				if ((IsInImageRenderingErrorState() && !downloadUploadMediaProgressState_.hasAnyDownloadOrUploadState) || (!icon_.GetAnimateImages() && icon_.IsAnimatedImageFormat()))
				{
					progressUIState = 8;
				}
				else if ((image == IMAGE_LOADING_SPINNER && !downloadUploadMediaProgressState_.hasAnyDownloadOrUploadState) || downloadUploadMediaProgressState_.hasMediaObjectOtherRequest)
				{
					progressUIState = 0;
				}
				else if (!downloadUploadMediaProgressState_.hasMediaObjectFileRequestPaused && !downloadUploadMediaProgressState_.hasUploadingPaused)
				{
					if (downloadUploadMediaProgressState_.hasMediaObjectFileRequest)
						progressUIState = 1;
					else if (downloadUploadMediaProgressState_.hasUploadingNow)
						progressUIState = 3;
					else if (downloadUploadMediaProgressState_.hasUploadInErrorState)
						progressUIState = 4;
					else if ((IsImageInLoadingErrorState() && !downloadUploadMediaProgressState_.hasAnyDownloadOrUploadState) || downloadUploadMediaProgressState_.hasMediaObjectInErrorState)
						progressUIState = 2;
					else
						progressUIState = -1;
				}
				else
				{
					progressUIState = 5;
				}

				if (hideProgressUI)
					progressUIState = -1;

				// State 9 applies only when nothing else would be drawn, the original size is
				// unknown (1 or less), and only the thumbnail is stored locally.
				if (progressUIState == -1 && mediaObject != null && originalImageWidth <= 1 && originalImageHeight <= 1 && !downloadUploadMediaProgressState_.hasAnyDownloadOrUploadState && mediaObject.urlThumbnailLocal_ != null && mediaObject.urlObjectLocal_ == null)
				{
					progressUIState = 9;
				}

				// Active transfers show the size label only once the total is known (above 0).
				// Paused and error states show it even without sizes.
				if (!hideProgressUI && (((downloadUploadMediaProgressState_.hasMediaObjectFileRequest || downloadUploadMediaProgressState_.hasMediaObjectFileRequestPaused) && progressTotalBytes > 0 && progressBytes >= 0) ||
						downloadUploadMediaProgressState_.hasMediaObjectInErrorState ||
						(downloadUploadMediaProgressState_.hasUploadingNow && progressTotalBytes > 0 && progressBytes >= 0) ||
						downloadUploadMediaProgressState_.hasUploadingPaused ||
						downloadUploadMediaProgressState_.hasUploadInErrorState))
				{
					// Status string
					res_array_4_items[0] = "progress_size";
					res_array_4_items[1] = Utils.GetHumanReadableSizeString(progressBytes);
					res_array_4_items[2] = "size";
					res_array_4_items[3] = Utils.GetHumanReadableSizeString(progressTotalBytes);

					int textResource = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel;
					if (downloadUploadMediaProgressState_.hasUploadingPaused || downloadUploadMediaProgressState_.hasMediaObjectFileRequestPaused)
					{
						// Servers below protocol 12 get the "tap to retry" wording instead of
						// "paused".
						if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12)
							textResource = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel_Paused;
						else
							textResource = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel_TapToRetry;
					}
					else
					{
						if (IsImageInLoadingErrorState() || downloadUploadMediaProgressState_.hasMediaObjectInErrorState || downloadUploadMediaProgressState_.hasUploadInErrorState)
							textResource = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel_Error;
					}
					String statusString = ResourcesStuff.GetInstance().GetString(textResource, res_array_4_items);

					if (statusString != null && fontUploadDownloadSize_ != null)
					{
						fontUploadDownloadSize_.setColor(labelColor);

						float progressStatusLabelPadding = ResourcesStuff.GetInstance().ConvertDipToPixel(9.0f);
						float progressStatusLabelAvailableWidth = availableWidth - progressStatusLabelPadding*2.0f;
						try
						{
							statusString = TextUtils.ellipsize(statusString, fontUploadDownloadSize_, progressStatusLabelAvailableWidth, TextUtils.TruncateAt.MIDDLE).toString();
						}
						catch (Throwable e2)
						{
						}

						// The height terms cancel, so the baseline is height - padding - descent.
						// The descent therefore sits one padding above the bottom edge.
						c.drawText(statusString, (availableWidth - fontUploadDownloadSize_.getAdvance(statusString))/2.0f + ((imageElementDrawStyle_ == 1 || imageElementDrawStyle_ == 5) ? padding : 0.0f), height - fontUploadDownloadSize_.getHeight() - progressStatusLabelPadding + fontUploadDownloadSize_.getHeight() - fontUploadDownloadSize_.descent(), fontUploadDownloadSize_);
					}
				}

				if (progressUIState == 0)
				{
					// Animated spinner: drawn through the canvas matrix of its animation item
					SpinnerAnimationItem item = UpdateSpinnerAnimationItemFor(true, (int)iconSize, attachedUIElement_ == null ? this : attachedUIElement_);
					// Save the canvas matrix, move the item's animation transform to the icon's
					// top-left, then append the canvas matrix so the spinner is drawn in element
					// coordinates. The translation must come before postConcat, and the item's
					// matrix must be fresh for this frame or the offsets pile up. The saved matrix
					// is restored right after drawing.
					c.getMatrix(item.canvasOriginalMatrix_);
					item.spinnerAnimationTransformFinal_.postTranslate(iconCenterX - iconSizeHalf, iconCenterY - iconSizeHalf);
					item.spinnerAnimationTransformFinal_.postConcat(item.canvasOriginalMatrix_);
					c.setMatrix(item.spinnerAnimationTransformFinal_);
					DrawMediaDownloadUploadProgressUI(c, progressUIState, iconSize, progressPercent, stateColor);
					c.setMatrix(item.canvasOriginalMatrix_);
				}
				else
				{
					// The item is updated with false in every non-spinner state too.
					UpdateSpinnerAnimationItemFor(false, (int)iconSize, attachedUIElement_ == null ? this : attachedUIElement_);
					float iconOffsetX = iconCenterX - iconSizeHalf;
					float iconOffsetY = iconCenterY - iconSizeHalf;
					// The progress UI draws from (0,0) to iconSize, so the canvas is shifted to
					// the icon box and then shifted back.
					c.translate(iconOffsetX, iconOffsetY);
					DrawMediaDownloadUploadProgressUI(c, progressUIState, iconSize, progressPercent, stateColor);
					c.translate(-iconOffsetX, -iconOffsetY);
				}
			}
			else
				if (imageElementDrawStyle_ == 3)
				{
					if (animationApply_ != null)
					{
						// Update animation state
						if (animationApply_.hasStarted() && !animationApply_.hasEnded())
						{
							// While the animation runs, another redraw is requested 20 ms out.
							// Once it ends, no more frames are scheduled.
							startedAnimationNewDrawFrame_ = false;
							if (attachedUIElement_ != null)
								UpdateUIParentContainers(false, 20L, attachedUIElement_, 2);
							else
								UpdateUIParentContainers(false, 20L, this, 2);
						}
						// Evaluated even after the end, so the final transform stays applied.
						animationApply_.getTransformation(AnimationUtils.currentAnimationTimeMillis(), animationApplyTransform_);
						animationApplyMatrix_.set(animationApplyTransform_.getMatrix());
						animationApplyMatrix_.postTranslate(lineCurrentFillWidth_, y_);

						// Transformed images draw only on layer 2 (or all layers), not on the
						// preferred layer.
						if (layersToDraw_ == 0 || layersToDraw_ == 2)
							c.drawBitmap(image, animationApplyMatrix_, paintImageTransform_);
					}
					else if (layersToDraw_ == 0 || layersToDraw_ == GetPreferredLayerToDraw())
						c.drawBitmap(image, lineCurrentFillWidth_, y_, null);
				}
				else if (imageElementDrawStyle_ == 4)
				{
					if (image != IMAGE_LOADING_SPINNER && image != IMAGE_ERROR_ICON)
					{
						// Scale is at least 1, so images are enlarged until both sides reach the
						// icon size and are never shrunk. A 20x40 image with a 60px icon gets
						// scale 3 and is drawn at 60x120.
						float scale = Math.max(1.0f, Math.max((float)imageElementIconSize_ / image.getWidth(), (float)imageElementIconSize_ / image.getHeight()));
						rDst_.set(lineCurrentFillWidth_, y_, lineCurrentFillWidth_ + (int)(image.getWidth() * scale), y_ + (int)(image.getHeight() * scale));

						if (layersToDraw_ == 0 || layersToDraw_ == GetPreferredLayerToDraw())
							c.drawBitmap(image, null, rDst_, paintImageTransform_);
					}
					else
					{
						// The spinner turns only after UI preparations were forced and while the
						// shared animation is running. Otherwise its matrix is reset.
						if (forcedStartingUIPreparations_ && spinnerAnimation_.hasStarted() && !spinnerAnimation_.hasEnded() && image == IMAGE_LOADING_SPINNER)
						{
							startedAnimationNewDrawFrame_ = false;

							if (attachedUIElement_ != null)
								UpdateUIParentContainers(false, 20L, attachedUIElement_, 2);
							else
								UpdateUIParentContainers(false, 20L, this, 2);

							spinnerAnimation_.getTransformation(AnimationUtils.currentAnimationTimeMillis(), spinnerAnimationTransform_);
						}
						else
						{
							spinnerAnimationMatrix_.reset();
						}

						spinnerAnimationTransformFinal_.set(spinnerAnimationMatrix_);
						// Centers the placeholder in the icon box: a 48px box and a 32px bitmap
						// give an 8px offset.
						spinnerAnimationTransformFinal_.postTranslate(lineCurrentFillWidth_ + (imageElementIconSize_ - image.getWidth())/2, y_ + (imageElementIconSize_ - image.getHeight())/2);

						if (layersToDraw_ == 0 || layersToDraw_ == 2)
							c.drawBitmap(image, spinnerAnimationTransformFinal_, paintImageTransform_);
					}
				}
				else if (image != null && (layersToDraw_ == 0 || layersToDraw_ == GetPreferredLayerToDraw()))
						c.drawBitmap(image, lineCurrentFillWidth_ + imageElementImagePadding_, y_ + imageElementImagePadding_, null);
		}
	}
}
