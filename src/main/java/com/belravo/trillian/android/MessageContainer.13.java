package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import java.lang.ref.WeakReference;
import java.util.Calendar;

// Implements class handling TN and UI for media objects/files.
public class MessageContainer extends BoxContainer
{
	/**
	 * These loads need the application instance and its resources ready when the class is first
	 * loaded.
	 */
	private static Bitmap IMAGE_LOADING_SPINNER_16_INNER  = ( (BitmapDrawable) TrillianApplication.GetTrillianAppInstance().getResources().getDrawable( R.drawable.spinner_16_inner_holo ) ).getBitmap();

	private static Bitmap IMAGE_LOADING_SPINNER = ( (BitmapDrawable) TrillianApplication.GetTrillianAppInstance().getResources().getDrawable( R.drawable.message_screen__image_loading_spinner ) ).getBitmap();
	/**
	 * Used as an identity marker for a failed image; its pixels are never checked.
	 */
	private static Bitmap IMAGE_ERROR_ICON = Utils.CreateBitmapOptimal( 10, 10, Bitmap.Config.ARGB_8888 );

	private static Matrix spinnerAnimationMatrix_ = new Matrix();
	private static Matrix spinner16AnimationMatrix_ = new Matrix();
	private WeakReference<MessageEntry> messageEntry_;
	private long uploadDownloadProgressLastUIUpdateTimestamp_ = 0;
		
	private boolean mediaFilesAutoDownloadContent_ = false;

	// One media object element (thumbnail, image or file) shown inside a message.
	protected class MediaServerObjectElement extends ContainerElement implements MediaServerDownloader.RequestHandler
	{
		ImageCache icon_ = new ImageCache();
		String urlOrig_;
		MediaServerDownloader.MediaObjectInfo mediaObject_;

		ImageElement imageElementImp_ = new ImageElement( null, cacheImages_ );

		@Override
		protected int GetPreferredLayerToDraw()
		{
			return 2;
		}

		// When set, the file is downloaded right after its thumbnail arrives.
		boolean autoDownloadFile_reason_userHadThumbnailInBitampCacheSoClickingOnBubbleForHimMeansToDownloadFileAfterWeDownloadedThumbnail_ = false;

		/**
		 * Seen values: 0 start, 1/4/7 in progress, 3/6/8 failed, 5 thumbnail done, 9 special URL,
		 * 10 not found.
		 */
		int state_ = 0;

		@Override
		public void OnError( final MediaServerDownloader.MediaObjectInfo mi, final MediaServerDownloader.ERR_Status_Code code )
		{
			boolean probalyMediaServerUrlWerentyh = false;
			// A missing file in state 1 drops the media object and moves to 10, so the 1→3 step
			// below no longer applies; only the special-URL check can still change it.
			if( state_ == 1 && code == MediaServerDownloader.ERR_Status_Code.ERR_Server_FileNotFound ) {
				mediaObject_ = null;
				state_ = 10;
			}
			// Failures map 1→3, 4→6 and 7→8; any other state, including 10, stays as it is.
			if ( state_ == 1 )
				state_ = 3;
			else if ( state_ == 4 )
				state_ = 6;
			else if ( state_ == 7 )
				state_ = 8;
			// An auth token failure on an "ASTRA" media URL whose host is unknown or is not our
			// media server, while the connection test still passes, is handled like a special URL.
			if( code == MediaServerDownloader.ERR_Status_Code.ERR_Auth_Token_Request_fail && urlOrig_ != null && MediaServerDownloader.IsGeneralTrillianMediaUrl( urlOrig_, "ASTRA" ) )
			{
				Utils.DNSSRVRecord dns = MediaServerDownloader.GetTrillianMediaUrlServerInfo( urlOrig_, null );
				if( ( dns == null || ! dns.isOurMediaServer ) && NetworkCommunicator.TestConnectionToOctopus() == true )
					probalyMediaServerUrlWerentyh = true;
			}
			// State 9 with the URL style wins over every state set above, 10 included.
			if( MediaServerDownloader.IsSpecialMediaUrl( urlOrig_ ) || probalyMediaServerUrlWerentyh == true )
			{
				state_ = 9;
				SetUpSpecialMediaUrlUrlUIStyle();
			}
			// Layout is recalculated before the parents are refreshed, so they see the new size.
			MessageContainer.this.GetCursor().RecalculateAtIndex( 0 );
			MessageContainer.this.UpdateUIParentContainers( true, this, 0 );
		}

