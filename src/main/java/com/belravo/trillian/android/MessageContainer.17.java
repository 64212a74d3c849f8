package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;

import androidx.emoji2.text.EmojiCompat;

import com.caverock.androidsvg.RenderOptions;

import java.io.ByteArrayOutputStream;

public class MessageContainer extends BoxContainer 
{
	//**************************************************************************
	/** Emoticon element inside the container
	 */
	protected class EmoticonElement extends ContainerElement
	{
		private FontPaint				   					font_ 								= null;
		private int					   	   					heightRequestedFromTextFont_		= 0;
		private int				 			   				heightRequested_ 					= 0;
		private boolean					   					forcedStartingUIPreparations_		= false;
		private boolean					   					requestedAnimatedEmojiLoading_		= false;
		private AnimatedImage				   				animatedImage_ 						= null;
		private TrillianEmojiStore.StaticSVGImage			staticSVG_							= null;
		RenderOptions 										renderOptions_						= null;
		private Rect			   			   				animatedImageTextReplacerRect_ 		= new Rect();
		private Rect				   			   			rSrc_							   	= new Rect();
		private Rect				   			   			rDst_							   	= new Rect();
		private RectF					   		   			rDstF_							   	= new RectF();
		private Paint				 		   	  			paintImage_						   	= new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		private ImageCache					imageCache_							   				= new ImageCache();
		private boolean						hasTriedToDecodeBinaryData_			   				= false;
		private float						dpiScaleFactorForRawImage_							= 1.0f;
		ImageCache.ImageCopyHelper		   	imageCopyHelper_									= new ImageCache.ImageCopyHelper();
		Runnable							runOnImageCreate_									= new Runnable()
        {
               	@Override
               	public void run() 
               	{
               		// Once the image loads, the parent containers need a new layout
               		UpdateUIParentContainers(true, EmoticonElement.this, 0);
               	}
        };
        ImageCache.EventListener			eventListener_										= new ImageCache.EventListener() 
        {
			@Override
			public String PostImageProcessId() 
			{
				return "QuickCopyBitmap";
			}
			
			/**
			 * Invoked when the cached image asks to be drawn again;
			 *  the parent containers are redrawn without a new layout.
			 */
        	@Override
        	public void InvalidateRequest() 
        	{
        		UpdateUIParentContainers(false, EmoticonElement.this, 0);
        	}
    		
        	@Override
        	public void OnPostImageProcessFinished() 
        	{
    			// Nothing
        	}

    		@Override
    		public Bitmap PostImageProcess(Bitmap bitmap, Bitmap bitmapOut,	boolean outIsCopyOfInput) 
    		{
    			// Copies into the provided output bitmap so the cache can reuse it.
    			return imageCopyHelper_.QuickCopyBitmap(bitmap, bitmapOut);
    		}
        };
        private Images.Emoticon	emoticon_	   	   								= null;
        private int  		patternIndex_											= 0;
		
        EmoticonElement(AnimatedImage animatedEmoji) 
        {
        	animatedImage_	= animatedEmoji;
		}

        EmoticonElement(TrillianEmojiStore.StaticSVGImage staticSVGemoji) 
        {
        	staticSVG_ = staticSVGemoji;
		}

        EmoticonElement(Images.Emoticon emoticon) 
        {
        	emoticon_ 		= emoticon;
        	// With no emoticon the index defaults to 0.
        	patternIndex_ 	= ((emoticon != null) ? emoticon_.foundPatternIndex : 0);
		}

        @Override
        public void PrepareForUIRendering()
        {
        	// GetWidth forces certain proportions to be detected
        	//  before the UI content itself is transported
        	GetWidth();
        }
        
