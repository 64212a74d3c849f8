package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import java.util.Hashtable;

public class MessageContainer extends BoxContainer  {
	public interface MediaObjectEventListener {
		void OnMediaObjectFileDownloaded(MediaServerObjectElement mediaObj);
		void OnMediaObjectPlayActionCompleted(MediaServerObjectElement mediaObj);
		void OnMediaObjectSearchGifRequestResolved(MediaServerObjectElement mediaObj, String searchQuery);
	};
	
	private static Paint paintThumbnail_ = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	/**
	 * Compared by reference in HasUserVisuallyThumbnailCorrectStateNow, so this exact Bitmap
	 * instance marks a thumbnail that is still loading. It is loaded once, when the class is
	 * initialised.
	 */
	private static Bitmap IMAGE_LOADING_SPINNER = ((BitmapDrawable) TrillianApplication.GetTrillianAppInstance()
			.getResources().getDrawable(R.drawable.message_screen__image_loading_spinner)).getBitmap();
	/**
	 * Also compared by reference there. Its pixel content does not matter, only its identity.
	 */
	private static Bitmap IMAGE_ERROR_ICON = Utils.CreateBitmapOptimal(10, 10, Bitmap.Config.ARGB_8888);
	private static Path helperPath_ = new Path();
	/**
	 * One cached effect is shared by all instances. It is rebuilt only when the needed corner
	 * radius changes.
	 */
	private static CornerPathEffect cornerPathEffect_ = null;
	private static float cornerPathEffectRadius_ = 0.0f;
	
	private boolean applyAlphaToText_apply_;
	private int applyAlphaToText_alpha_;
	
	void DrawMediaDownloadUploadProgressUI(Canvas canvas, final int state, float sza, final int progressPercentage, final int argbToUse) {
		// State -1 draws nothing.
		if (state == -1)
			return;
		
		final int COLOR_MEDIA_DOWNLOAD_PROGRESS_BG_DEFAULT = Get_DrawMediaDownloadUploadProgressUI_ColorUnfilled(argbToUse);
		
		// paintThumbnail_ is static and shared, so the corner effect left by a previous
		// failed-state draw must be cleared before any circle or arc is stroked.
		paintThumbnail_.setPathEffect(null);
		paintThumbnail_.setStyle(Paint.Style.STROKE);
		paintThumbnail_.setStrokeCap(Paint.Cap.ROUND);
		
		final float strPencilCircle;
		final float szBitmapWithProgress;
		final float strMaxCircleFont;
		// Icons up to 32dp use a 3dp ring with 2dp glyph strokes. Larger icons use 4dp for both.
		if (sza <= ResourcesStuff.GetInstance().ConvertDipToPixel(32.0f)) {
			strPencilCircle = ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f);
			strMaxCircleFont = ResourcesStuff.GetInstance().ConvertDipToPixel(2.0f);
			paintThumbnail_.setStrokeWidth(strPencilCircle);
			szBitmapWithProgress = sza;
		}
		else {
			strPencilCircle = ResourcesStuff.GetInstance().ConvertDipToPixel(4.0f);
			paintThumbnail_.setStrokeWidth(strPencilCircle);
			strMaxCircleFont = strPencilCircle;
			szBitmapWithProgress = sza;
		}
		
		// Finished and file-failed states draw a filled disc instead of the faint background ring.
		if (state != MediaServerObjectElement.ST_FINISHED && state != MediaServerObjectElement.ST_FETCHING_FILE_FAILED) {
			paintThumbnail_.setColor(COLOR_MEDIA_DOWNLOAD_PROGRESS_BG_DEFAULT);
			canvas.drawCircle(szBitmapWithProgress / 2f, szBitmapWithProgress / 2f, szBitmapWithProgress / 2f, paintThumbnail_);
		}
		