		@Override
		public void OnFileDownloadProgress ( final MediaServerDownloader.MediaObjectInfo aobji, long progressValue, long progressMax ) {
			// Throttle UI updates to one per 500 ms
			if (uploadDownloadProgressLastUIUpdateTimestamp_ > 0 && System.currentTimeMillis() - uploadDownloadProgressLastUIUpdateTimestamp_ < 500)
				return;

			uploadDownloadProgressLastUIUpdateTimestamp_ = System.currentTimeMillis();

			int w1 = MessageContainer.this.GetContentWidth();
			int h1 = MessageContainer.this.GetContentHeight();

			MessageContainer.this.GetCursor().RecalculateAtIndex(0);

			int w2 = MessageContainer.this.GetContentWidth();
			int h2 = MessageContainer.this.GetContentHeight();

			boolean contentSizeHadChange = ! ( w1 == w2 && h1 == h2 );

			// With progressValue equal to progressMax (0 of 0 too) and no size change, parents are
			// not refreshed.
			boolean uploadValQuiteComlpete = progressValue == progressMax;
			boolean reUpdateUIParentContainers = ! uploadValQuiteComlpete;
			if (reUpdateUIParentContainers || contentSizeHadChange)
				try {
					// Failures of the refresh are dropped so the download is not interrupted.
					MessageContainer.this.UpdateUIParentContainers( contentSizeHadChange, null, 0 );
				} catch ( Throwable a ) {}
		}