        @Override
        protected void InitializeWithData(String data, int[] offset, int version)
        {	
        	super.InitializeWithData(data, offset, version);
		       	
        	if (Utils.BinaryReadBoolean(data, offset))
        	{
	    		// The index is read before the pattern string, matching AppendDataToXML.
	    		patternIndex_ 	= Utils.BinaryReadInt32(data, offset);
	    		emoticon_		= Images.GetEmoticon(Utils.BinaryReadSmallStringOrNull(data, offset));
        	}
    		
        	if (Utils.BinaryReadBoolean(data, offset))
    		{
        		String unicodeText_ = Utils.BinaryReadSmallStringOrNull(data, offset);
        		
        		animatedImage_ = new AnimatedImage(unicodeText_, null, null, 0, 0, 0);
    		}

        	// The SVG block exists only from data version 17 on; older data ends after the
        	// animated-image block and must not be read further.
        	if (version >= 17)
        	{
        		if (Utils.BinaryReadBoolean(data, offset))
        		{
        			staticSVG_ = new TrillianEmojiStore.StaticSVGImage();
        			
        			staticSVG_.emoji = Utils.BinaryReadBigStringOrNull(data, offset);
        		}
        	}
        }
        
        @Override
        protected void AppendDataToXML(StringBuilder sb)
        {
        	super.AppendDataToXML(sb);
        	
			// The write order here (emoticon flag, index, pattern; animated flag, text; SVG flag,
			// emoji) must match the read order in InitializeWithData exactly, or every later field
			// is misread.
			Utils.BinaryWriteBoolean(sb, emoticon_ != null);
			
			if (emoticon_ != null)
			{
				Utils.BinaryWriteInt32(sb, patternIndex_);
				// The pattern text is written so that reading can look the emoticon up again;
				// patternIndex_ must stay a valid index into emoticon_.patterns.
				Utils.BinaryWriteSmallString(sb, emoticon_.patterns[patternIndex_]);
			}
			
			Utils.BinaryWriteBoolean(sb, animatedImage_ != null);
			
			if (animatedImage_ != null)
			{
				Utils.BinaryWriteSmallString(sb, animatedImage_.unicodeText);
			}
			
			Utils.BinaryWriteBoolean(sb, staticSVG_ != null);
			
			if (staticSVG_ != null)
			{
				Utils.BinaryWriteBigString(sb, staticSVG_.emoji);
			}
        }
        
        
        /**
         * Returns the current pattern assigned, if any
         */
        protected String GetPattern()
        {
        	// Precedence is emoticon pattern, then animated text, then SVG emoji.
        	if (emoticon_ != null)
			{
        		return emoticon_.patterns[patternIndex_];
			}
        	else
        	{
        		if (animatedImage_ != null)
        		{
        			return animatedImage_.unicodeText;
        		}
        		else
        		{
        			if (staticSVG_ != null)
        			{
        				return staticSVG_.emoji;
        			}
        			else
        			{
        				return null;
        			}
        		}
        	}
        }

    	/**
    	 * Method invoked to determine if the size of the font has updated
    	 *  and images that have been loaded and rendered from a previous
    	 *  pass are stale
    	 */
    	protected boolean TextFontUpdated(FontPaint fontP)
    	{
    		return TextFontUpdatedHelper(fontP, true);
    	}

