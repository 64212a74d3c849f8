package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class MessageContainer extends BoxContainer {
	protected class MediaServerObjectElement extends ContainerElement implements MediaServerDownloader.RequestHandler
	{
		MediaServerDownloader mediaDownloader_ = TrillianAPI.GetInstance().GetMediaServerDownloader();
		MediaServerDownloader.MediaObjectInfo mediaObject_;
		/**
		 * Scratch bounds that the measuring calls fill in. They are reused on every measure
		 * instead of allocating.
		 */
		Rect rSrc_ = new Rect();
		Hashtable<String,Integer> tenorGifSearchRequestRanks_;
		String urlOrig_;
		boolean cacheImages_ = true;
		/**
		 * Fields initialize in source order, so this reads cacheImages_ as true only while it is
		 * declared above.
		 */
		ImageElement imageElementImp_ = new ImageElement(null, cacheImages_);
		boolean autoDownloadFile_reason_userHadThumbnailInBitampCacheSoClickingOnBubbleForHimMeansToDownloadFileAfterWeDownloadedThumbnail_ = false;
		int state_ = 0;
		public final void PerformNextPreparationAction(boolean autoContinue) {
			GetObjectType();
			if( state_ == 0 || state_ == 3) {
				// The state is set before the request so that a synchronous reply, which moves it
				// to 2, is still visible in the check below.
				state_ = 1;
				mediaDownloader_.RequestHeadInfo(urlOrig_, tenorGifSearchRequestRanks_, this);
				// the head info may already have been delivered synchronously
				if( state_ == 2 && autoContinue) {
					PerformNextPreparationAction(autoContinue);
				}
				MessageContainer.this.UpdateUIParentContainers(true, this, 2);
				return;
			}
			if( (state_ == 2 || state_ == 6) && mediaObject_ != null && mediaObject_.urlThumbnail_ != null) {
				state_ = 4;
				if( autoContinue) {
					// The file downloads by itself after the thumbnail only when continuing
					// automatically and the user already saw a correct thumbnail. A manual step
					// always clears this.
					autoDownloadFile_reason_userHadThumbnailInBitampCacheSoClickingOnBubbleForHimMeansToDownloadFileAfterWeDownloadedThumbnail_ = HasUserVisuallyThumbnailCorrectStateNow();
				} else {
					autoDownloadFile_reason_userHadThumbnailInBitampCacheSoClickingOnBubbleForHimMeansToDownloadFileAfterWeDownloadedThumbnail_ = false;
				}
				mediaDownloader_.RequestThumbnail(mediaObject_, this, true);
				// the thumbnail may already have been delivered synchronously
				if( state_ == 5 && autoContinue) {
					PerformNextPreparationAction(autoContinue);
				}
				MessageContainer.this.UpdateUIParentContainers(true, this, 2);
				return;
			}
			// Only state 2 takes this path. A thumbnail that will never arrive counts as received,
			// so the next call goes straight to the file request.
			if( state_ == 2 && mediaObject_ != null && mediaObject_.urlThumbnail_ == null) {
				// no thumbnail available, act as if an empty one was downloaded
				state_ = 5;
				OnResponseDownloadedThumbnail(mediaObject_, null);
				return;
			}
			if( state_ == 5 || state_ == 8) {
				// States 5 and 8 both lead to the file request. State 7 marks it as in flight.
				state_ = 7;
				if( autoContinue) {
					try {
						if( messageEntry_ != null && messageEntry_.get() != null) {
							messageEntry_.get().SetShowProgressForAutoDownloadedImage(true);
						}
					} catch( Throwable e) {
						// showing the progress is optional
					}
				}
				mediaDownloader_.RequestFile(mediaObject_, this, cacheImages_);
				MessageContainer.this.UpdateUIParentContainers(true, this, 2);
			}
		}
		public String GetInitialMediaUrl() { return urlOrig_; }
		public void UpdateInitialMediaUrl(String replacementOfArigURl) {
			String oldUrl = urlOrig_;
			urlOrig_ = replacementOfArigURl;
			if( mediaObject_ != null) {
				// The object URL follows the original only while the two still matched. A URL the
				// downloader replaced is kept.
				if( Utils.strEqual(oldUrl, mediaObject_.urlObject_)) {
					mediaObject_.urlObject_ = replacementOfArigURl;
				}
			}
		}
		public String GetFileFullPath() {
			GetObjectType();
			// With no local copy yet, the original URL is returned.
			if( mediaObject_ == null || mediaObject_.urlObjectLocal_ == null) {
				return urlOrig_;
			}
			String localUrl = mediaObject_.urlObjectLocal_;
			// a bare file name is resolved inside the image cache
			if( !localUrl.startsWith("/") && !localUrl.startsWith("file:/") && !localUrl.startsWith("content:/")
					&& !localUrl.startsWith("http:/") && !localUrl.startsWith("https:/")) {
				return AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(localUrl);
			}
			return localUrl;
		}
		public String GetFileFullPathWorldReadable() {
			GetObjectType();
			if( mediaObject_ == null || mediaObject_.urlObjectLocal_ == null) {
				return urlOrig_;
			}
			String localUrl = mediaObject_.urlObjectLocal_;
			// a bare file name is resolved inside the image cache
			if( !localUrl.startsWith("/") && !localUrl.startsWith("file:/") && !localUrl.startsWith("content:/")
					&& !localUrl.startsWith("http:/") && !localUrl.startsWith("https:/")) {
				return AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileNameWorldReadable(localUrl);
			}
			return localUrl;
		}
		public ImageCache GetImageCacheForImage() {
			int objType = GetObjectType();
			if( IsImageObjectForwarding()) {
				if( objType == 0 ||
					objType == 7) {
						return imageElementImp_.GetImageCacheForImage();
				}
			}
			return null;
		}
			@Override
		protected int GetWidth() {
			if( HasZeroWidthFlags()) {
				return 0;
			}
			int mediaObjectTypeLocal = GetObjectType();
			if( IsImageObjectForwarding()) {
				return imageElementImp_.GetWidth();
			} else {
				if( mediaObjectTypeLocal == 6 ) {
					return 0;
				}
			}
			Bitmap outerImage = GetPreparedImage();
			if( imageElementDrawStyle_ == 4) {
				// The icon gets the oversize radius on both sides. For example, an icon size of 40
				// with a radius of 5 gives a width of 50.
				return mediaObjectIconSize_+(MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH*2);
			}
			if( (outerImage == IMAGE_LOADING_SPINNER) || (outerImage == IMAGE_ERROR_ICON)) {
				int defaultVal = mediaObjectIconSize_+(MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH*2);
				if( outerImage != null) {
					// A placeholder bitmap wider than the padded icon sets the width.
					defaultVal = Math.max(defaultVal, outerImage.getWidth());
				}
				return defaultVal;
			} else if (mediaObjectTypeLocal == 2) {
				// With a null first argument this only measures. Only rSrc_.right is used, so the
				// left padding is added separately.
				CreateSoundRecordObjectThumbnail(null, rSrc_, 0, false);
				return AUDIO_LEFT_BUBBLE_CONTENT_PADDING.left+AUDIO_LEFT_BUBBLE_CONTENT_PADDING.right+rSrc_.right;
			}
			CreateFileUIObjectThumbnail(null, rSrc_);
			return rSrc_.width();
		}
			@Override
		protected int GetHeight() {
			if( HasZeroWidthFlags()) {
				return 0;
			}
			int mediaObjectTypeLocal = GetObjectType();
			if( IsImageObjectForwarding()) {
				return imageElementImp_.GetHeight();
			} else {
				if( mediaObjectTypeLocal == 6 ) {
					return 0;
				}
			}
			Bitmap outerImage = GetPreparedImage();
			if( imageElementDrawStyle_ == 4) {
				// Unlike the width, the height in this style gets no oversize padding.
				return mediaObjectIconSize_;
			}
			if( (outerImage == IMAGE_LOADING_SPINNER) || (outerImage == IMAGE_ERROR_ICON)) {
				int defaultVal = mediaObjectIconSize_+(MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH*2);
				// only the spinner may enlarge the height
				if( outerImage == IMAGE_LOADING_SPINNER && outerImage != null) {
					defaultVal = Math.max(defaultVal, outerImage.getHeight());
				}
				return defaultVal;
			} else if (mediaObjectTypeLocal == 2) {
				CreateSoundRecordObjectThumbnail(null, rSrc_, 0, false);
				return AUDIO_LEFT_BUBBLE_CONTENT_PADDING.top+AUDIO_LEFT_BUBBLE_CONTENT_PADDING.bottom+rSrc_.bottom;
			}
			CreateFileUIObjectThumbnail(null, rSrc_);
			return rSrc_.height();
		}
			@Override
		protected void OnSetMaxLineWidth(int maxImageWidth) {
			imageElementImp_.OnSetMaxLineWidth(maxImageWidth);
		}
	}

		private int imageElementDrawStyle_;

		private int mediaObjectIconSize_;

		/**
		 * 5sp converted to pixels at class load.
		 */
		private static int MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH = (int)ResourcesStuff.GetInstance().ConvertSpToPixel(5.0f);
		private static Bitmap IMAGE_ERROR_ICON = Utils.CreateBitmapOptimal(10,10, android.graphics.Bitmap.Config.ARGB_8888);
	
	private WeakReference<MessageEntry> messageEntry_;

		private static Bitmap IMAGE_LOADING_SPINNER = ((BitmapDrawable)TrillianApplication.GetTrillianAppInstance().getResources().getDrawable(R.drawable.message_screen__image_loading_spinner)).getBitmap();

}