		@Override
		public void OnResponseDownloadedThumbnail( final MediaServerDownloader.MediaObjectInfo aobji, final byte[] bytes )
		{
			final int objectType = GetObjectType();
			final boolean oldWeirdStyle_imageFileWillBeDownloadedFinal;
			// A cleared weak reference counts as "not unread".
			final boolean messageHadUnreadStateWhenWeStartedItsLifecycle = messageEntry_ != null && messageEntry_.get() != null ? messageEntry_.get().GetHadUnreadStateInitially() : false;
			boolean autoDownloadImageBySettings = false;
			// Non-special URLs of types other than 0 and 1, and objects without a thumbnail URL,
			// only get an icon.
			if ( ( ! MediaServerDownloader.IsSpecialMediaUrl( urlOrig_ ) && objectType != 1 && objectType != 0 ) || aobji.urlThumbnail_ == null )
			{
				if ( aobji.urlThumbnailLocal_ != null )
				{
					icon_.SetImage( AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName( aobji.urlThumbnailLocal_ ), false, false );
				}
				else
					if ( bytes != null )
						icon_.SetImage( bytes );
				SetBestThumbnail();
				oldWeirdStyle_imageFileWillBeDownloadedFinal = false;
			}
			else
				if ( aobji.urlThumbnailLocal_ != null )
				{
					Rect r = new Rect();
					boolean imageFileWillBeDownloaded = false;
					boolean mediaObjectBigEnoughToDownloadFile = false;
					SetUpSpecialMediaUrlImageUIStyle();
					if ( objectType == 0 && ! MediaServerDownloader.IsSpecialMediaUrl( urlOrig_ ) )
					{
						Utils.GetImageSize( AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName( aobji.urlThumbnailLocal_ ), r );
						// Small thumbnail (up to 200x200) of a file under 5 MB
						imageFileWillBeDownloaded = r.width() >= 0 && r.width() <= 200 && r.height() >= 0 && r.height() <= 200 && mediaObject_.objectFileSize_ < 5242880L;
						try
						{
							// Any failure here, such as a missing option or a bad number, is
							// caught below and keeps whatever autoDownloadImageBySettings already
							// holds.
							long sizeSettingOnChatWithAnyUnReadBilledMessage = AstraAccountProfile.GetInstance().GetOptionLong( "Account.AutoDownloadNewImagesSize" );
							long sizeSettingOnChatWithAllNoNUnreadMessages = AstraAccountProfile.GetInstance().GetOptionLong( "Account.AutoDownloadOldImagesSize" );
							String optionAutoDownloadOldImageCondition = AstraAccountProfile.GetInstance().GetOption( "Account.OPTION_AUTO_DOWNLOAD_OLD_IMAGE_CONDITION" );
							if ( messageEntry_ != null && messageEntry_.get() != null )
							{
								// A limit of 0 or less turns auto download off; a file of unknown
								// (0) size is never auto downloaded, and the size must be strictly
								// below the limit.
								if( messageHadUnreadStateWhenWeStartedItsLifecycle == true )
									autoDownloadImageBySettings = sizeSettingOnChatWithAnyUnReadBilledMessage > 0 && mediaObject_.objectFileSize_ > 0 && mediaObject_.objectFileSize_ < sizeSettingOnChatWithAnyUnReadBilledMessage;
								else
								{
									autoDownloadImageBySettings = sizeSettingOnChatWithAllNoNUnreadMessages > 0 && mediaObject_.objectFileSize_ > 0 && mediaObject_.objectFileSize_ < sizeSettingOnChatWithAllNoNUnreadMessages;

									if ( autoDownloadImageBySettings )// Now check if we need to auto download only images of certain age
									{
										if ( messageEntry_ != null && messageEntry_.get() != null )
										{
											MessageEntry m = messageEntry_.get();
											boolean passed = false;
											if ( optionAutoDownloadOldImageCondition.startsWith( "current_day:" ) )
											{
												// "current_day:" is 12 characters. With
												// "current_day:2" and today the 10th, messages dated
												// the 10th to the 12th of the same year pass.
												long countDays = Long.parseLong( optionAutoDownloadOldImageCondition.substring( 12 ) );// "current_day:0" means only images of the current day
												Calendar messageCalendar = Calendar.getInstance();
												Calendar currentCalendar = Calendar.getInstance();
												messageCalendar.setTimeInMillis( m.timestamp );
												currentCalendar.setTimeInMillis( System.currentTimeMillis() );
												passed = messageCalendar.get( Calendar.DAY_OF_MONTH ) >= currentCalendar.get( Calendar.DAY_OF_MONTH );// Message day is not before today
												passed = passed && messageCalendar.get( Calendar.DAY_OF_MONTH ) <= currentCalendar.get( Calendar.DAY_OF_MONTH ) + countDays;// Message day is within countDays from today
												passed = passed && messageCalendar.get( Calendar.YEAR ) == currentCalendar.get( Calendar.YEAR );
											}
											else
											{
												// Passes while m.timestamp plus this value, added as
												// is, is not earlier than
												// System.currentTimeMillis().
												long ageInSecFromSettings = Long.parseLong( optionAutoDownloadOldImageCondition );
												passed = m.timestamp + ageInSecFromSettings >= System.currentTimeMillis();
											}
											autoDownloadImageBySettings &= passed;
										}
									}
								}
							}
						}
						catch ( Throwable a ) {}
					}

					if ( objectType == 1 && ! MediaServerDownloader.IsSpecialMediaUrl( urlOrig_ ) )
					{
						Utils.GetImageSize( AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName( aobji.urlThumbnailLocal_ ), r );
						// A thumbnail of up to 200x200 on type 1 becomes the file icon and the
						// image element is detached; larger ones are shown as the image.
						mediaObjectBigEnoughToDownloadFile = r.width() >= 0 && r.width() <= 200 && r.height() >= 0 && r.height() <= 200;
						if ( mediaObjectBigEnoughToDownloadFile )// Small TN is shown as the file icon
						{
							SetFileDescriptionUI();
							imageElementImp_.SetAttachedUIElement( null );
							if ( aobji.urlThumbnailLocal_ != null )
							{
								icon_.SetImage( AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName( aobji.urlThumbnailLocal_ ), false, false );
							}
							else
								if ( bytes != null )
									icon_.SetImage( bytes );
							SetBestThumbnail();
						}
					}
					if ( ! mediaObjectBigEnoughToDownloadFile )
						imageElementImp_.SetAttachedUIElement( this );

					// The thumbnail is shown as the image only when no file download will replace
					// it and it is not used as an icon.
					if ( ! imageFileWillBeDownloaded && ! mediaObjectBigEnoughToDownloadFile )
						imageElementImp_.UpdateImage( AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName( aobji.urlThumbnailLocal_ ), false );
					// The error icon is compared by reference, so only that exact bitmap means
					// loading failed.
					if ( ! imageFileWillBeDownloaded && ! mediaObjectBigEnoughToDownloadFile && imageElementImp_.GetPreparedImage() == IMAGE_ERROR_ICON )// TN couldn't be loaded so revert state
					{
						SetUpSpecialMediaUrlUrlUIStyle();
						MessageContainer.this.UpdateUIParentContainers( true, this, 0 );
					}
					oldWeirdStyle_imageFileWillBeDownloadedFinal = imageFileWillBeDownloaded;
				}
				else
					if ( bytes != null )// So bytes only... no thumbnail
					{
						SetUpSpecialMediaUrlImageUIStyle();
						imageElementImp_.SetAttachedUIElement( this );
						imageElementImp_.UpdateImage( bytes, 0, bytes != null ? bytes.length : 0 );
						if ( imageElementImp_.GetPreparedImage() == IMAGE_ERROR_ICON )
						{
							SetUpSpecialMediaUrlUrlUIStyle();
							MessageContainer.this.UpdateUIParentContainers( true, this, 0 );
						}
						oldWeirdStyle_imageFileWillBeDownloadedFinal = false;
					}
					else
					{
						// Type 7 keeps its current look without a thumbnail.
						if ( objectType != 7 )
							SetBestThumbnail();
						oldWeirdStyle_imageFileWillBeDownloadedFinal = false;
					}

			final boolean autoDownloadImageBySettingsFinal = autoDownloadImageBySettings;
			// Runs at once on the calling thread; state_ becomes 5 even if the branches above
			// reverted the UI.
			new Runnable() { public void run()
			{
				state_ = 5;
				int objectType = GetObjectType();
				if ( mediaObject_ != null )
				{
					// Types 4, 5 and 7 always continue. Type 2 continues under 5 MB if its size is
					// known, or at any size under 5 MB (0 included) when content auto-download is
					// on.
					if ( ( objectType == 2 && ( ( mediaObject_.objectFileSize_ > 0 && mediaObject_.objectFileSize_ < 5242880L ) || ( mediaFilesAutoDownloadContent_ && mediaObject_.objectFileSize_ < 5242880L ) ) ) || oldWeirdStyle_imageFileWillBeDownloadedFinal || autoDownloadFile_reason_userHadThumbnailInBitampCacheSoClickingOnBubbleForHimMeansToDownloadFileAfterWeDownloadedThumbnail_ || autoDownloadImageBySettingsFinal || objectType == 5 || objectType == 4 || objectType == 7 )
						PerformNextPreparationAction( false );
				}

				// Cleared whether or not the download started, so one click triggers at most one
				// file download.
				autoDownloadFile_reason_userHadThumbnailInBitampCacheSoClickingOnBubbleForHimMeansToDownloadFileAfterWeDownloadedThumbnail_ = false;// One-shot flag

				MessageContainer.this.UpdateUIParentContainers( true, MediaServerObjectElement.this, 2 );
			} }.run(); }

