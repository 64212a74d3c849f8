package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.Animation;

public class MessageContainer extends BoxContainer {
	
	private static int IMAGE_BUBBLE_DEFAULT_WIDTH = (int)(Math.min(Utils.GetDisplayWidth(), Utils.GetDisplayHeight()) * 0.5);    // half of the smaller display dimension
	private static int IMAGE_BUBBLE_DEFAULT_HEIGHT = (int)(IMAGE_BUBBLE_DEFAULT_WIDTH * 0.7);    // 70% of the default bubble width
	
	/**
	 * Loaded at class initialisation, so the application instance must already exist by then.
	 */
	private static Bitmap IMAGE_LOADING_SPINNER = ((BitmapDrawable) TrillianApplication.GetTrillianAppInstance().getResources().getDrawable(R.drawable.message_screen__image_loading_spinner)).getBitmap();
	/**
	 * Spinner and error bitmaps are matched by reference, so each must stay a single shared
	 * instance.
	 */
	private static Bitmap IMAGE_ERROR_ICON = Utils.CreateBitmapOptimal(10, 10,  Bitmap.Config.ARGB_8888);
	private int imageElementIconSize_;
	private int imageElementDrawStyle_;

	protected class ImageElement extends ContainerElement implements ImageCache.EventListener {

		ContainerElement attachedUIElement_;
		Animation animationApply_;
		int colorIcons_ = Color.BLACK;
		ImageCache icon_ = new ImageCache();
		String imageFileName_;
		String imageFileNameOrigUrl_;
		Bitmap imageBitmap_;
		int originalImageWidth = -1;
		int originalImageHeight = -1;
		RunOnImageCreate runOnImageCreate_ = new RunOnImageCreate();
		boolean cacheImages_ = true;
		boolean forcedStartingUIPreparations_ = false;  // spinner animation may be registered only once set
		Bitmap bmpLastOutIfExists1_;
		Bitmap bmpLastOutIfExists2_;
		Canvas bmpLastOutIfExistsCanvas1_;
		Canvas bmpLastOutIfExistsCanvas2_;
		int imageWidthPredefined_ = 0;
		int imageHeightPredefined_ = 0;
		Rect rectRes_GetWidthHeight = new Rect();  // reused by GetWidth/GetHeight to avoid allocations

		// --
		
		public void OnNotGoingToUIRenderAnymore() {
			// Drops the cached output bitmaps and canvases once the element is no longer rendered.
			this.icon_.OnNotGoingToUIRenderAnymore(); 
			bmpLastOutIfExists1_ = null;
			bmpLastOutIfExists2_ = null;
			bmpLastOutIfExistsCanvas1_ = null;
			bmpLastOutIfExistsCanvas2_ = null;
		}

		public void SetColorIcons(int col) {
			colorIcons_ = col;
		}
		
		@Override
		protected void OnReleaseLocalResources()
		{
			this.icon_.ReleaseLocalResources();
		}
		
		public String GetFileName() {
			return imageFileName_;
		}

		public boolean IsInImageRenderingErrorState() {
			return icon_.IsAnimatedImageAndFailedToRender() || (IsImageInLoadingErrorState() && HasDownloadedImageObject(false));
		}
		
		public boolean IsURLRemoteImage() {
			// Only the prefix is checked, so "http:/" with a single slash also counts as remote.
			if ((imageFileName_ != null) && (imageFileName_.startsWith("http:/") || imageFileName_.startsWith("https:/"))) return true; 
			if ((imageFileNameOrigUrl_ != null) && (imageFileNameOrigUrl_.startsWith("http:/") || imageFileNameOrigUrl_.startsWith("https:/"))) return true; 
			return false; 
		}

		public boolean IsImageInLoadingErrorState() {
			// This runs the full preparation, so it can decode the image and change spinner
			// registration.
			return GetPreparedImage(false, true) == IMAGE_ERROR_ICON;
		}

		public final boolean HasDownloadedImageObject(boolean checkImageExists) {
			if (imageFileName_ == null) return false;
			// Stays false until ForceStartingUIPreparations has been called, whatever icon_ holds.
			return !icon_.IsImageBeeingDownloaded() && forcedStartingUIPreparations_ && icon_.HasImageData(checkImageExists);
		}
		
