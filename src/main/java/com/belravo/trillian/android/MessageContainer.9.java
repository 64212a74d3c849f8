package com.belravo.trillian.android;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.animation.Transformation;
import java.lang.ref.WeakReference;

public class MessageContainer extends BoxContainer
{	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	class SpinnerAnimationItem
	{
		Matrix spinnerAnimationMatrix_ = new Matrix();
		Matrix spinnerAnimationTransformFinal_ = new Matrix();
		Matrix canvasOriginalMatrix_ = new Matrix();
		SpinnerAnimation spinnerAnimation_ = null;
		Transformation spinnerAnimationTransform_ = new Transformation();
	};	
	private static Paint paintThumbnail_ = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
	private static int AUDIO_LEFT_BUBBLE_GRAPHICS_COLOR_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor( R.color.MessageWindowScreen_MessagesView_Font_BubbleTextIncoming_Color_ThemeBlack );
	private static int AUDIO_RIGHT_BUBBLE_GRAPHICS_COLOR_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor( R.color.MessageWindowScreen_MessagesView_Font_BubbleTextOutgoing_Color_ThemeBlack );
	private static int AUDIO_LEFT_BUBBLE_GRAPHICS_COLOR_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor( R.color.MessageWindowScreen_MessagesView_Font_BubbleTextIncoming_Color_ThemeLight );
	private static int AUDIO_RIGHT_BUBBLE_GRAPHICS_COLOR_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor( R.color.MessageWindowScreen_MessagesView_Font_BubbleTextOutgoing_Color_ThemeLight );	
	private static Matrix spinnerAnimationTransformFinal_ = new Matrix();
	private static int layersToDraw_ = 0;
	private static int MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH = (int)ResourcesStuff.GetInstance().ConvertSpToPixel(5.0f);
	private WeakReference<MessageEntry> messageEntry_;
	private int uploadProgress_;
	private long uploadProgressBytes_;
	private long uploadProgressTotalBytes_;
	private int imageElementDrawStyle_;
	private int imageElementCustomBackgroundColor_;
	private int mediaObjectIconSize_;
	private DownloadUploadMediaProgressState downloadUploadMediaProgressState_;
	/**
	 * Reused for every progress label, so it must only be touched on the drawing thread.
	 */
	private String[] res_array_4_items; //To avoid recreate it from heap

	/**
	 * Flags describing the current download or upload state of one media element. All of them
	 * start false.
	 */
	class DownloadUploadMediaProgressState
    {
        boolean hasMediaObjectFileRequest; // (mediaObject_ has file request)
        boolean hasMediaObjectOtherRequest; // (mediaObject_ has some other type of request e.g. thumbnail request)
        boolean hasMediaObjectAnyRequest; // (mediaObject_ has any request)
        boolean hasMediaObjectFileRequestPaused;
        boolean hasMediaObjectInErrorState; // (mediaObject_ is in some sort of error state)
        boolean hasMediaObjectInFileErrorState;  // (mediaObject_ is in *specifically* file error state)
        boolean hasUploadingNow; // (we are uploading to this media object)
        boolean hasUploadingPaused;
        boolean hasUploadInErrorState; // (we were trying to upload to mediaObject_ but it failed)
        boolean hasAnyDownloadOrUploadState;        
      
        public DownloadUploadMediaProgressState()
        {
            hasMediaObjectFileRequest = false;            
            hasMediaObjectOtherRequest = false;           
            hasMediaObjectAnyRequest = false;                      
            hasMediaObjectFileRequestPaused = false;            
            hasMediaObjectInErrorState = false; 
            hasMediaObjectInFileErrorState = false;
            hasUploadingNow = false;                        
            hasUploadingPaused = false;             
            hasUploadInErrorState = false;   
            hasAnyDownloadOrUploadState = false;            
        }        
    };

	protected class MediaServerObjectElement extends ContainerElement implements MediaServerDownloader.RequestHandler
	{
		MediaServerDownloader.MediaObjectInfo mediaObject_;
		ImageCache icon_ = new ImageCache(); //for audio thumbnail//
		Rect rSrc_ = new Rect();
		RectF rectFTmp_ = new RectF();
		ImageElement imageElementImp_  = new ImageElement(null, cacheImages_);
		int state_ = 0;
		String urlOrig_;
		FontPaint fontFileName_;
		