		@Override
		protected void DrawSelection( Canvas c, int scrollVal, final boolean cursorAtThisFlag, final boolean forceDrawingCursorAndSelection )
		{
		}

		@Override
		protected void DrawCursor( Canvas c, int scrollVal )
		{
		}
	}//class MediaServerObjectElement extends ContainerElement implements MediaServerDownloader.RequestHandler

	class SpinnerAnimationItem
	{
		Matrix spinnerAnimationMatrix_ = new Matrix();
		Matrix spinnerAnimationTransformFinal_ = new Matrix();
		Matrix canvasOriginalMatrix_ = new Matrix();
		SpinnerAnimation spinnerAnimation_ = null;
		Transformation spinnerAnimationTransform_ = new Transformation();
	}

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

	// Endless rotation of the small (16) spinner; the current matrix is shared through spinner16AnimationMatrix_.
	public static class Spinner16Animation extends RotateAnimation
	{
		public Spinner16Animation()
		{
			// Integer division: a 15 pixel wide bitmap pivots at 7.
			super( 0.0f, 360.0f, MessageContainer.IMAGE_LOADING_SPINNER_16_INNER.getWidth() / 2, MessageContainer.IMAGE_LOADING_SPINNER_16_INNER.getHeight() / 2 );
			initialize( MessageContainer.IMAGE_LOADING_SPINNER_16_INNER.getWidth(), MessageContainer.IMAGE_LOADING_SPINNER_16_INNER.getHeight(), MessageContainer.IMAGE_LOADING_SPINNER_16_INNER.getWidth(), MessageContainer.IMAGE_LOADING_SPINNER_16_INNER.getHeight() );
			setInterpolator( new LinearInterpolator() );
			setDuration( 2000 );
			// -1 equals Animation.INFINITE, so the animation never ends by itself.
			setRepeatCount( -1 );
		}

