package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;

public class MessageContainer extends BoxContainer {
	
	private static Bitmap IMAGE_ERROR_ICON = Utils.CreateBitmapOptimal(10, 10, Bitmap.Config.ARGB_8888);
	private static Bitmap IMAGE_DEFAULT_FILE_THUMB = Utils.CreateBitmapOptimal(5, 5, Bitmap.Config.ARGB_4444);
	private static int MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH = (int)(ResourcesStuff.GetInstance().ConvertSpToPixel(5));
	
	private int mediaObjectIconSize_;
	private String medium_;
	private MessageContainer.MediaObjectEventListener mediaObjectEventListener_;

	protected class MediaServerObjectElement extends BoxContainer.ContainerElement implements MediaServerDownloader.RequestHandler {
		MediaServerDownloader.MediaObjectInfo mediaObject_;
		String urlOrig_;
		int state_ = 0;
		FontPaint fontFileName_;
		FontPaint fontUrl_;
		ImageCache icon_ = new ImageCache();
		ImageElement imageElementImp_ = new ImageElement(null, cacheImages_);

		protected Bitmap GetPreparedImage() {
			// States 0, 1, 4 and 7 keep the spinner. States 3, 6, 8 and 10 show no image and stop
			// it. Any other state stops it and builds the thumbnail.
			if ( state_ == 0 || state_ == 1 || state_ == 4 || state_ == 7 ) {
				RegisterForSpinnerAnimation(this);
				return null;
			} else if ( state_ == 3 || state_ == 6 || state_ == 8 || state_ == 10 ) {
				UnregisterFromSpinnerAnimation(this);
				return null;
			} else {
				UnregisterFromSpinnerAnimation(this);
			}
			// Side equals icon size plus twice the oversize radius minus 7dp. If 5sp is 10 px and
			// 7dp is 14 px, a 48 px icon gives 48 + 20 - 14 = 54 px.
			int targetSize = mediaObjectIconSize_ + MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH*2 - (int)ResourcesStuff.GetInstance().ConvertDipToPixel(7);
			Bitmap iconPrepared = icon_.GetImage(targetSize, targetSize, targetSize/2, true, true);
			// The 10x10 IMAGE_ERROR_ICON falls inside this test, so an image at most 10 px on
			// either side is replaced by the default thumb.
			if ( iconPrepared == null || iconPrepared.getWidth() <= 10 || iconPrepared.getHeight() <= 10 ) {
				return IMAGE_DEFAULT_FILE_THUMB;
			} else {
				return iconPrepared;
			}
		}

		public void SetFileDescriptionUI() {
			GetCursor().RecalculateAtIndex(0);
		}
		
		public boolean SetUpSpecialMediaUrlUrlUIStyle() {
			/* removes first N elements and setup URL processing for one line to render */
			if ( GetCursor().GetElementsCount() >= 2 &&  GetCursor().GetElementAtIndex(1) instanceof URLLinkTextElement ) {
				return false;
			}
			// Keeps the first element only when it is a MediaServerObjectElement.
			GetCursor().RemoveElements((GetCursor().GetElementsCount() > 0) && (GetCursor().GetElementAtIndex(0) instanceof MediaServerObjectElement)?(1):(0), -1);
			GetCursor().Move(1, 1, false, true, true, true);
			// Derived once, only when fontFileName_ exists, by adding style bit 4. Otherwise the
			// URL is drawn with a null fontUrl_.
			if ( fontUrl_ == null && fontFileName_ != null ) {
				fontUrl_ = fontFileName_.derive(fontFileName_.getFontStyle() | 4);
				fontUrl_.setShadowLayer(fontFileName_);
			}
			// Detached so the image element stops reporting into this element once it shows text.
			imageElementImp_.SetAttachedUIElement(null);
			InsertURLLinkString(urlOrig_, fontUrl_, fontFileName_, 0, false, false, urlOrig_, true);
			return true;
		}
		
		public boolean SetUpSpecialMediaUrlImageUIStyle() {
			/* removes first N elements and setup image icon UI for prepared images */
			if ( GetCursor().GetElementsCount() >= 2 && GetCursor().GetElementAtIndex(1) instanceof URLLinkTextElement ) {
				// Undoes the URL style by keeping only the first element; returns false when that
				// style is not active.
				GetCursor().RemoveElements(1, GetCursor().GetElementsCount() - 1);
				imageElementImp_.SetAttachedUIElement(this);
				return true;
			}
			return false;
		}