		// Measures the audio bubble content into calculatedMaxWidth; when canvas is not null it also draws
		// the progress/play icon, the track line and the duration, size or progress label.
		final private void CreateSoundRecordObjectThumbnail(Canvas canvas, Rect calculatedMaxWidth, int thumbnailPadding, boolean hasCustomFortStyle)
		{
			if(calculatedMaxWidth != null)
			{
				//Marked as not valid
				calculatedMaxWidth.setEmpty();
			}
		
			int lightBubbleColor;
			FontPaint bubbleDurationFont;
			// Draw styles 2 and 6 use the right (outgoing) bubble colors
			if(ResourcesStuff.GetInstance().IsThemeBlack())
			{
				if(imageElementDrawStyle_ != 2 
						&& imageElementDrawStyle_ != 6)
				{
					lightBubbleColor = MessageContainer.AUDIO_LEFT_BUBBLE_GRAPHICS_COLOR_THEME_DARK;
					bubbleDurationFont = MessageContainer.AUDIO_LEFT_BUBBLE_DURATION_FONT_THEME_DARK;
				}
				else
				{
					lightBubbleColor = MessageContainer.AUDIO_RIGHT_BUBBLE_GRAPHICS_COLOR_THEME_DARK;
					bubbleDurationFont = MessageContainer.AUDIO_RIGHT_BUBBLE_DURATION_FONT_THEME_DARK;	
					bubbleDurationFont.setColor(ResourcesStuff.GetInstance().GetThemeAccentColor());
				}
			}
			else
			{
				if(imageElementDrawStyle_ != 2 
						&& imageElementDrawStyle_ != 6)
				{
					lightBubbleColor = MessageContainer.AUDIO_LEFT_BUBBLE_GRAPHICS_COLOR_THEME_LIGHT;
					bubbleDurationFont = MessageContainer.AUDIO_LEFT_BUBBLE_DURATION_FONT_THEME_LIGHT;	
	
					if(fontFileName_ != null)
					{
						lightBubbleColor = fontFileName_.getColor();
						
						if(imageElementCustomBackgroundColor_ != 0)
						{
							bubbleDurationFont.setColor(imageElementCustomBackgroundColor_);
						}
					}	
				}
				else
				{
					lightBubbleColor = MessageContainer.AUDIO_RIGHT_BUBBLE_GRAPHICS_COLOR_THEME_LIGHT;
					bubbleDurationFont = MessageContainer.AUDIO_RIGHT_BUBBLE_DURATION_FONT_THEME_LIGHT;	
					bubbleDurationFont.setColor(ResourcesStuff.GetInstance().GetThemeAccentColor());
				}
			}

			// A non-zero custom background color wins over every font color chosen above. The
			// color set here stays on the shared static font after this call.
			if(imageElementCustomBackgroundColor_ != 0)
			{
				bubbleDurationFont.setColor(imageElementCustomBackgroundColor_);
			}
			
	    	// The state is written into the one member instance and read back through mediaState_,
	    	// so it reflects this element only until the next call.
	    	MessageContainer.this.GetDownloadUploadMediaProgressState(downloadUploadMediaProgressState_, this);
	    	DownloadUploadMediaProgressState mediaState_ = downloadUploadMediaProgressState_;
	    	
	    	String mediaStatusLabel;
	         
			// Durations of one hour or more use the "hh:mm:ss" pattern. The value is clamped to at
			// least 1000 ms, so a zero duration shows as 00:01. For example, 65000 ms becomes
			// "01:05".
			if(mediaObject_ != null && mediaObject_.mediaFileDuration_ >= DateUtils.HOUR_IN_MILLIS)
	    	{
	    		mediaStatusLabel = DateFormat.format("hh:mm:ss", Math.max(mediaObject_ != null?mediaObject_.mediaFileDuration_ : 0, 1 * 1000)).toString();
	    	}
	    	else
	    	{
	    		mediaStatusLabel = DateFormat.format("mm:ss", Math.max(mediaObject_ != null?mediaObject_.mediaFileDuration_ : 0, 1 * 1000)).toString();
	    	}
			
			// A missing media object or a negative duration shows "--:--". For a negative
			// duration, the file size below replaces this when the size is known.
			if(mediaObject_ == null || mediaObject_.mediaFileDuration_ < 0)
			{
				mediaStatusLabel = "--:--";
			}
			
			int lmediaUploadProgress_ = uploadProgress_;
			long lmediaUploadProgressBytes_ = uploadProgressBytes_;
		    long lmediaUploadProgressTotalBytes_ = uploadProgressTotalBytes_;

			if(mediaObject_ != null)
			{
				// While any download request, paused file request or error exists, the download
				// figures of the media object replace the upload figures.
				if(mediaState_.hasMediaObjectAnyRequest || mediaState_.hasMediaObjectFileRequestPaused || mediaState_.hasMediaObjectInErrorState)
				{
					// While downloading, the progress comes from the media object itself
                    lmediaUploadProgress_ = mediaObject_.downloadProgress_;
                    lmediaUploadProgressBytes_ = mediaObject_.downloadProgressBytes_;
                    lmediaUploadProgressTotalBytes_ = mediaObject_.objectFileSize_;
				}
			
				if(mediaObject_.mediaFileDuration_ < 0)
				{
					try
					{
						if(mediaObject_.objectFileSize_ >= 0)
						{
							mediaStatusLabel = Utils.GetHumanReadableSizeString(mediaObject_.objectFileSize_);
						}
					}
					catch(Throwable thr)
					{
					}
				}
			    // && binds tighter than ||, so the check for a positive total applies only to the
			    // active and paused file-request cases. Error and upload states show the progress
			    // label even when the total is zero.
			    if((mediaState_.hasMediaObjectFileRequest || mediaState_.hasMediaObjectFileRequestPaused) && lmediaUploadProgressTotalBytes_ > 0 
					|| mediaState_.hasMediaObjectInErrorState || mediaState_.hasUploadingNow || mediaState_.hasUploadingPaused || mediaState_.hasUploadInErrorState)
    			{
			    	int resTextId = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel;
			    	
    				if(mediaState_.hasUploadingPaused || mediaState_.hasMediaObjectFileRequestPaused)
    				{
    					// Paused transfers show "Paused" only when the server protocol version is
    					// 12 or higher. Older servers get the tap-to-retry text instead.
    					resTextId = 
    						TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12?
    						R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel_Paused
    						:R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel_TapToRetry;
    				}
    				else if(mediaState_.hasMediaObjectInErrorState || mediaState_.hasUploadInErrorState)
    				{
    					resTextId = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel_Error;
    				}

					// The array is filled as placeholder-name/value pairs for GetString. It is
					// reused across calls, so all four slots are overwritten each time.
					res_array_4_items[0] = "progress_size";
					res_array_4_items[1] = Utils.GetHumanReadableSizeString(lmediaUploadProgressBytes_); 
					res_array_4_items[2] = "size";
					res_array_4_items[3] = Utils.GetHumanReadableSizeString(lmediaUploadProgressTotalBytes_);
					
					mediaStatusLabel = ResourcesStuff.GetInstance().GetString(resTextId, res_array_4_items);    
				} 
			}
			
			bubbleDurationFont.getTextBounds(mediaStatusLabel, 0, mediaStatusLabel.length(), rSrc_);
			
			float sideLeftPadding = ResourcesStuff.GetInstance().ConvertDipToPixel(10.0f);
			float topLeftPadding = ResourcesStuff.GetInstance().ConvertDipToPixel(5.0f);
			
			//Dimensions of rect
			float calculatedWidth = ((float) rSrc_.right - (float) rSrc_.left) + sideLeftPadding*2;
			float calculatedHeight = ((float) rSrc_.bottom - (float) rSrc_.top) + topLeftPadding*2;

			// The icon box is the icon size plus the oversize radius on both sides. For an icon
			// size of 40 and an oversize of 5, it is 50.
			int thumbnailWidth = mediaObjectIconSize_ + MessageContainer.MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH*2;
			int allowedRenderBuble = MessageContainer.this.GetMaxLineWidth()                                    
                    				 - (MessageContainer.AUDIO_LEFT_BUBBLE_CONTENT_PADDING.left + MessageContainer.AUDIO_LEFT_BUBBLE_CONTENT_PADDING.right)
                    				 - (int)ResourcesStuff.GetInstance().ConvertDipToPixel(10.0f);
			
			// The bubble is never narrower than two thumbnails plus the label plus the left and
			// right padding, even when the line width allows less.
			int finalWidthAvailableInBubble = Math.max(allowedRenderBuble, thumbnailWidth*2 + (int)calculatedWidth + (MessageContainer.AUDIO_LEFT_BUBBLE_CONTENT_PADDING.left + MessageContainer.AUDIO_LEFT_BUBBLE_CONTENT_PADDING.right));
			
			if(calculatedMaxWidth != null)
			{
				// The height equals thumbnailWidth, so the measured box is as tall as the icon.
				calculatedMaxWidth.set(0, 0, finalWidthAvailableInBubble, thumbnailWidth);
			}
			
			// A null canvas means a measure-only pass. Nothing below runs, and paintThumbnail_ is
			// left unchanged.
			if(canvas == null)
			{
				return;
			}
			
			paintThumbnail_.setPathEffect(null);
			paintThumbnail_.setColor(lightBubbleColor);
			paintThumbnail_.setStyle(Paint.Style.STROKE);
			paintThumbnail_.setStrokeWidth(ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f));
			