		if (state == MediaServerObjectElement.ST_INITIAL) {
			paintThumbnail_.setColor(argbToUse);
			// Angles are in degrees, clockwise from 3 o'clock. This draws a quarter arc from -45
			// to -135, across the top.
			canvas.drawArc(0, 0, szBitmapWithProgress, szBitmapWithProgress, -45, -90, false, paintThumbnail_);
		}
		else if (state == MediaServerObjectElement.ST_FINISHED) {
			final int idxBlack1 = 0xccb4b4b4;
			paintThumbnail_.setColor(idxBlack1);
			paintThumbnail_.setStyle(Paint.Style.FILL_AND_STROKE); 
			canvas.drawCircle(szBitmapWithProgress / 2f, szBitmapWithProgress / 2f, szBitmapWithProgress / 2f, paintThumbnail_); 
			paintThumbnail_.setColor(0xffffffff);
			paintThumbnail_.setStrokeCap(Paint.Cap.ROUND);
			paintThumbnail_.setStyle(Paint.Style.FILL_AND_STROKE);
			paintThumbnail_.setStrokeWidth(strMaxCircleFont);
			
			// Glyphs are laid out on a 60-unit grid. With sza=120, sC=2, so the arrow shaft runs
			// from (60,36) to (60,84).
			final float sC = szBitmapWithProgress / 60f;
			
			final float xCrossFirst_childLTPoint = 18f * sC;
			canvas.drawLine(30f * sC, xCrossFirst_childLTPoint, 
							30f * sC, 42f * sC, paintThumbnail_);
			canvas.drawLine(30f * sC, 42f * sC, 
							22f * sC, 35f * sC, paintThumbnail_);
			canvas.drawLine(30f * sC, 42f * sC, 
							38f * sC, 35f * sC, paintThumbnail_);
		}
		else if (state == MediaServerObjectElement.ST_FETCHING_FILE_FAILED) {
			final int idxBlack1 = 0xccb4b4b4;
			paintThumbnail_.setColor(idxBlack1);
			paintThumbnail_.setStyle(Paint.Style.FILL_AND_STROKE); 
			canvas.drawCircle(szBitmapWithProgress / 2f, szBitmapWithProgress / 2f, szBitmapWithProgress / 2f, paintThumbnail_); 
			
			paintThumbnail_.setColor(0xffffffff);
			paintThumbnail_.setStrokeCap(Paint.Cap.ROUND);
			paintThumbnail_.setStyle(Paint.Style.FILL_AND_STROKE);
		
			// The radius is half the ring stroke: 1.5dp or 2dp in pixels. The effect is only
			// recreated when the icon switches between the two size classes.
			if(cornerPathEffect_==null || cornerPathEffectRadius_!=strPencilCircle/2.0f)
			{
				cornerPathEffectRadius_=strPencilCircle/2.0f;
				cornerPathEffect_=new CornerPathEffect(cornerPathEffectRadius_);	
			}
			paintThumbnail_.setPathEffect(cornerPathEffect_);
		
			final float sC = szBitmapWithProgress / 60f;
			// Closed triangle pointing right, inside the 60-unit grid.
			helperPath_.reset();
			helperPath_.moveTo(24f * sC, 20f * sC);
			helperPath_.lineTo(40f * sC, 30f * sC);
			helperPath_.lineTo(24f * sC, 40f * sC);
			helperPath_.lineTo(24f * sC, 20f * sC);
			helperPath_.close();
			canvas.drawPath(helperPath_, paintThumbnail_);
		}
		else {
			paintThumbnail_.setColor(argbToUse);
			// only draw download progress if server support versions >= 12
			if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12)
			{				
				// The sweep starts at 12 o'clock. For example, 25% gives 25*360/100 = 90 degrees.
				// The value is not clamped.
				canvas.drawArc(0, 0, szBitmapWithProgress, szBitmapWithProgress, -90, progressPercentage * 360f / 100f, false, paintThumbnail_);
			}
			// Set after the arc, so the arc keeps the ring width and only the glyphs below use the
			// glyph width.
			paintThumbnail_.setStrokeWidth(strMaxCircleFont);
			