    	/**
    	 * Method invoked to determine if the size of the font has updated
    	 *  and images that have been loaded and rendered from a previous
    	 *  pass are stale
    	 */
    	protected boolean TextFontUpdatedHelper(FontPaint fontP, boolean runInBackgroundThread)
    	{
    		// Only animated and SVG emoji depend on the font; a null font leaves the state
    		// untouched and reports no change.
    		if (((animatedImage_ == null) && (staticSVG_ == null)) || fontP == null)
    		{
    			return false;
    		}

    		// Attempt to compute the height of the emoji
    		//  before actually requesting to get the animated image
    		//  (from cache or from decode)
    		if (TrillianApplication.UseEmojiCompatLib() == true)
    		{
    			SpannableStringBuilder builder = new SpannableStringBuilder("\uD83D\uDE42");
    			CharSequence processed = EmojiCompat.get().process(builder);
    			StaticLayout wrapLayout = new StaticLayout(processed, fontP, (int)Math.ceil(StaticLayout.getDesiredWidth(processed, 0, processed.length(), fontP)), Layout.Alignment.ALIGN_NORMAL,1.0f, 0.0f, false); 
                
                heightRequested_ = wrapLayout.getHeight();
                
                // 11 is the full string length: nine plain characters plus one surrogate pair.
                fontP.getTextBounds("qPfgj,\"UO\uD83D\uDE0A", 0, 11, animatedImageTextReplacerRect_);
                
                // The taller of the laid-out emoji line and the glyph bounds is used, so
                // descenders and the emoji both fit. heightRequestedFromTextFont_ keeps this
                // unscaled height for layout.
                heightRequested_ = heightRequestedFromTextFont_ = Math.max(heightRequested_, (animatedImageTextReplacerRect_.bottom - animatedImageTextReplacerRect_.top));
    		}
    		else
    		{
                // A length of 2 covers the single surrogate pair.
                fontP.getTextBounds("\uD83D\uDE0A", 0, 2, animatedImageTextReplacerRect_);
                
                heightRequested_ = heightRequestedFromTextFont_ = (animatedImageTextReplacerRect_.bottom - animatedImageTextReplacerRect_.top);
    		}
    		
    		if (animatedImage_ != null)
    		{
                // The compound division truncates back to int and enlarges only the request for
                // animated frames: a text height of 50 asks for 71.
                heightRequested_ /= 0.704142f;
    		}
    		
    		int heightRequested = heightRequested_;
    		
    		// A font height change invalidates any pending request, so a load at the new size can
    		// be asked for.
    		if ((font_ == null) || (font_.getHeight() != fontP.getHeight()))
    		{
    			requestedAnimatedEmojiLoading_	= false;
    		}
    		
    		// The element is stale when no font was seen yet, the image data is not loaded, or the
    		// font height changed; only then is true returned.
    		if ((font_ == null) || ((animatedImage_ != null) && (animatedImage_.frames == null)) || ((staticSVG_ != null) && (staticSVG_.svg == null || staticSVG_.svgXml == null)) || (font_.getHeight() != fontP.getHeight()))
    		{
    			font_ = fontP;
    			
    			if (staticSVG_ != null)
    			{
    				// An SVG that is already loaded still reports true, because the font changed
    				// and the size must be recomputed.
    				if (!(staticSVG_.svg == null || staticSVG_.svgXml == null))
        			{
    					return true;
        			}
    				
    				// Pre-load the SVG, cache it, now.
    				try
    				{
    					// On any failure the previous staticSVG_ is kept and the method still
    					// returns true.
    					staticSVG_ = TrillianEmojiStore.GetInstance().GetStaticEmoticonSVGImage(staticSVG_.emoji, 0, staticSVG_.emoji.length());
    				}
    				catch (Throwable e) 
    				{
					}
    			}
    			else
    			{
    				if (animatedImage_ != null)
        			{
    					// A cached image at the requested size is taken at once, even before UI
    					// preparations are forced.
    					if (TrillianEmojiStore.GetInstance().HasCachedAnimatedEmoticonImage(animatedImage_.unicodeText, 0, animatedImage_.unicodeText.length(), new Point(heightRequested, heightRequested)) == true)
    					{
    	    					animatedImage_ = TrillianEmojiStore.GetInstance().GetAnimatedEmoticonImage(animatedImage_.unicodeText, 0, animatedImage_.unicodeText.length(), new Point(heightRequested, heightRequested));
    	    					
    	    					imageCache_.SetAnimatedImage(animatedImage_);
    	    					
    	    					return true;
    					}
    					
	        			// Decoding starts only after ForceStartingUIPreparations;
	        			// requestedAnimatedEmojiLoading_ keeps a second request from starting
	        			// while one is pending.
	        			if (forcedStartingUIPreparations_ == true)
	        			{
	        				if (requestedAnimatedEmojiLoading_ == false)
	    					{
	    						requestedAnimatedEmojiLoading_ = true;
	
	        					if (animatedImage_.frames != null)
	    						{
	    							// In case this is not the initialized instance for the animated image
	        						//  but rather something that has properly loaded, reset it to a 
	        						//  uninitialized state so that this method can do the right thing.
	    							animatedImage_ = new AnimatedImage(animatedImage_.unicodeText, null, null, 0, 0, 0);
	    						}
	        					
	        					final int heightRequestedFinal = heightRequested;
	        					
	        					if (runInBackgroundThread == false)
	        					{
	        						try
	        						{
	                					// The load is skipped if a newer font changed the
	                					// requested height in the meantime.
	                					if (heightRequested_ == heightRequestedFinal)
	                					{
			    							animatedImage_ = TrillianEmojiStore.GetInstance().GetAnimatedEmoticonImage(animatedImage_.unicodeText, 0, animatedImage_.unicodeText.length(), new Point(heightRequestedFinal, heightRequestedFinal));
			    							
			    							imageCache_.SetAnimatedImage(animatedImage_);
	                					}
	        						}
	        						finally
	        						{
	        							// Cleared in all cases so a failed load can be retried
	        							// later.
	        							requestedAnimatedEmojiLoading_ = false;
	        						}
	        					}
	        					else
	        					{
			    					JobThreads.RunLooper("JobThreads.AnimatedEmojiLoader_Thread", new Runnable()
							        {
							               	@Override
							               	public void run() 
							               	{
							               		try
							        			{
							               			// The loader thread may run after the font changed;
							               			// a stale height is dropped rather than cached.
							               			if (heightRequested_ == heightRequestedFinal)
							               			{
									    				animatedImage_ = TrillianEmojiStore.GetInstance().GetAnimatedEmoticonImage(animatedImage_.unicodeText, 0, animatedImage_.unicodeText.length(), new Point(heightRequestedFinal, heightRequestedFinal));
									    				
									    				imageCache_.SetAnimatedImage(animatedImage_);
													
														// A new layout is asked for only when the loaded
														// size differs from the requested square; otherwise
														// a redraw suffices.
														UpdateUIParentContainers((animatedImage_ != null) && ((animatedImage_.height != heightRequestedFinal) || (animatedImage_.width != heightRequestedFinal)), EmoticonElement.this, 2);
							               			}
							               		}
							        			finally
							        			{
							        				requestedAnimatedEmojiLoading_	= false;
							        			}
							               	}
							        });
	        					}
	    					}
	        			}
	        			else
	        			{
				           	if (animatedImage_.frames != null)
				    		{
				    			// Until UI preparations are forced, keep the animated emoji in its unloaded state
				    			animatedImage_ = new AnimatedImage(animatedImage_.unicodeText, null, null, 0, 0, 0);
				    		}
	        			}
        			}
    			}
    			
    			return true;
			}
			
    		return false;
    	}
    	
    	
    	/**
    	 * Forces the resize and load of the image by forcing a cache retrieve
    	 */
    	public final void ForceStartingUIPreparations(boolean runInBackgroundThread) 
    	{
    		// Runs at most once per element. If no font was seen yet, the helper returns early,
    		// and the load happens on the next font update because the flag stays set.
    		if (forcedStartingUIPreparations_ == false)
    		{
    			forcedStartingUIPreparations_ = true;
    			
    			TextFontUpdatedHelper(font_, runInBackgroundThread);
    		}
    	}
        
        
    	/**
    	 * This method determines what image to render and, if the cache does not
    	 *  hold the image, it will cache a resized version of the image based
    	 *  on the state and properties of both the source frames of the image
    	 *  and actual desired output dimensions
    	 */
    	protected Bitmap GetEmoticonBitmap()
    	{
    		Bitmap emoticonBitmap = null;

    		if (animatedImage_ != null)
	        {
		        // The container-wide stop flag is applied on each call, so a change reaches the
		        // cache on the next render.
		        imageCache_.StopEmoticonAnimation(stopEmoticonAnimation_);
		        
		      	if (imageCache_.HasImageData() == true)
		      	{
		      		emoticonBitmap = imageCache_.GetImage(heightRequestedFromTextFont_, heightRequestedFromTextFont_, 0, true, false, runOnImageCreate_, eventListener_);
		      	}
		       	
        	}
        	else
        	{
				if ((emoticon_ != null) && (emoticon_.bmpRawResId > 0))
				{
					byte byteBuffer[] = null;

					try
		    		{
		    			// The raw resource is read only once, even if reading fails; later calls
		    			// use the cached data or fall back to the emoticon's own bitmap.
		    			if (hasTriedToDecodeBinaryData_ == false)
		    			{
		    				hasTriedToDecodeBinaryData_ = true;
		    				
		    				byteBuffer = Utils.ReadInputStream(TrillianApplication.GetTrillianAppInstance().getResources().openRawResource(emoticon_.bmpRawResId), -1);
		    				
		    				// Density is halved, so density 3.0 gives 1.5 and a 40x40 raw image is
		    				// drawn at 60x60; density 2.0 keeps the original size.
		    				dpiScaleFactorForRawImage_ = ((float)TrillianApplication.GetTrillianAppInstance().getResources().getDisplayMetrics().density) / 2.0f;
		    			}
		    		}
		    		catch (Throwable e)
		    		{
		    			// nothing
		    		}
					
					// If this is a new image, then cache it in our mini image cache.
					if ((byteBuffer != null) && (imageCache_.HasImageData() == false))
					{
						imageCache_.SetImage(byteBuffer);
					}
					else
					{
						if (imageCache_.HasImageData() == false)
						{
							return emoticon_.GetBitmap();
						}
					}
					
					// An emoticonSize_ of 0 means natural size scaled for density; any other value
					// forces a square of that size.
					if (emoticonSize_ == 0)
					{
						emoticonBitmap = imageCache_.GetImage((int)(imageCache_.GetImageOriginalWidth() * dpiScaleFactorForRawImage_), (int)(imageCache_.GetImageOriginalHeight() * dpiScaleFactorForRawImage_), 0, true, false, runOnImageCreate_, eventListener_);
					}
					else
					{
						emoticonBitmap = imageCache_.GetImage(emoticonSize_, emoticonSize_, 0, true, false, runOnImageCreate_, eventListener_);
					}
				}
				else
				{
					if (emoticon_ != null)
					{
						if (emoticonSize_ == 0)
						{
							// Return the exact emoticon at the default size
							return emoticon_.GetBitmap();
						}

						// The bitmap is encoded to PNG only once, so the cache can rescale it to
						// the requested square.
						if (imageCache_.HasImageData() == false)
						{
							Bitmap emoticonBitmap_ = emoticon_.GetBitmap();
							
							ByteArrayOutputStream stream_ = new ByteArrayOutputStream();
							
							emoticonBitmap_.compress(Bitmap.CompressFormat.PNG, 100, stream_);
				
							byte[] byteArray = stream_.toByteArray();
							
							imageCache_.SetImage(byteArray);
						}
						
						emoticonBitmap = imageCache_.GetImage(emoticonSize_, emoticonSize_, 0, true, false, runOnImageCreate_, eventListener_);
					}
				}
        	}
    		
    		return emoticonBitmap;
    	}
    	