			//Icon geometry
			float thumbnailSize = thumbnailWidth;
			float halfThumbnail = thumbnailSize / 2.0f;
			float iconExtra = thumbnailSize - thumbnailSize;
			float iconOffset = iconExtra / 2.0f;
			float centerY = halfThumbnail + iconOffset;
			
		    if(MessageContainer.layersToDraw_ == 0 || MessageContainer.layersToDraw_ == 2)   
			{
				// Icon state passed to DrawMediaDownloadUploadProgressUI
				int progressState;
    			// Order sets priority: any other request shows the spinner first, a paused state
    			// outranks an active file request, and an upload error outranks a media-object
    			// error.
    			if(mediaState_.hasMediaObjectOtherRequest)
				{
					progressState = 0;
				}
				else if(mediaState_.hasMediaObjectFileRequestPaused || mediaState_.hasUploadingPaused)
				{
					progressState = 5;
				}
				else if(mediaState_.hasMediaObjectFileRequest)
				{
					progressState = 1;
				}
				else if(mediaState_.hasUploadingNow)
				{
					progressState = 3;
				}
				else if(mediaState_.hasUploadInErrorState)
				{
					progressState = 4;
				}
				else if(mediaState_.hasMediaObjectInErrorState)
				{
					progressState = 2;
				}
				else
				{
					progressState = -1;
				}
				
				// When no transfer state applies, the idle icon is 7 for a custom font style and 6
				// otherwise.
				if(progressState == -1)
				{
					if(hasCustomFortStyle)
					{
						progressState = 7;
					}
					else
					{
						progressState = 6;
					}
				}
				
				int progressFillColor = MessageContainer.this.Get_DrawMediaDownloadUploadProgressUI_ColorUnfilled(lightBubbleColor);
				 
				paintThumbnail_.setPathEffect(null);     	
		    	if(progressState == -1)
				{
					paintThumbnail_.setColor(lightBubbleColor);
				}
		    	else
				{
		    		paintThumbnail_.setColor(progressFillColor);
				}
		    	paintThumbnail_.setStyle(Paint.Style.FILL_AND_STROKE);
		    	paintThumbnail_.setStrokeCap(Paint.Cap.SQUARE);
		    	paintThumbnail_.setStrokeWidth(ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f));
				