		public void OnResponseHeadInfo(final MediaServerDownloader.MediaObjectInfo obj) {
			// Runs at once on the calling thread; only the listener callback is posted to the UI
			// thread.
			new Runnable() {
				public void run() {
					state_ = 2;
					mediaObject_ = obj;
					int type = GetObjectType();
					// urlOrig_ is replaced before the callback is posted, so the listener receives
					// the resolved GIF url.
					if ( type == 7 && MediaServerDownloader.IsSpecialMediaUrlTenorSearchGifRequestStyle(urlOrig_) ) {
						/* search request resolved to the actual GIF url */
						urlOrig_ = mediaObject_.urlObject_;
						ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
							public void run() {
								try {
									if ( mediaObjectEventListener_ != null ) {
										mediaObjectEventListener_.OnMediaObjectSearchGifRequestResolved(MediaServerObjectElement.this, urlOrig_);
									}
								} catch (Throwable t) { }
							}
						});
					}
					if ( (type == 0 || type == 1) && mediaObject_.urlThumbnail_ != null ) {
						// A size of 5 * 1024 * 1024 = 5,242,880 bytes or more, or a size of zero
						// or below, shows only the URL. The exception is a general media URL.
						if ( (mediaObject_.objectFileSize_ > 0 && mediaObject_.objectFileSize_ < 5 * (1024*1024)) || MediaServerDownloader.IsGeneralTrillianMediaUrl(urlOrig_, medium_) ) {
							SetUpSpecialMediaUrlImageUIStyle();
							imageElementImp_.SetAttachedUIElement(MediaServerObjectElement.this);
							PerformNextPreparationAction(false);
						} else {
							state_ = 9;
							SetUpSpecialMediaUrlUrlUIStyle();
						}
					} else if ( type == 1 ) {
						if ( (mediaObject_.objectFileSize_ > 0 && mediaObject_.objectFileSize_ < 5 * (1024*1024)) || MediaServerDownloader.IsGeneralTrillianMediaUrl(urlOrig_, medium_) ) {
							SetFileDescriptionUI();
							PerformNextPreparationAction(false);
						} else {
							state_ = 9;
							SetUpSpecialMediaUrlUrlUIStyle();
						}
					} else if ( type == 2 ) {
						if ( (mediaObject_.objectFileSize_ > 0 && mediaObject_.objectFileSize_ < 5 * (1024*1024)) || MediaServerDownloader.IsGeneralTrillianMediaUrl(urlOrig_, medium_) ) {
							PerformNextPreparationAction(false);
						} else {
							state_ = 9;
							SetUpSpecialMediaUrlUrlUIStyle();
						}
					} else if ( type == 7 && (obj.urlObjectLocal_ != null || obj.urlTenorTinyGifLocal_ != null || obj.urlTenorBigGifLocal_ != null || obj.urlTenorBigGifWidth_ > 0 || obj.urlTenorTinyGifWidth_ > 0) ) {
						// Prefers the local object, then the big GIF, then the tiny GIF.
						String fitImageUrl = ((obj.urlObjectLocal_ == null) && (obj.urlTenorBigGifLocal_ != null))?(obj.urlTenorBigGifLocal_):((obj.urlObjectLocal_ == null) && (obj.urlTenorTinyGifLocal_ != null))?(obj.urlTenorTinyGifLocal_):(obj.urlObjectLocal_);
						SetUpPredefinedElementSize();
						SetUpSpecialMediaUrlImageUIStyle();
						imageElementImp_.SetAttachedUIElement(MediaServerObjectElement.this);
						if ( fitImageUrl != null ) {
							imageElementImp_.UpdateImage(fitImageUrl, false);
						}
					} else if ( type == 3 && MediaServerDownloader.IsSpecialMediaUrlDirectFileStyle(urlOrig_) ) {
						state_ = 9;
						SetUpSpecialMediaUrlUrlUIStyle();
					} else {
						SetFileDescriptionUI();
						PerformNextPreparationAction(false);
					}
					// Parent containers are refreshed after every branch.
					UpdateUIParentContainers(true, MediaServerObjectElement.this, 2);
				}
			}.run();
		}
		
		private void SetBestThumbnail() {
			try {
				boolean setDefaultThumb = true;
				if ( mediaObject_.urlThumbnailLocal_ != null ) {
					Rect thumbnailImageSize = new Rect();
					Utils.GetImageSize(Utils.FileContentRead(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObject_.urlThumbnailLocal_)), thumbnailImageSize);
					// Unlike GetPreparedImage, one side above 10 px is enough to keep the
					// thumbnail.
					if ( thumbnailImageSize.right > 10 || thumbnailImageSize.bottom > 10 ) {
						setDefaultThumb = false;
					}
				}
				if ( setDefaultThumb ) {
					// Uses the downloaded file when present, otherwise only the display file name.
					icon_.SetImage(MediaServerDownloader.GetSystemFileIconForFile((mediaObject_.urlObjectLocal_ != null)?(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileNameWorldReadable(mediaObject_.urlObjectLocal_)):(mediaObject_.objectFileNameDisplay_)), false, false);
				}
			} catch (Throwable t) { }
		}

		public void OnResponseDownloadedFileObject(final MediaServerDownloader.MediaObjectInfo info, byte[] infoExtended) {
			try {
				// The whole block needs API 8. The video frame branch also needs API 10.
				if ( Build.VERSION.SDK_INT >= 8 ) {
					int type = GetObjectType();
					if ( type == 0 ) {
						SetUpSpecialMediaUrlImageUIStyle();
						imageElementImp_.SetAttachedUIElement(MediaServerObjectElement.this);
						imageElementImp_.UpdateImage(info.urlObjectLocal_, false);
					} else if ( type == 7 ) {
						if ( info.urlObjectLocal_ != null || info.urlTenorTinyGifLocal_ != null || info.urlTenorBigGifLocal_ != null ) {
							String fitImageUrl = ((info.urlObjectLocal_ == null) && (info.urlTenorBigGifLocal_ != null))?(info.urlTenorBigGifLocal_):((info.urlObjectLocal_ == null) && (info.urlTenorTinyGifLocal_ != null))?(info.urlTenorTinyGifLocal_):(info.urlObjectLocal_);
							SetUpSpecialMediaUrlImageUIStyle();
							imageElementImp_.SetAttachedUIElement(MediaServerObjectElement.this);
							if ( fitImageUrl != null ) {
								imageElementImp_.UpdateImage(fitImageUrl, false);
								// A failed decode is detected by identity with IMAGE_ERROR_ICON.
								// The element then falls back to the plain URL line.
								if ( imageElementImp_.GetPreparedImage() == IMAGE_ERROR_ICON ) {
									SetUpSpecialMediaUrlUrlUIStyle();
									UpdateUIParentContainers(true, MediaServerObjectElement.this, 0);
								}
							}
						}
					} else if ( type == 1 && info.urlObjectLocal_ != null && !imageElementImp_.HasDownloadedImageObject(true) && Build.VERSION.SDK_INT >= 10 ) {
						/* try take thumb from downloaded video file in API 10+ */
						MediaMetadataRetriever mmr = new MediaMetadataRetriever();
						FileDescriptor fd = null;
						ParcelFileDescriptor fdp = null;
						if ( info.urlObjectLocal_.startsWith("content://") ) {
							fdp = TrillianApplication.GetTrillianAppInstance().getContentResolver().openFileDescriptor(Uri.parse(info.urlObjectLocal_), "r");
							fd = fdp.getFileDescriptor();
						} else {
							String fullPathLocalised = AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileNameWorldReadable(info.urlObjectLocal_);
							fdp = TrillianApplication.GetTrillianAppInstance().getContentResolver().openFileDescriptor(Uri.parse(fullPathLocalised), "r");
							fd = fdp.getFileDescriptor();
						}
						mmr.setDataSource(fd);
						Bitmap bmpFrame = null, bmpFinalThumb = null;
						try {
							bmpFrame = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
						} catch (Throwable t) { }
						try {
							// Released and closed even when no frame could be read.
							mmr.release();
						} catch (Throwable t) { }
						if ( fdp != null ) {
							try {
								fdp.close();
							} catch (Throwable t) { }
						}
						try {
							// On a resize failure the original frame is kept as the thumbnail.
							bmpFinalThumb = Utils.CreateResizedBitmap(bmpFrame, TrillianAPI.GetInstance().GetMaxFileThumbnailVideoWidthHeight(), TrillianAPI.GetInstance().GetMaxFileThumbnailVideoWidthHeight(), false, null);
						} catch (Throwable t) {
							bmpFinalThumb = bmpFrame;
						}
						byte[] bmpBytesJPEG = null;
						try {
							bmpBytesJPEG = Utils.EncodeBitmap(bmpFinalThumb, Utils.IMAGE_FORMAT_JPEG);
						} catch ( Throwable t) { }
						try {
							// Only the JPEG bytes are kept, so both bitmaps are recycled.
							bmpFinalThumb.recycle();
						} catch (Throwable t) { }
						// If resizing failed, both names hold the same bitmap, so it is recycled
						// only once.
						if ( bmpFinalThumb != bmpFrame ) {
							try {
								bmpFrame.recycle();
							} catch (Throwable t) { }
						}
						// If encoding failed, no image is set.
						if ( bmpBytesJPEG != null ) {
							SetUpSpecialMediaUrlImageUIStyle();
							imageElementImp_.SetAttachedUIElement(MediaServerObjectElement.this);
							imageElementImp_.UpdateImage(bmpBytesJPEG, 0, (bmpBytesJPEG != null)?(bmpBytesJPEG.length):(0));
						}
					}
				}
			} catch (Throwable t) { }
			state_ = 9;
			final int type = GetObjectType();
			if ( type == 3 ) {
				SetBestThumbnail();
			}
			new Runnable() {
				public void run() {
					if ( type != 3 && type != 6 && (type == 2 || IsImageObjectForwarding()) ) {
						// Trimming happens only when more than one element exists.
						if ( GetCursor().GetElementsCount() >= 2 ) {
							GetCursor().RemoveElements((GetCursor().GetElementsCount() > 0) && (GetCursor().GetElementAtIndex(0) instanceof MediaServerObjectElement)?(1):(0), -1);
						}
					}
					UpdateUIParentContainers(true, MediaServerObjectElement.this, 2);
					
					// Listener errors are swallowed so they cannot break the UI queue.
					ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
						public void run() {
							try {
								if ( mediaObjectEventListener_ != null ) {
									mediaObjectEventListener_.OnMediaObjectFileDownloaded(MediaServerObjectElement.this);
								}
							} catch (Throwable t) { }
						}
					});

				}
			}.run();
		}
	}
}