		public final boolean IsDownloadingNowImageObject() {
			return icon_.IsImageBeeingDownloaded() && forcedStartingUIPreparations_;
		}
		
		public final void RetryImageDownloading() {
			if (imageFileNameOrigUrl_ == null) {
				return;
			}
			
			// Re-decodes from the original URL. The relayout starts at the attached element when
			// there is one.
			UpdateImage(imageFileNameOrigUrl_, false);
			if (attachedUIElement_ != null) {
				MessageContainer.this.UpdateUIParentContainers(true, attachedUIElement_, 2);
			} else {
				MessageContainer.this.UpdateUIParentContainers(true, this, 2);
			}
		}

		public final void SetAnimateImages(boolean enable) {
			icon_.SetAnimateImages(enable);
		}
		
		public final void RestoreFailedCacheState() {
			if (imageFileNameOrigUrl_ == null) return;
			// Unlike IsURLRemoteImage, this requires the full "//" prefix.
			if (imageFileNameOrigUrl_.startsWith("http://") || imageFileNameOrigUrl_.startsWith("https://")) {
				if (!HasDownloadedImageObject(false)) return;
				// The existence check runs on a job thread; only the state change is posted back
				// to the UI thread.
				JobThreads.Run(new Runnable() {
					@Override
					public void run() {
						if (!icon_.HasImageData(true)) {
							ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
								@Override
								public void run() {
									// Points the element back at its original URL and relays out
									// starting from this element.
									imageFileName_ = imageFileNameOrigUrl_;
									icon_.SetImage(imageFileNameOrigUrl_, cacheImages_, false);
									MessageContainer.this.UpdateUIParentContainers(true, ImageElement.this, 2);
								}									
							});
						}
					}
				});
			}
		}
		
		public final void ForceStartingUIPreparations() {
			forcedStartingUIPreparations_ = true;
		}
		
		public String GetFileFullPath() {
			// Absolute paths and URIs are returned unchanged; other names are resolved inside the
			// account's image cache.
			return (imageFileName_ == null ? null : (imageFileName_.startsWith("/") || imageFileName_.startsWith("file:/") || imageFileName_.startsWith("content:/") || imageFileName_.startsWith("http:/") || imageFileName_.startsWith("https:/") ? imageFileName_ : AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(imageFileName_)));
		}

		public String GetFileFullPathWorldReadable() {
			return (imageFileName_ == null ? null : (imageFileName_.startsWith("/") || imageFileName_.startsWith("file:/") || imageFileName_.startsWith("content:/") || imageFileName_.startsWith("http:/") || imageFileName_.startsWith("https:/") ? imageFileName_ : AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileNameWorldReadable(imageFileName_)));
		}

		public ImageCache GetImageCacheForImage() {
			return icon_;
		}

		public String GetOrigUrl() {
			return imageFileNameOrigUrl_;
		}

		protected void UpdateImage(byte[] imageData, int offs, int len) {
			imageFileName_ = null;
			imageFileNameOrigUrl_ = null;
			icon_.SetImage(imageData, offs, len);
		}
		
		protected void UpdateImage(Bitmap bitmap) {
			imageFileName_ = null;
			imageFileNameOrigUrl_ = null;
			icon_.SetImage(null);
			imageBitmap_ = bitmap;
		}

		protected void UpdateImage(String imageFileName, boolean noDecode) {
			imageFileName_ = imageFileName;
			// Keeps the name as the original URL only when it is remote.
			imageFileNameOrigUrl_ = (IsURLRemoteImage() ? imageFileName_ : null); 
			// With noDecode, originalImageWidth and originalImageHeight keep their previous
			// values.
			if (noDecode) {
				icon_.SetImage(null, cacheImages_, false);
			} else {
				icon_.SetImage(GetFileFullPath(), cacheImages_, false);
				Rect bitmapFileSize = new Rect();
				Utils.GetImageSize(GetFileFullPath(), bitmapFileSize);
				originalImageWidth = bitmapFileSize.width();
				originalImageHeight = bitmapFileSize.height();
			}
		}

		public void SetAttachedUIElement(ContainerElement attachedUIElement) {
			attachedUIElement_ = attachedUIElement;
		}

		public ContainerElement GetAttachedUIElement() {
			return attachedUIElement_;
		}

		public void ApplyAnimation(Animation anim) {
			animationApply_ = anim;
		}
		
		@Override
		public void PrepareForUIRendering() {
			GetPreparedImage();
		}
		
		// -- 
		
		protected Bitmap GetPreparedImage() {
			return GetPreparedImage(false, true);
		}

		protected Bitmap GetPreparedImage(boolean forceGifImagePreparation, boolean allowImageDecode) {
			// A bitmap set through UpdateImage(Bitmap) is returned ahead of anything held in
			// icon_.
			Bitmap bitmapRet = imageBitmap_;
			if (bitmapRet == null) {
				// Remote images are not decoded until ForceStartingUIPreparations has been called.
				if (!IsURLRemoteImage() || forcedStartingUIPreparations_) {
					if (!icon_.IsImageBeeingDownloaded() || forceGifImagePreparation || icon_.IsAnimatedImageFormat()) {    // download not in progress, or preparation forced, or animated image
						// Bounds the decode to imageElementIconSize_ wide and twice that high.
						bitmapRet = icon_.GetImage(imageElementIconSize_, 2 * imageElementIconSize_, 0, false, false, runOnImageCreate_, this, allowImageDecode);
					}
				} 
			}
			
			boolean showThumbnailLoadingIndicator = false;
			if (attachedUIElement_ instanceof MediaServerObjectElement) {
				int state = ((MediaServerObjectElement) attachedUIElement_).state_;
				if (state == 0 ||
					state == 1 ||
					state == 4 ||
					state == 7)
				{
					showThumbnailLoadingIndicator = true;
				}
			}
			
			// if prepared bitmap is null at this point, it might be in net loading state or error state
			if (imageElementDrawStyle_ == 1 ||
					imageElementDrawStyle_ == 2 ||
					imageElementDrawStyle_ == 5 ||
					imageElementDrawStyle_ == 6) {
				if (bitmapRet == null) {
					// Before preparations are forced, the spinner is shown but not registered for
					// animation. Once they are forced, an image that is not loading falls through
					// to the error icon.
					if (showThumbnailLoadingIndicator || icon_.IsImageBeeingDownloaded() || icon_.IsGettingNextFrameForAnimatedImage() || !forcedStartingUIPreparations_) {
						if (forcedStartingUIPreparations_) {
							MessageContainer.this.RegisterForSpinnerAnimation(this);
						}
						return IMAGE_LOADING_SPINNER;
					} else {    // signal error
						bitmapRet = IMAGE_ERROR_ICON;
					}
				}
			}  else if (imageElementDrawStyle_ == 3 ||
					    imageElementDrawStyle_ == 4) {
				if (bitmapRet == null) {
					if (showThumbnailLoadingIndicator || icon_.IsImageBeeingDownloaded() || icon_.IsGettingNextFrameForAnimatedImage() || !forcedStartingUIPreparations_) {
						if (forcedStartingUIPreparations_) {
							MessageContainer.this.RegisterForSpinnerAnimation(this);
						}
						return IMAGE_LOADING_SPINNER;
					} else {    // signal error
						bitmapRet = IMAGE_ERROR_ICON;
					}
				}
			}
			
			// Reached on every non-spinner result, including the error icon and draw styles that
			// have no spinner.
			MessageContainer.this.UnregisterFromSpinnerAnimation(this);    // not in loading state anymore
			
			return bitmapRet;
		}

		/**
		 * Fits an image into a bubble box and writes the result to resImageRect. Example: 200x100
		 * with min 540x378, max 600x1200 and line width 500. The fit step leaves it unchanged. The
		 * minimum scale max(2.7, 3.78) gives 756x378, which is stored in left/top. The clamp gives
		 * 600x378, and the line limit gives 500x315. Float scaling truncates to int.
		 */
		protected void MatchImageSizeToBestBoxForBubble(int originalImageWidth, int originalImageHeight, int minw, int minh, int maxw, int maxh, Rect resImageRect) {
			int imageWidth = originalImageWidth;
			int imageHeight = originalImageHeight;
			// see if we need to scale bounding box proportions for this specific known element
			if (attachedUIElement_ != null) {
				if (attachedUIElement_ instanceof MediaServerObjectElement) {
					MediaServerObjectElement attachedUIElementMediaServer = (MediaServerObjectElement) attachedUIElement_;
					// Object type 7 is first scaled up so its width reaches maxw; the fit step
					// below may then shrink it again by height.
					if (attachedUIElementMediaServer.GetObjectType() == 7) {
						if (maxw > 0 && maxh > 0 && imageWidth > 0 && imageHeight > 0) {
							float forceMaxScale_xy = maxw / (float) imageWidth;    // scale up to the maximum width
							if (forceMaxScale_xy > 1.0f) {
								imageWidth *= forceMaxScale_xy;
								imageHeight *= forceMaxScale_xy;
							}
						}
					}

				}
			}
			
			// limit size to maximum width,height
			if (maxw > 0 && maxh > 0 && imageWidth > 0 && imageHeight > 0) {
				float downScaleXY = Math.min(maxw / (float) imageWidth, maxh / (float) imageHeight);    // to fit box limits
				if (downScaleXY < 1.0f) {
					imageWidth *= downScaleXY;
					imageHeight *= downScaleXY;
				}
			}
			// make sure we're crossing over minw,minh
			if (minw > 0 && minh > 0 && imageWidth > 0 && imageHeight > 0) {
				float forceMinScale_xy = Math.max(minw / (float) imageWidth, minh / (float) imageHeight);    // expand image to cross over minimum size
				if (forceMinScale_xy > 1.0f) {
					imageWidth *= forceMinScale_xy;
					imageHeight *= forceMinScale_xy;
				}
				// left/top receive the size after the minimum scale-up but before the clamp below;
				// right/bottom receive the final size. The clamp works per axis, so it can change
				// the aspect ratio.
				resImageRect.left = imageWidth;
				resImageRect.top = imageHeight;
				imageWidth = Math.min(imageWidth, maxw);
				imageHeight = Math.min(imageHeight, maxh);
			}
			
			int maxLineWidth = MessageContainer.this.GetMaxLineWidth();    // fit scaling to max. size we can draw on this line
			if (maxLineWidth > 0 && imageWidth > maxLineWidth) {
				imageHeight = imageHeight * maxLineWidth / imageWidth;
				imageWidth = maxLineWidth;
			}
			
			resImageRect.right = imageWidth;
			resImageRect.bottom = imageHeight;
		}

		@Override
		protected int GetWidth() {
			// Zero-width flags collapse both width and height to 0.
			if (HasZeroWidthFlags()) return 0;
			
			if (imageElementDrawStyle_ == 1 ||
					imageElementDrawStyle_ == 2 ||
					imageElementDrawStyle_ == 3 ||
					imageElementDrawStyle_ == 5 ||
					imageElementDrawStyle_ == 6) {
				
				// A predefined size wins over the real bitmap, so the reported size does not
				// depend on load state. Both dimensions must be positive.
				if (imageWidthPredefined_ > 0 && imageHeightPredefined_ > 0) {
					// GetHeight must pass the same arguments, since both methods read the one
					// shared rectangle.
					MatchImageSizeToBestBoxForBubble(imageWidthPredefined_, imageHeightPredefined_, IMAGE_BUBBLE_DEFAULT_WIDTH, IMAGE_BUBBLE_DEFAULT_HEIGHT, imageElementIconSize_, 2*imageElementIconSize_, rectRes_GetWidthHeight);
					return rectRes_GetWidthHeight.right;
				} else {
					// In these draw styles GetPreparedImage never returns null, so bmp needs no
					// null check.
					Bitmap bmp = GetPreparedImage();
					if (bmp == IMAGE_LOADING_SPINNER || bmp == IMAGE_ERROR_ICON) {    // no bitmap available; use last image size if known
						if (icon_.GetLastReturnedImageWidth() > 0) {
							return icon_.GetLastReturnedImageWidth();
						}
						
						if (imageWidthPredefined_ > 0 && imageHeightPredefined_ > 0) {
							MatchImageSizeToBestBoxForBubble(imageWidthPredefined_, imageHeightPredefined_, IMAGE_BUBBLE_DEFAULT_WIDTH, IMAGE_BUBBLE_DEFAULT_HEIGHT, imageElementIconSize_, 2*imageElementIconSize_, rectRes_GetWidthHeight);
							return rectRes_GetWidthHeight.right;
						} else {
							return IMAGE_BUBBLE_DEFAULT_WIDTH;    // use placeholder size while loading
						}
					} else if (bmp.getWidth() > 1) {
						return bmp.getWidth();    // real image bitmap
					} else {
						return IMAGE_BUBBLE_DEFAULT_WIDTH;    // use placeholder size while loading
					}
				}
			} else if (imageElementDrawStyle_ == 4) {
				GetPreparedImage();    // still prepares the image (and spinner state)
				return imageElementIconSize_;
			} else {
				// Draw styles outside 1 to 6 get no spinner or error icon, so null can come back
				// here.
				Bitmap bmp = GetPreparedImage();
				if (bmp == null && icon_.GetLastReturnedImageWidth() > 0) {    // use last fetched size if still loading bitmap
					return icon_.GetLastReturnedImageWidth();
				} else if (bmp != null) {
					return bmp.getWidth();
				} else {    // still inside loading state 
					return imageElementIconSize_;    // minimum non zero size
				}
			}
		}

		@Override
		protected int GetHeight() {
			if (HasZeroWidthFlags()) return 0;
			
			if (imageElementDrawStyle_ == 1 ||
					imageElementDrawStyle_ == 2 ||
					imageElementDrawStyle_ == 3 ||
					imageElementDrawStyle_ == 5 ||
					imageElementDrawStyle_ == 6) {
				
				if (imageWidthPredefined_ > 0 && imageHeightPredefined_ > 0) {
					MatchImageSizeToBestBoxForBubble(imageWidthPredefined_, imageHeightPredefined_, IMAGE_BUBBLE_DEFAULT_WIDTH, IMAGE_BUBBLE_DEFAULT_HEIGHT, imageElementIconSize_, 2*imageElementIconSize_, rectRes_GetWidthHeight);
					return rectRes_GetWidthHeight.bottom;
				} else {
					Bitmap bmp = GetPreparedImage();
					if (bmp == IMAGE_LOADING_SPINNER || bmp == IMAGE_ERROR_ICON) {    // no bitmap available; use last image size if known
						if (icon_.GetLastReturnedImageHeight() > 0) {
							return icon_.GetLastReturnedImageHeight();
						}

						if (imageWidthPredefined_ > 0 && imageHeightPredefined_ > 0) {
							MatchImageSizeToBestBoxForBubble(imageWidthPredefined_, imageHeightPredefined_, IMAGE_BUBBLE_DEFAULT_WIDTH, IMAGE_BUBBLE_DEFAULT_HEIGHT, imageElementIconSize_, 2*imageElementIconSize_, rectRes_GetWidthHeight);
							return rectRes_GetWidthHeight.bottom;
						} else {
							return IMAGE_BUBBLE_DEFAULT_HEIGHT;    // use placeholder size while loading
						}
					} else if (bmp.getHeight() > 1) {
						return bmp.getHeight();    // real image bitmap
					} else {
						return IMAGE_BUBBLE_DEFAULT_HEIGHT;    // use placeholder size while loading
					}
				}
			} else if (imageElementDrawStyle_ == 4) {
				GetPreparedImage();    // still prepares the image (and spinner state)
				return imageElementIconSize_;
			} else {
				Bitmap bmp = GetPreparedImage();
				if (bmp == null && icon_.GetLastReturnedImageHeight() > 0) {    // use last fetched size if still loading bitmap
					return icon_.GetLastReturnedImageHeight();
				} else if (bmp != null) {
					return bmp.getHeight();
				} else {    // still inside loading state 
					return imageElementIconSize_;    // minimum non zero size
				}
			}
		}
		
	}
	
}