				// The track line starts just right of the icon, past one stroke width, and runs to
				// the right edge of the bubble.
				canvas.drawLine(centerY + halfThumbnail + paintThumbnail_.getStrokeWidth(), centerY, finalWidthAvailableInBubble, centerY, paintThumbnail_);
			
				if(progressState == 0)
				{
					// Spinner state: the spinner matrix is composed with the canvas's current
					// matrix. The original matrix is restored after drawing, so later drawing is
					// not rotated.
					SpinnerAnimationItem p = MessageContainer.this.UpdateSpinnerAnimationItemFor(true, thumbnailWidth, this);
		        	canvas.getMatrix(p.canvasOriginalMatrix_);
		        	p.spinnerAnimationTransformFinal_.postTranslate(iconOffset, iconOffset);
		            p.spinnerAnimationTransformFinal_.postConcat(p.canvasOriginalMatrix_);
		            canvas.setMatrix(p.spinnerAnimationTransformFinal_);  
		            MessageContainer.this.DrawMediaDownloadUploadProgressUI(canvas, progressState, thumbnailSize, lmediaUploadProgress_, lightBubbleColor);	
		            //Restore Matrix
		            canvas.setMatrix(p.canvasOriginalMatrix_);
				}
	            else 
	            {
		        	MessageContainer.this.UpdateSpinnerAnimationItemFor(false, thumbnailWidth, this);
		        	canvas.translate(iconOffset, iconOffset);
	                MessageContainer.this.DrawMediaDownloadUploadProgressUI(canvas, progressState, thumbnailSize, lmediaUploadProgress_, lightBubbleColor);
	                canvas.translate(-iconExtra / 2.0f, -iconExtra / 2.0f);
	            }	
	    	