        @Override
        protected int GetWidth() 
        {
        	if (HasZeroWidthFlags() == true)
        	{
        		return 0;
        	}
        	
            // Called even for SVG and animated images, so the cache and animation state are
            // updated before the size is reported.
            Bitmap emoticonBitmap = GetEmoticonBitmap();
            
            if (staticSVG_ != null)
            {
            	if (staticSVG_.svg.getDocumentWidth() > staticSVG_.svg.getDocumentHeight())
    			{
            		return heightRequestedFromTextFont_;
    			}
    			else
    			{
    				// Taller images keep their aspect within the text height: height 30 and a
    				// 20x40 document give width 15.
    				return (int) ((heightRequestedFromTextFont_ * staticSVG_.svg.getDocumentWidth()) / staticSVG_.svg.getDocumentHeight());
    			}
            }
        
            if (animatedImage_ != null)
			{
    			// Wider images take the full text height as width, and GetHeight shrinks the
    			// height instead, so the image always fits a square of the text height.
    			if (animatedImage_.width > animatedImage_.height)
    			{
    				return heightRequestedFromTextFont_;
    			}
    			else
    			{
    				return (int) (((float)heightRequestedFromTextFont_ * animatedImage_.width) / animatedImage_.height);
    			}
			}
        	else
        	{
	        	if (emoticonBitmap != null)
	        	{
	        		return emoticonBitmap.getWidth();
	        	}
	        	else
	        	{
	        		if (imageCache_.GetLastReturnedImageWidth() > 0)
	        		{
	        			return imageCache_.GetLastReturnedImageWidth();
	        		}
	        		
	        		if ((animatedImage_ != null) && (animatedImage_.width > 0))
	        		{
	        			return animatedImage_.width;
	        		}
	        		else
	        		{
	        			if ((animatedImage_ != null) && (animatedImageTextReplacerRect_.right - animatedImageTextReplacerRect_.left > 0))
	        			{
	        				return animatedImageTextReplacerRect_.right - animatedImageTextReplacerRect_.left;
	        			}
	        			else
	        			{
		        			return imageCache_.GetImageOriginalWidth();
	        			}
	        		}
	        	}
        	}
        }
        