			if (state == MediaServerObjectElement.ST_FETCHING_INFO) {
				final float sC = szBitmapWithProgress / 60f;
				
				final float xCrossFirst_childLTPoint = 18f * sC;
				canvas.drawLine(30f * sC, xCrossFirst_childLTPoint, 
						30f * sC, 42f * sC, paintThumbnail_);
				canvas.drawLine(30f * sC, 42f * sC, 
						22f * sC, 35f * sC, paintThumbnail_);
				canvas.drawLine(30f * sC, 42f * sC, 
						38f * sC, 35f * sC, paintThumbnail_);
			}
			else if (state == MediaServerObjectElement.ST_FETCHING_INFO_SUCCEED) {
				
				final float sC = szBitmapWithProgress / 60f;
				paintThumbnail_.setStrokeCap(Paint.Cap.SQUARE);
				// The dot radius is a fixed 0.5 pixel and is not scaled by sC.
				canvas.drawCircle(30f * sC, 42f * sC, .5f, paintThumbnail_);
				canvas.drawLine(30f * sC, 18f * sC, 
						30f * sC, 42f * sC - .7f * strPencilCircle - strPencilCircle, paintThumbnail_);
			}
			else if (state == MediaServerObjectElement.ST_FETCHING_INFO_FAILED) {
				
				final float sC = szBitmapWithProgress / 60f;
				canvas.drawLine(30f * sC, 42f * sC, 
								30f * sC, 18f * sC, paintThumbnail_);
				canvas.drawLine(30f * sC, 18f * sC, 
								22f * sC, 25f * sC, paintThumbnail_);
				canvas.drawLine(30f * sC, 18f * sC, 
								38f * sC, 25f * sC, paintThumbnail_);
			}
			else if (state == MediaServerObjectElement.ST_FETCHING_THUMBNAIL_SUCCEED
					|| state == MediaServerObjectElement.ST_FETCHING_THUMBNAIL)
			{
				final float sC = szBitmapWithProgress / 60f;

				// Open circle with an arrowhead at its gap, drawn with the glyph stroke.
				canvas.drawArc(17.996397f * sC, 19.01244f * sC, 41.9964f * sC, 43.01244f * sC,
							   23.513386f, 265.976f, false, paintThumbnail_);
				
				float x0 = 36.0f * sC;
				float y0 = 19f * sC;
				canvas.drawLine(x0, y0, 
								30.0f * sC, 13.0f * sC, paintThumbnail_);				
				canvas.drawLine(x0, y0, 
								30.0f * sC, 25.0f * sC, paintThumbnail_);				
			}
			else if (state == MediaServerObjectElement.ST_FETCHING_THUMBNAIL_FAILED) {
				// Same triangle as the file-failed state, but without the grey disc. The progress
				// arc drawn above stays visible.
				paintThumbnail_.setStrokeCap(Paint.Cap.ROUND);
				
				paintThumbnail_.setStyle(Paint.Style.FILL_AND_STROKE);
				if(cornerPathEffect_==null || cornerPathEffectRadius_!=strPencilCircle/2.0f)
				{
					cornerPathEffectRadius_=strPencilCircle/2.0f;
					cornerPathEffect_=new CornerPathEffect(cornerPathEffectRadius_);	
				}
				paintThumbnail_.setPathEffect(cornerPathEffect_);
				
				final float sC = szBitmapWithProgress / 60f;
				
				helperPath_.reset();
				helperPath_.moveTo(24f * sC, 20f * sC);
				helperPath_.lineTo(40f * sC, 30f * sC);
				helperPath_.lineTo(24f * sC, 40f * sC);
				helperPath_.lineTo(24f * sC, 20f * sC);
				helperPath_.close();
				canvas.drawPath(helperPath_, paintThumbnail_);
			}
			else if (state == MediaServerObjectElement.ST_FETCHING_FILE) {
				paintThumbnail_.setStyle(Paint.Style.FILL);
				paintThumbnail_.setStrokeCap(Paint.Cap.SQUARE);
				float wStr = ResourcesStuff.GetInstance().ConvertDipToPixel(2.0f);
				
				// Two vertical bars on a grid 2*wStr+20 wide. For example, wStr=4px gives a
				// 28-unit grid, and with sza=56 that makes sC=2, so the left bar spans x 18..24.
				final float sC = szBitmapWithProgress / 
							((wStr + wStr + 20f));
				
				// left |
				canvas.drawRect(sC * (wStr + 5f), sC * (wStr + 4f),
								sC * (wStr + 8f), sC * (wStr + 16f), paintThumbnail_);
				canvas.drawRect(sC * (wStr + 12f), sC * (wStr + 4f),
								sC * (wStr + 15f), sC * (wStr + 16f), paintThumbnail_);
			}
		}
	}
	
	private void DrawSelectionStuff(Canvas canvas, int yP, int mLetterW,
			int letterXP, int letterXZoomP) {
	}
	
	private void DrawTextCursorStuff(Canvas canvas, 
			int yP, int mLetterW, int x0P, int x0ZoomP, Paint paint) {
	}
	
	@Override
	protected void OnAfterRecalculateLayout() {
	}
	
	@Override
	protected void DrawCursorAtTheEnd(Canvas canvas) {
	}
	
	public void ApplyAlphaToText(boolean enabled, int value) {
		// Only a real change triggers a refresh. Any Throwable from the refresh is ignored, and
		// the new values stay stored either way.
		final boolean invalidate = applyAlphaToText_apply_ != enabled || applyAlphaToText_alpha_ != value; 
		applyAlphaToText_apply_ = enabled;
		applyAlphaToText_alpha_ = value;
		
		if (invalidate)
			try {
				UpdateUIParentContainers(false, null, 0);
			} catch (Throwable t) {}
	}
	
	int Get_DrawMediaDownloadUploadProgressUI_ColorUnfilled(int progressArgb) {
		// & binds before |, so the RGB is kept and alpha is forced to 0x60. For example,
		// 0xff2196f3 becomes 0x602196f3.
		return progressArgb & 0x00ffffff | 0x60000000;
	}

	protected class MediaServerObjectElement extends ContainerElement implements 
		MediaServerDownloader.RequestHandler {

		/**
		 * Drawing compares states only for equality. ST_FILE_NOT_FOUND falls to the generic branch
		 * and gets a ring and arc but no glyph.
		 */
		static final int ST_INITIAL = 0; 
		static final int ST_FETCHING_INFO = 1;
		static final int ST_FETCHING_INFO_SUCCEED = 2;
		static final int ST_FETCHING_INFO_FAILED = 3;
		static final int ST_FETCHING_THUMBNAIL = 4;
		static final int ST_FETCHING_THUMBNAIL_SUCCEED = 5;
		static final int ST_FETCHING_THUMBNAIL_FAILED = 6;
		static final int ST_FETCHING_FILE = 7;
		static final int ST_FETCHING_FILE_FAILED = 8;
		static final int ST_FINISHED = 9;
		static final int ST_FILE_NOT_FOUND = 10;
		
		String fileNameDisplay_;
		ImageCache icon_ = new ImageCache();
		MediaServerDownloader mediaDownloader_ = TrillianAPI.GetInstance().GetMediaServerDownloader();
		MediaServerDownloader.MediaObjectInfo mediaObject_;
		String urlOrig_; 
		Rect rSrc_ = new Rect();
		Rect rDst_ = new Rect();
		RectF rectFTmp_ = new RectF();
		RectF previouslyUsed_bubbleRectWithoutArrow_ = new RectF();
		boolean cacheImages_ = true;
		boolean forcedStartingUIPreparations_ = false;
		
		public static final int TYPE_IMAGE_DIRECT = 0;
		public static final int TYPE_VIDEO_DIRECT = 1;
		public static final int TYPE_AUDIO_DIRECT = 2;
		public static final int TYPE_FILE_DIRECT = 3;
		public static final int TYPE_IMAGE_URL_THUMB = 4;
		public static final int TYPE_VIDEO_URL_THUMB = 5;
		public static final int TYPE_URL = 6;
		public static final int TYPE_IMAGE_TENOR_GIF = 7;
		
		ImageElement imageElementImp_ = new ImageElement(null, cacheImages_);
		
		float audioFilePlayingFillValue_ = 0f;
		int audioFilePlayingLastPositionHack_ = 0;
		long audioFilePlayingLastPositionTimestampHack_ = 0;
		Path bubblePath_ = new Path();
		Paint bubblePaint_ = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		boolean autoDownloadFile_reason_userHadThumbnailInBitampCacheSoClickingOnBubbleForHimMeansToDownloadFileAfterWeDownloadedThumbnail_ = false;
		int state_=ST_INITIAL;
		Paint cursorPaint_;
		FontPaint fontFileName_;
		FontPaint fontFileSize_;
		FontPaint fontUrl_;
		Hashtable<String, Integer> tenorGifSearchRequestRanks_;
		
		MediaServerObjectElement(String objectName, 
								FontPaint textFounterForName,
								FontPaint textFounterForDetails,
								boolean cacheImages) {
			// The object name is used as the URL, with no display name.
			this(objectName, null, textFounterForName, textFounterForDetails, cacheImages);
		}
    	MediaServerObjectElement(String urlOrigPath_,
    							 String objectFileNameDisplay_, 
								FontPaint textFounterForName,
								FontPaint textFounterForDetails,
								boolean cacheImages) {
    		urlOrig_ = urlOrigPath_;
    		
    		fontFileName_ = textFounterForName;
			fontFileSize_ = textFounterForName;
			fontUrl_ = textFounterForDetails; 
			
			this.cacheImages_ = cacheImages;
			this.fileNameDisplay_ = objectFileNameDisplay_;
			// Runs last because it reads urlOrig_ and fileNameDisplay_, which must already be
			// assigned.
			ReInitState();
		}
		
		public void OnNotGoingToUIRenderAnymore() {
			this.icon_.OnNotGoingToUIRenderAnymore();
			this.imageElementImp_.OnNotGoingToUIRenderAnymore();
		}
		
		// takes the predefined image size from the media url, or for Tenor gifs from the media object info
		private boolean SetUpPredefinedElementSize() {
			{
				// The media object's URL takes precedence over the original URL.
				String urlUsed = urlOrig_;  
				MediaServerDownloader.MediaObjectInfo mediaObjectUsed = mediaObject_;
				if (mediaObjectUsed != null)
					urlUsed = mediaObjectUsed.urlObject_;
				
				final Rect optWidthAndHeight = MediaServerDownloader.GetImageSizeFromTrillianMediaUrl(urlUsed);
				// Accepted only when both dimensions are positive. Otherwise Tenor GIFs fall back
				// to the sizes stored in the object info.
				if (optWidthAndHeight != null && optWidthAndHeight.width() > 0 && optWidthAndHeight.height() > 0) {
						imageElementImp_.imageWidthPredefined_ = optWidthAndHeight.right;
						imageElementImp_.imageHeightPredefined_ = optWidthAndHeight.bottom;
						return true;
				}
				else {
					if (GetObjectType() == TYPE_IMAGE_TENOR_GIF) {
						
						// The cached lookup only fills the local variable. mediaObject_ itself is
						// left unchanged.
						if (mediaObject_ == null && urlUsed != null)
							mediaObjectUsed = MediaServerDownloader.GetMediaObjectInCache(urlUsed);
						
						if (mediaObjectUsed != null) {							
							
							// When the big GIF is selected but has no positive size, the method
							// returns false. It does not fall back to the tiny size.
							if (mediaObjectUsed.useTenorBigGif_ != 0) {
								if (mediaObjectUsed.urlTenorBigGifWidth_ > 0 && mediaObjectUsed.urlTenorBigGifHeight_ > 0) {
									imageElementImp_.imageWidthPredefined_ = mediaObjectUsed.urlTenorBigGifWidth_;
									imageElementImp_.imageHeightPredefined_ = mediaObjectUsed.urlTenorBigGifHeight_;
									return true;
								}
							}
							else {
								if (mediaObjectUsed.urlTenorTinyGifWidth_ > 0 && mediaObjectUsed.urlTenorTinyGifHeight_ > 0) {
									imageElementImp_.imageWidthPredefined_ = mediaObjectUsed.urlTenorTinyGifWidth_;
									imageElementImp_.imageHeightPredefined_ = mediaObjectUsed.urlTenorTinyGifHeight_;
									return true;
								}
							}
						}
					}
				}
			}
			return false;
		}
	    
		private void ReInitState() {
			String urlOrig = urlOrig_;
			int mediaObjectType = GetObjectType();

			final boolean isTrillianMediaUrl =  MediaServerDownloader.IsTrillianMediaUrl(urlOrig) || MediaServerDownloader.IsGeneralTrillianMediaUrl(urlOrig, "ASTRA");
			if (isTrillianMediaUrl) {
				String mimeType = MediaServerDownloader.GetMimeTypeFromTrillianMediaUrl(urlOrig);
				if (mimeType != null && mimeType.length() > 0) {
					// An existing mediaObject_ is kept. One is only created from the URL and its
					// mime type when it is absent.
					if (mediaObject_ == null) {
						mediaObject_ = new MediaServerDownloader.MediaObjectInfo();
						mediaObject_.urlObject_ = urlOrig;
						mediaObject_.mimeType_ = mimeType;
					}
					
					// Read again after mediaObject_ may have been created above.
					mediaObjectType = GetObjectType();
					if (mediaObjectType == MessageContainer.MediaServerObjectElement.TYPE_IMAGE_DIRECT) {
						this.SetUpPredefinedElementSize();
						SetUpSpecialMediaUrlImageUIStyle();
						imageElementImp_.SetAttachedUIElement(this);
					}
					else
					if (mediaObjectType == MessageContainer.MediaServerObjectElement.TYPE_VIDEO_DIRECT) {
						// Videos switch to the image style only when a predefined size is known.
						// Images switch to it unconditionally.
						final boolean justFixIconSize = this.SetUpPredefinedElementSize();
						if (justFixIconSize) {
							SetUpSpecialMediaUrlImageUIStyle();
							imageElementImp_.SetAttachedUIElement(this);
						}
					}
				}
			}
			else if (mediaObjectType == MessageContainer.MediaServerObjectElement.TYPE_IMAGE_TENOR_GIF && this.SetUpPredefinedElementSize()) {
				SetUpSpecialMediaUrlImageUIStyle();
				imageElementImp_.SetAttachedUIElement(this);
			}
			if (urlOrig != null)
			{
				// local paths and file/content uris, but not "/gif " commands
				if (urlOrig.startsWith("/") && !urlOrig.startsWith("/gif ") || urlOrig.startsWith("file:/") || urlOrig.startsWith("content:/")) {
				   	SetUpWithLocalObject(fileNameDisplay_, urlOrig, null);
				}
			}
		}
		
		
		public final void SetTenorGifSearchRequestRanks(
				Hashtable<String, Integer> tenorGifSearchRequestRanks) {
			this.tenorGifSearchRequestRanks_ = tenorGifSearchRequestRanks;
		}
		
		public void UpdateMediaObjectFonts(FontPaint newFontFileName, FontPaint newFontSizeAndURl, FontPaint newFontURl) {
			// Fonts are compared by reference. The description UI is rebuilt only when at least
			// one font object differs.
			if (this.fontFileName_ != newFontFileName || this.fontFileSize_ != newFontSizeAndURl || this.fontUrl_ != newFontURl) {
				this.fontFileName_ = newFontFileName;
				this.fontFileSize_ = newFontSizeAndURl;
				this.fontUrl_ = newFontURl;
				
				SetFileDescriptionUI();
			}
		}
		
		@Override
		protected void OnReleaseLocalResources() {
			icon_.ReleaseLocalResources();
			mediaDownloader_.ReleaseLocalResources();
			imageElementImp_.OnReleaseLocalResources();
		}
		public final void SetAnimateImages(boolean enabled) {
			imageElementImp_.SetAnimateImages(enabled);
		}
		public final void RestoreFailedCacheState() {
			imageElementImp_.RestoreFailedCacheState();
		}
		
		public boolean IsInImageRenderingErrorState() {
			return imageElementImp_.IsInImageRenderingErrorState();
		}
		
		private boolean HasUserVisuallyThumbnailCorrectStateNow() {
			boolean hasUserVisuallyThumbnailCorrectStateNow = false;
			{
				ContainerElement imgElm = imageElementImp_.GetAttachedUIElement();
				if (imgElm != null) {
					final Bitmap bmp = imageElementImp_.GetPreparedImage();
					// A downloaded image counts only when the prepared bitmap is neither the
					// spinner nor the error placeholder.
					hasUserVisuallyThumbnailCorrectStateNow = imageElementImp_.HasDownloadedImageObject(false) && bmp != IMAGE_LOADING_SPINNER && bmp != IMAGE_ERROR_ICON;
				}
				else {
					// With no attached image element, the element's own icon_ is checked instead.
					final Bitmap bmp = GetPreparedImage();
					hasUserVisuallyThumbnailCorrectStateNow = MessageContainer.MediaServerObjectElement.this.icon_.HasImageData(false) && bmp != IMAGE_LOADING_SPINNER && bmp != IMAGE_ERROR_ICON;
				}
			}
			return hasUserVisuallyThumbnailCorrectStateNow;
		}
	}
}