	    		paintThumbnail_.setPathEffect(null);
				paintThumbnail_.setColor(lightBubbleColor);
				paintThumbnail_.setStyle(Paint.Style.FILL_AND_STROKE);
				paintThumbnail_.setStrokeWidth(ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f));
				
				// The label pill is right-aligned to the bubble and centred on the icon's vertical
				// centre. A corner radius of half its height gives round ends.
				rectFTmp_.set(finalWidthAvailableInBubble - calculatedWidth, centerY - calculatedHeight/2, finalWidthAvailableInBubble, centerY + calculatedHeight/2);
						
				canvas.drawRoundRect(rectFTmp_, calculatedHeight/2, calculatedHeight/2, paintThumbnail_);
							
				//Paint the label inside the rounded rect
				if(mediaStatusLabel != null && mediaStatusLabel.length()>0)
				{		
					// Baseline = pill top + top padding + font height - descent, which places the
					// text inside the pill.
					canvas.drawText(mediaStatusLabel, finalWidthAvailableInBubble - calculatedWidth + sideLeftPadding, centerY - calculatedHeight/2 + topLeftPadding + bubbleDurationFont.getHeight() - bubbleDurationFont.descent(), 
							bubbleDurationFont);
				}
			}
		}
		
		public final boolean HasDownloadedFileObject(boolean checkFile)
		{
	    	int objectType = GetObjectType();
			if(mediaObject_ == null)
			{
				return false;
			}
			
	    	// Thumbnail-style URLs (4, 5) and link elements (6) never count as having a downloaded
	    	// file.
	    	if(objectType == 4 
	    			|| objectType == 5
	    			|| objectType == 6)
			{
	    		return false;
			}
	    	else if(!checkFile)
	    	{
	    		// Without checkFile, only the recorded local URL is tested, not the disk.
	    		return mediaObject_.urlObjectLocal_ != null;	
	    	}
	    	
			boolean hasDownloadedFile_ = false; // result of "was the original file (mediaObject_->urlObjectLocal_) downloaded AND saved on disk?"
			try
			{
				hasDownloadedFile_ = mediaObject_ != null 
						&& mediaObject_.urlObjectLocal_ != null
						&& GetFileFullPath() != null
						&& Utils.IsFileExist(GetFileFullPath());
			}
			catch(Throwable thr)
			{
				
			}
            // if file is gone, but download URL is still active
			if(!hasDownloadedFile_ && mediaObject_.urlObjectLocal_ != null)
            {
				boolean hasAnyThumbnailNow_ = false;
				try
				{
                	if(mediaObject_.urlThumbnailLocal_ != null && Utils.IsFileExist(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObject_.urlThumbnailLocal_)))
                	{             
                		hasAnyThumbnailNow_ = true;
                		try
	                	{
                			// A cached thumbnail on disk gives state 5. It goes to the attached
                			// image element when one exists, otherwise to icon_.
                			state_ = 5;
                			if(imageElementImp_.GetAttachedUIElement() != null)
                        	{    	                		
                				imageElementImp_.UpdateImage(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObject_.urlThumbnailLocal_), false);
                        	}
                            else
                            {
                            	//Set new thumbnail/preview
                            	icon_.SetImage(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObject_.urlThumbnailLocal_), false, false);
                            }
	                	}
	                	catch(Throwable thr)
	                	{
	                	}
                	}
 	    		}
	    		catch(Throwable thr)
	    		{
	    			hasAnyThumbnailNow_ = false;
	    		}
            		
            	if(!hasAnyThumbnailNow_)
            	{
					// With no cached thumbnail, state 2 is used only when a remote thumbnail URL
					// exists. Otherwise state is 5.
					state_ = mediaObject_.urlThumbnail_ == null?5:2;
                }
                // remove local copy/record of *full-size* file
                mediaObject_.downloadProgress_ = 0;
                mediaObject_.downloadProgressBytes_ = 0;
                mediaObject_.urlObjectLocal_ = null;
                                
	    		try
	        	{
    				// Only image objects reset the auto-download progress flag, and only while the
    				// message entry is still reachable.
    				if(GetObjectType() == 0 && messageEntry_.get() != null)
    				{
    					messageEntry_.get().SetShowProgressForAutoDownloadedImage(AstraAccountProfile.GetInstance().GetOptionInt("Account.ShowProgressForAutoDownloadedImagme") != 0);
    				}
	        	}
	        	catch(Throwable thr)
	    		{
	    			
	    		}
            }
      
		    return hasDownloadedFile_;
		}
		
		public final boolean IsObjectInLoadingErrorState()
		{
			boolean hasErrorState = false;
 			// States 3, 6, 8 and 10 are the error states. Every other value, including the initial
 			// 0, is not.
 			if(state_ == 3 
 					|| state_ == 6 
 					|| state_ == 8
 					|| state_ == 10)
			{
 				hasErrorState = true;
			}
  
			return hasErrorState;
		}
		
		public final String GetMimeType()  
		{
	    	if(mediaObject_ == null)
			{
				return null;
			}
    		
	    	return mediaObject_.mimeType_;		
		}
		
		public final String GetFileDisplayName()  
		{
			if(mediaObject_ == null)
			{
				return null;
			}
			return mediaObject_.objectFileNameDisplay_;
		}
		
		public final MediaServerDownloader.MediaObjectInfo GetMediaObjectInfo()
		{
			return mediaObject_;
		}
		
		/**
		 * Checks run in order and the first match wins. A link text element at cursor index 0 or 1
		 * gives 6 before the URL or MIME type is looked at.
		 */
		public final int GetObjectType() 
		{
			if(MessageContainer.this.GetCursor().GetElementsCount() >= 1 
					&& MessageContainer.this.GetCursor().GetElementAtIndex(0) instanceof URLLinkTextElement)
			{
				return 6;
			}
			else if(MessageContainer.this.GetCursor().GetElementsCount() >= 2 
					&& MessageContainer.this.GetCursor().GetElementAtIndex(1) instanceof URLLinkTextElement)
			{
				return 6;
			}
			
			// URL-style checks use urlOrig_ and apply even when mediaObject_ is null.
			if(MediaServerDownloader.IsSpecialMediaUrlTenorSearchGifRequestStyle(urlOrig_))
			{
				return 7;
			}
			else if(MediaServerDownloader.IsSpecialMediaUrlTenorGifStyle(urlOrig_))
			{
				return 7;
			}
			else if(MediaServerDownloader.IsSpecialMediaUrlThumbnailImageStyle(urlOrig_))
			{
				return 4;
			}
			else if(MediaServerDownloader.IsSpecialMediaUrlThumbnailVideoStyle(urlOrig_))
			{
				return 5;
			}
	    	else if(mediaObject_ != null 
	    			&& mediaObject_.mimeType_ != null 
	    			&& mediaObject_.mimeType_.startsWith("image"))
			{	
				return 0;
			}
	    	else if(mediaObject_ != null 
	    			&& mediaObject_.mimeType_ != null 
	    			&& mediaObject_.mimeType_.startsWith("audio"))
    		{
    			return 2;
    		}
	    	else if(mediaObject_ != null 
	    			&& mediaObject_.mimeType_ != null 
	    			&& mediaObject_.mimeType_.startsWith("video"))
    		{
    			return 1;
    		}
			else if(mediaObject_ != null 
					&& mediaObject_.objectFileNameDisplay_ != null 
					&& mediaObject_.objectFileNameDisplay_.endsWith(".webp"))
    		{
    			return 0;
    		} 
	    	else
			{
				// Anything unmatched, including a null mediaObject_, is type 3.
				return 3;
			}
		}
 
		public final boolean IsImageObjectForwarding()
		{
			// True only when the image element is attached to this element itself.
			return imageElementImp_.GetAttachedUIElement() == this;
		}
		
		public final boolean IsRequireExternalBubble()
		{
			int objectType = GetObjectType();
			
			// Audio (type 2) and forwarding images draw inside the message bubble; every other
			// object needs an external one.
			return !IsImageObjectForwarding() && objectType != 2;
		}
	};
}