		@Override
		protected void applyTransformation( float interpolatedTime, Transformation transformation )
		{
			super.applyTransformation( interpolatedTime, transformation );
			// All instances write the same static field, so the last one applied decides what is
			// drawn.
			MessageContainer.spinner16AnimationMatrix_ = transformation.getMatrix();
		}
	}

	// Endless rotation of the loading spinner; the matrix goes to the item if there is one, otherwise to spinnerAnimationMatrix_.
	public static class SpinnerAnimation extends RotateAnimation
	{
		SpinnerAnimationItem spinnerAnimationItem;

		public SpinnerAnimation( int width, int height, SpinnerAnimationItem spinnerAnimationItem )
		{
			super( 0.0f, 360.0f, width / 2, height / 2 );
			this.spinnerAnimationItem = spinnerAnimationItem;
			initialize( width, height, width, height );
			// Unlike the 16 spinner, this one eases in and out on each turn.
			setInterpolator( new AccelerateDecelerateInterpolator() );
			setDuration( 2000 );
			setRepeatCount( -1 );
		}

		public SpinnerAnimation()
		{
			super( 0.0f, 360.0f, MessageContainer.IMAGE_LOADING_SPINNER.getWidth() / 2, MessageContainer.IMAGE_LOADING_SPINNER.getHeight() / 2 );
			initialize( MessageContainer.IMAGE_LOADING_SPINNER.getWidth(), MessageContainer.IMAGE_LOADING_SPINNER.getHeight(), MessageContainer.IMAGE_LOADING_SPINNER.getWidth(), MessageContainer.IMAGE_LOADING_SPINNER.getHeight() );
			setInterpolator( new AccelerateDecelerateInterpolator() );
			setDuration( 2000 );
			setRepeatCount( -1 );
		}

		@Override
		protected void applyTransformation( float interpolatedTime, Transformation transformation )
		{
			super.applyTransformation( interpolatedTime, transformation );
			SpinnerAnimationItem item = this.spinnerAnimationItem;
			// Each item gets its own matrix; without an item, the static one is shared by all.
			if ( item != null )
				item.spinnerAnimationMatrix_ = transformation.getMatrix();
			else
				MessageContainer.spinnerAnimationMatrix_ = transformation.getMatrix();
		}
	}