        @Override
        protected int GetHeight()
        {
        	if (HasZeroWidthFlags() == true)
        	{
        		return 0;
        	}
        	
        	if (staticSVG_ != null)
			{
        		return heightRequestedFromTextFont_;
			}
            
			if (animatedImage_ != null)
			{
    			if (animatedImage_.width > animatedImage_.height)
    			{
    				// A 40x20 image at text height 30 gives height 15.
    				return (int) (((float)heightRequestedFromTextFont_ * animatedImage_.height) / animatedImage_.width);
    			}
    			else
    			{
    				return heightRequestedFromTextFont_;
    			}
			}
        	else
        	{        	
	            Bitmap emoticonBitmap = GetEmoticonBitmap();
	            
	        	if (emoticonBitmap != null)
	        	{
	        		return emoticonBitmap.getHeight();
	        	}
	        	else
	        	{
	        		// Falls back to the last size the cache returned while a new image is still
	        		// being created.
	        		if (imageCache_.GetLastReturnedImageHeight() > 0)
	        		{
	        			return imageCache_.GetLastReturnedImageHeight();
	        		}
	        		
	        		if ((animatedImage_ != null) && (animatedImage_.height > 0))
	        		{
	        			return animatedImage_.height;
	        		}
	        		else
	        		{
	        			if ((animatedImage_ != null) && (animatedImageTextReplacerRect_.bottom - animatedImageTextReplacerRect_.top > 0))
	        			{
	        				return animatedImageTextReplacerRect_.bottom - animatedImageTextReplacerRect_.top;
	        			}
	        			else
	        			{
	        				return imageCache_.GetImageOriginalHeight();
	        			}
	        		}
	        	}
        	}
        }
	}
	//**************************************************************************
    
	
	//**************************************************************************
	
    
    private boolean stopEmoticonAnimation_ = 					false;
	private int emoticonSize_   								= 0;
    
    
}