	protected class ImageElement extends ContainerElement implements ImageCache.EventListener
	{
		// Runs once the image is created: remembers the cached file name and refreshes the UI.
		private class RunOnImageCreate implements Runnable
		{
			@Override
			public void run()
			{
				if ( icon_.GetCachedImageFileName() != null )
					imageFileName_ = icon_.GetCachedImageFileName();
				// The next post-processing pass also updates the parents' layout, since the image
				// size may have changed.
				updateUIParentContainersLayoutOnNextPostImageProcess_ = true;
				GetPreparedImage( true, true );
				// When attached, the owner element is refreshed instead, because it is the one
				// that draws the image.
				if ( attachedUIElement_ != null )
					MessageContainer.this.UpdateUIParentContainers( true, attachedUIElement_, 2 );
				else
					MessageContainer.this.UpdateUIParentContainers( true, ImageElement.this, 2 );
			}
		}

		Animation animationApply_;
		ContainerElement attachedUIElement_;
		Bitmap bmpLastOutIfExists1_;
		Bitmap bmpLastOutIfExists2_;
		Canvas bmpLastOutIfExistsCanvas1_;
		Canvas bmpLastOutIfExistsCanvas2_;
		Paint cursorPaint_;
		Bitmap imageBitmap_;
		String imageFileNameOrigUrl_;
		String imageFileName_;
		private boolean updateUIParentContainersLayoutOnNextPostImageProcess_ = false;
		int colorIcons_ = 0xFF000000;
		ImageCache icon_ = new ImageCache();
		/**
		 * -1 means the size is not known yet.
		 */
		int originalImageWidth = -1;
		int originalImageHeight = -1;
		Rect rSrc_ = new Rect();
		Rect rDst_ = new Rect();
		RunOnImageCreate runOnImageCreate_ = new RunOnImageCreate();
		boolean cacheImages_ = true;
		boolean forcedStartingUIPreparations_ = false;
		Transformation animationApplyTransform_ = new Transformation();
		Matrix animationApplyMatrix_ = new Matrix();
		int imageWidthPredefined_ = 0;
		int imageHeightPredefined_ = 0;
		Rect rectTmp1_ = new Rect();
		Rect rectRes_PostImageProcess = new Rect();
		Rect rectRes_GetWidthHeight = new Rect();
		RectF rectFTmp1_ = new RectF();
		RectF previouslyUsed_bubbleRectWithoutArrow_ = new RectF();
		PorterDuffXfermode porterDuffSrcIn_ = new PorterDuffXfermode( PorterDuff.Mode.SRC_IN );
		PorterDuffXfermode porterDuffMultiply_ = new PorterDuffXfermode( PorterDuff.Mode.MULTIPLY );
		Paint paintImageToBubbleQuality_ = new Paint( 7 );// anti-alias, filter bitmap, dither
		Paint paintImageToBubble_ = new Paint( 0 );
		Paint paintProgressBar_ = new Paint( 7 );
		Path bubblePath_ = new Path();
		Paint bubblePaint_ = new Paint( 7 );
		Path postImageProcess_bubblePath_ = new Path();
		Paint postImageProcess_bubblePaint_ = new Paint( 7 );
		RectF postImageProcess_rectFTmp1_ = new RectF();

		ImageElement( String imageFileName, boolean cacheImages )
		{
			// SRC_IN draws the image only where the bubble shape already has pixels.
			paintImageToBubble_.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
			this.cacheImages_ = cacheImages;
			UpdateImage( imageFileName, false );
		}

		ImageElement( String imageFileName, boolean cacheImages, boolean updateOption )
		{
			paintImageToBubble_.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
			this.cacheImages_ = cacheImages;
			UpdateImage( imageFileName, updateOption );
		}
	}
}//class MessageContainer extends BoxContainer
