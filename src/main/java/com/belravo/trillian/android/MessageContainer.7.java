package com.belravo.trillian.android;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import java.lang.ref.WeakReference;

/**
 * The players are static, so at most one audio clip and one in-bubble video play at a time across
 * all message containers.
 */
public class MessageContainer extends BoxContainer {
    /**
     * Always set and cleared together with sharedCurrentPlayingElm_; a non-null player means that
     * element owns it.
     */
    private static MediaPlayer sharedMediaPlayer_ = null;
    private static MediaServerObjectElement sharedCurrentPlayingElm_ = null;
    private static MessageContainer videoInBubble_messageContainer = null;
	private static MediaPlayer videoInBubble_mediaPlayer = null;
	private static TextureView videoInBubble_textureView = null;
    private static ExoPlayer videoInBubble_exoPlayerWay_exoPlayer = null;
    private static boolean videoInBubble_textureView_ready = false;
    private MediaObjectEventListener mediaObjectEventListener_;
    private WeakReference<MessageEntry> messageEntry_;
    private long uploadProgressTotalBytes_;

	protected class MediaServerObjectElement extends BoxContainer.ContainerElement
	                                         implements MediaServerDownloader.RequestHandler {
		
		String urlOrig_;
		MediaServerDownloader.MediaObjectInfo mediaObject_;
		ImageCache icon_ = new ImageCache();
		boolean forcedStartingUIPreparations_ = false;
		ImageElement imageElementImp_ = new ImageElement(null, cacheImages_);
		int state_ = 0;
		
		float audioFilePlayingFillValue_ = 0.0f;
		int audioFilePlayingLastPositionHack_ = 0;
		long audioFilePlayingLastPositionTimestampHack_ = 0;
		
		/**
		 * States 0 and 2 go to the preparation path below. Other states return early, and only
		 * state 9 with an http(s) origin is checked here for a cached file that is missing or has
		 * the wrong size.
		 */
		public final void ForceStartingUIPreparations()
		{
			forcedStartingUIPreparations_ = true;
			imageElementImp_.ForceStartingUIPreparations();
			
			if (state_ != 0 && state_ != 2)
			{
				if (urlOrig_ == null || !(urlOrig_.startsWith("http://") || urlOrig_.startsWith("https://"))) {
					return;
				}
				
				if (state_ == 9)
				{
					if (mediaObject_ != null && mediaObject_.urlObjectLocal_ != null)
					{
						boolean hasFile = (AstraAccountProfile.GetInstance().CheckFileNameInCache(mediaObject_.urlObjectLocal_, true) != null);
						boolean prepareAgainCauseCheckSum = false;
						
						// the cached file must also have the expected size
						try {
							// Sizes are compared only when the download is not paused and the
							// expected size is known, above zero. If the size can't be read, the
							// file is taken as matching.
							if (mediaObject_.downloadPaused_ == false && mediaObject_.objectFileSize_ > 0)
							{
								long objectFileSize = Utils.GetFileSize(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObject_.urlObjectLocal_));
								if (mediaObject_.objectFileSize_ != objectFileSize)
								{
									prepareAgainCauseCheckSum = true;
								}
							}
						} catch (Throwable ee) {	
						}
						
						if (hasFile == false || prepareAgainCauseCheckSum)
						{
							// if the attachment has a thumbnail too,
							// use that as the starting point to indicate.
							boolean isShowingThumbPerspective = false;
							
							try {
								if (mediaObject_.urlThumbnailLocal_ != null && Utils.IsFileExist(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObject_.urlThumbnailLocal_))) {
									isShowingThumbPerspective = true;
									
									// With a cached thumbnail, state 5 is used and the thumbnail
									// is shown while the object downloads again.
									state_ = 5;
									
									if (imageElementImp_.GetAttachedUIElement() != null)
									{
										imageElementImp_.UpdateImage(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObject_.urlThumbnailLocal_), false);
									}
									else
									{
										// no view attached yet, so set the icon directly
										icon_.SetImage(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObject_.urlThumbnailLocal_), false, false);
									}
								}
							} catch (Throwable e) {

							}
							
							if (isShowingThumbPerspective == false)
							{
								// without a thumbnail, fall back to the flat icon
								if (mediaObject_.urlThumbnail_ == null)
								{
									// Without a cached thumbnail, a missing remote thumbnail gives
									// state 5; otherwise state 2 fetches it.
									state_ = 5;
								}
								else
								{
									state_ = 2;
								}
							}
							
							mediaObject_.downloadProgress_ = 0;
							mediaObject_.downloadProgressBytes_ = 0;
							// Clearing the local path before ReInitState makes the element start
							// the download again rather than reuse the stale file.
							mediaObject_.urlObjectLocal_ = null;
							
							// refresh progress state
							try {
								if (GetObjectType() == 0) // image
								{
									if (messageEntry_.get() != null)
									{
										messageEntry_.get().SetShowProgressForAutoDownloadedImage(AstraAccountProfile.GetInstance().GetOptionInt("Account.ShowProgressForAutoDownloadedImagme") != 0);
									}
								}
							} catch (Throwable e) {}
							
							// refresh state
							ReInitState();
							UpdateUIParentContainers(true /*in case height had changed*/, this, 2);
						}
					}
				}
				
				return;
			}
			
			// If the thumbnail shown already matches the state, preparation is not restarted.
			if (HasUserVisuallyThumbnailCorrectStateNow() == true)
			{
				// no need to restart the preparation action now
				return;
			}
			
			PerformNextPreparationAction(false);
		}
		
		@Override
		public void PrepareForUIRendering()
		{
			GetWidth();
		}
		
		/**
		 * Marks a local file as already delivered: state 9 and progress 100 make it look like a
		 * finished download.
		 */
		public final void SetUpWithLocalObject(String objectFileNameDisplay, String objectFullPathLocal_, String thumbnailPathLocal)
		{
			mediaObject_ = new MediaServerDownloader.MediaObjectInfo();
			
			state_ = 9;
			
			if (thumbnailPathLocal == null)
			{
				// fall back to the system icon for this file
				try {
					thumbnailPathLocal = MediaServerDownloader.GetSystemFileIconForFile(objectFullPathLocal_);
				} catch (Throwable e2) {
				}
			}
			
			// slightly hacking the mechanism used in normal resource downloading here
			mediaObject_.downloadProgress_ = 100; // for ui sake
			mediaObject_.objectFileNameDisplay_ = objectFileNameDisplay;
			mediaObject_.urlObjectLocal_ = objectFullPathLocal_;
			mediaObject_.urlThumbnailLocal_ = thumbnailPathLocal;
			
			mediaObject_.mimeType_ = Utils.GetMimeType(objectFullPathLocal_);
			if (mediaObject_.mimeType_ != null)
			{
				if (mediaObject_.mimeType_.startsWith("audio/") || mediaObject_.mimeType_.startsWith("video/"))
				{
					mediaObject_.mediaFileDuration_ = Utils.GetMediaFileDuration(objectFullPathLocal_);
				}
			}
			
			// Stays -1 when the size can't be read; objectFileSize_ then keeps its default.
			long fileSize = -1;
			
			try {
				fileSize = Utils.GetFileSize(objectFullPathLocal_);
			} catch (Throwable e) {
			}
			
			if (fileSize >= 0)
			{
				mediaObject_.objectFileSize_ = fileSize;
			}
			
			// show just like a download complete packet
			if (uploadProgressTotalBytes_ != fileSize) {
				UpdateMessageSendingProgress(fileSize, 0, true);
			}
			
			icon_.SetImage(thumbnailPathLocal, false, false);
			
			// Test if we can immediately determine the local object
			int objType = GetObjectType();
			// Images and videos with a known size above zero are handled at once; otherwise the
			// handler is deferred to the "default" looper after the description UI is set.
			if (objType == 0 || objType == 1) // image or video
			{
				if (mediaObject_.objectFileSize_ > 0)
				{
					OnResponseDownloadedFileObject(mediaObject_, null);
				}
				else
				{
					SetFileDescriptionUI();
					JobThreads.RunLooper("default", new Runnable() {
						@Override
						public void run()
						{
							OnResponseDownloadedFileObject(mediaObject_, null);
						}
					});
				}
			}
		}
		
		/**
		 * Runs on the job thread. Any clip already playing, even another element's, is stopped and
		 * released before the new player is created, so only one player ever exists.
		 */
		public final void PlayAudioOblect()
		{
			JobThreads.Run("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
				@Override
				public void run()
				{
					if (GetObjectType() != 2) return; // audio
					if (mediaObject_.urlObjectLocal_ == null) return;
					
					try {
						if (sharedMediaPlayer_ != null)
						{
							try {
							    sharedMediaPlayer_.stop();
							} catch (Throwable e2) { }
							try {
							    sharedMediaPlayer_.release();
							} catch (Throwable e2) { }
							
							sharedMediaPlayer_ = null;
							sharedCurrentPlayingElm_ = null;
						    audioFilePlayingFillValue_ = 0.0f;
						    audioFilePlayingLastPositionTimestampHack_ = 0;
						    audioFilePlayingLastPositionHack_ = 0;
						    
						    UpdateUIParentContainers(false, MediaServerObjectElement.this, 2);
						}
					    
						// stop possible playing of video too
					    StopCurrentPlayingOfVideoInAnyBubble();
					    
					    // MediaPlayer.create returns null when the file can't be opened; the
					    // following call then throws, and the catch below clears both statics.
					    sharedMediaPlayer_ = MediaPlayer.create(TrillianApplication.GetTrillianAppInstance(), 
  						                                        Uri.parse(GetFileFullPathWorldReadable()));
						sharedMediaPlayer_.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer p) {
							    // The player may already have been released by a stop call; only a
							    // player still held is stopped here.
							    if (sharedMediaPlayer_ != null)
							    {
									try {
									    sharedMediaPlayer_.stop();
									} catch (Throwable e2) { }
									try {
									    sharedMediaPlayer_.release();
									} catch (Throwable e2) { }
									
									sharedMediaPlayer_ = null;
									sharedCurrentPlayingElm_ = null;
								    audioFilePlayingFillValue_ = 0.0f;
								    audioFilePlayingLastPositionTimestampHack_ = 0;
								    audioFilePlayingLastPositionHack_ = 0;
							    }
								
							    UpdateUIParentContainers(false, MediaServerObjectElement.this, 2);
								
								// The listener is called on the UI thread, never from the player's
								// callback thread.
								ActivityQueue.GetInstance().PostToUIThread(new Runnable()
								{
									@Override
									public void run()
									{
										try {
											if (mediaObjectEventListener_ != null)
											{
												mediaObjectEventListener_.OnMediaObjectPlayActionCompleted(MediaServerObjectElement.this);
											}
										}
										catch (Throwable e) { }
									}
								});
							}
						});
						
						// The owner is recorded before start(), so IsPlayingAudioObject is already
						// true when the UI refresh below runs.
						sharedCurrentPlayingElm_ = MediaServerObjectElement.this;
					    audioFilePlayingFillValue_ = 0.0f;
					    audioFilePlayingLastPositionTimestampHack_ = 0;
					    audioFilePlayingLastPositionHack_ = 0;
					    
					    sharedMediaPlayer_.start();
					    
					    UpdateUIParentContainers(false, MediaServerObjectElement.this, 2);
					}
					catch (Throwable e) {
						try {
						    if (sharedMediaPlayer_ != null)
						    {
						    	sharedMediaPlayer_.release();
						    }
						} catch (Throwable e2) { }
						sharedMediaPlayer_ = null;
						sharedCurrentPlayingElm_ = null;
					}
				}
			});
		}

		/**
		 * Does nothing unless this element is the current owner, so it never stops another
		 * element's clip.
		 */
		public final void StopAudioObject()
		{
			JobThreads.Run("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
				@Override
				public void run()
				{
					if (GetObjectType() != 2) return; // audio
					
					try {
						if (sharedMediaPlayer_ == null) return;
						if (sharedCurrentPlayingElm_ != MediaServerObjectElement.this) return;
				    
						try {
						    sharedMediaPlayer_.stop();
						} catch (Throwable e2) { }
						try {
						    sharedMediaPlayer_.release();
						} catch (Throwable e2) { }
						sharedMediaPlayer_ = null;
						sharedCurrentPlayingElm_ = null;
					    audioFilePlayingFillValue_ = 0.0f;
					    audioFilePlayingLastPositionTimestampHack_ = 0;
					    audioFilePlayingLastPositionHack_ = 0;
					    
					    UpdateUIParentContainers(false, MediaServerObjectElement.this, 2);
					}
					catch (Throwable e) { }
				}
			});
		}

		/**
		 * Stops whatever clip is playing, whichever element owns it, and runs on the caller's
		 * thread. The owner's progress fields are reset before sharedCurrentPlayingElm_ is
		 * cleared, because they are reached through it.
		 */
		private final void StopAnyAudioObject()
		{
			try {
				if (sharedMediaPlayer_ == null) return;
				
				try {
				    sharedMediaPlayer_.stop();
				} catch (Throwable e2) { }
				try {
				    sharedMediaPlayer_.release();
				} catch (Throwable e2) { }
				
				sharedCurrentPlayingElm_.audioFilePlayingFillValue_ = 0.0f;
				sharedCurrentPlayingElm_.audioFilePlayingLastPositionTimestampHack_ = 0;
				sharedCurrentPlayingElm_.audioFilePlayingLastPositionHack_ = 0;
			    UpdateUIParentContainers(false, sharedCurrentPlayingElm_, 2);
				
				sharedMediaPlayer_ = null;
				sharedCurrentPlayingElm_ = null;
			}
			catch (Throwable e) { }
		}

		public final boolean IsPlayingAudioObject()
		{
			return sharedMediaPlayer_ != null && sharedCurrentPlayingElm_ == MediaServerObjectElement.this;
		}
		
		public final void PlayStopPauseAudioObjectAction()
		{
			JobThreads.Run("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
				@Override
				public void run()
				{
					if (GetObjectType() != 2) return; // audio
					
					// The owner toggles pause and resume; any other element starts its own clip,
					// which replaces the current one.
					if (sharedCurrentPlayingElm_ == MediaServerObjectElement.this)
					{
						// pause
						try {
							if (sharedMediaPlayer_.isPlaying())
							{
								sharedMediaPlayer_.pause();
								
								// reset the playing position tracking
								audioFilePlayingLastPositionTimestampHack_ = 0;
								audioFilePlayingLastPositionHack_ = 0;
							}
							else
							{
								sharedMediaPlayer_.start();
							}
						}
						catch (Throwable ee) { }
					}
					else
					{
						PlayAudioOblect();
					}
				}
			});
		}
		
		/**
		 * Despite its name, this call starts playback. It returns false, without playing, for
		 * non-video objects, for a container already playing, for files not fully downloaded, or
		 * when no view is attached. Before the view check it stops any other bubble video and any
		 * audio.
		 */
		public boolean CanPlayVideoInBubble()
		{
			if (GetObjectType() != 1) return false; // video
			
			if (videoInBubble_messageContainer == MessageContainer.this) return false; // already playing
			
			if (HasDownloadedFileObject(true) == false) return false;
			
			if (videoInBubble_mediaPlayer != null || videoInBubble_exoPlayerWay_exoPlayer != null) // something is already playing any where
			{
				StopCurrentPlayingOfVideoInAnyBubble();
				
				UpdateUIParentContainers(false, MediaServerObjectElement.this, 2);
			}
			
			
			StopAnyAudioObject();
			
			if (messageEntry_.get().GetMessageWindow().GetMessagesViewStuff().GetAttachedView() == null ||
		    	messageEntry_.get().GetMessageWindow().GetMessagesViewStuff().GetAttachedView().getContext() == null)
			{
				return false;
			}
			
		    // play!
			videoInBubble_messageContainer = MessageContainer.this;
		    try {
	            String msg_uri = GetFileFullPathWorldReadable();
	            
	            MediaItem md = MediaItem.fromUri(Uri.parse(msg_uri));
	    		videoInBubble_exoPlayerWay_exoPlayer = new ExoPlayer.Builder(TrillianApplication.GetTrillianAppInstance()).build();
	    		videoInBubble_exoPlayerWay_exoPlayer.setMediaItem(md);
	    		videoInBubble_exoPlayerWay_exoPlayer.addListener(new Player.Listener() {
	    			@Override
	    			public void onPlaybackStateChanged(int playbackState)
	    			{
	    				Player.Listener.super.onPlaybackStateChanged(playbackState);
	    				
	    				if (playbackState == ExoPlayer.STATE_IDLE)
	    				{
	    					try {
	    		    			// STATE_IDLE with no player error is ignored; only a real error
	    		    			// tears the bubble down and hands the file to the system viewer.
	    		    			if (videoInBubble_exoPlayerWay_exoPlayer.getPlayerError() != null)
	    		    			{
	    		    				// we cannot play this for some reason.
	    		    				
	    		    				// revert all our effort and open the file in the system's viewer
	    		    				StopCurrentPlayingOfVideoInAnyBubble();
	    		    				
	    		    				String msg_uri = GetFileFullPathWorldReadable();
	    		    				Utils.OpenViewImageUI(MessageWindowsActivity.GetCurrentMessageWindowActivity().getActivity(), msg_uri);
	    		    			}
	    					} catch (Throwable e2) { }
	    				}
	    				else if (playbackState == ExoPlayer.STATE_ENDED)
	    				{
	    					StopCurrentPlayingOfVideoInAnyBubble(); // reset all stuff!
	    					
	    					UpdateUIParentContainers(false, MediaServerObjectElement.this, 2);
							
							ActivityQueue.GetInstance().PostToUIThread(new Runnable()
							{
								@Override
								public void run()
								{
									try {
										if (mediaObjectEventListener_ != null)
										{
											mediaObjectEventListener_.OnMediaObjectPlayActionCompleted(MediaServerObjectElement.this);
										}
									}
									catch (Throwable e) { }
								}
							});
	    				}
	    			}
	    		});
	    		
	    		
	            int width = GetWidth();
	            int height = GetHeight();
	    		videoInBubble_textureView = new TextureView(messageEntry_.get().GetMessageWindow().GetMessagesViewStuff().GetAttachedView().getContext());
	    		videoInBubble_textureView.setVisibility(View.VISIBLE);
	    		// The view starts almost fully transparent; videoInBubble_textureView_ready is set
	    		// only when the first frame arrives in onSurfaceTextureUpdated.
	    		videoInBubble_textureView.setAlpha(0.000001f);
	    		
	    		videoInBubble_textureView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
	    		
	            if (messageEntry_.get() != null && messageEntry_.get().GetMessageWindow() != null && messageEntry_.get().GetMessageWindow().GetMessagesViewStuff().GetAttachedView() != null)
	            {
	    			// Climbs six parents up from the attached view and expects a FrameLayout
	    			// there; any other layout throws ClassCastException, which the outer catch
	    			// turns into a full reset of the bubble statics.
	    			FrameLayout the_nice_list_view = (FrameLayout) messageEntry_.get().GetMessageWindow().GetMessagesViewStuff().GetAttachedView().getParent().getParent().getParent().getParent().getParent().getParent();
	    			
	    			the_nice_list_view.addView(videoInBubble_textureView);
	            }
	    		
	    		// start playing once the surface is ready
	    		videoInBubble_textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
	    			@Override
	    			public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height)
	    			{
	    				// Another container may have taken over the bubble before the surface came
	    				// up; its player must not be attached to this surface.
	    				if (videoInBubble_messageContainer != MessageContainer.this) return; // not the same element now.
	    				
	    				try {
	    			        videoInBubble_exoPlayerWay_exoPlayer.setVideoSurface(new Surface(st));
	    			        videoInBubble_exoPlayerWay_exoPlayer.prepare();
	    			        videoInBubble_exoPlayerWay_exoPlayer.play();
	    				} catch (Throwable e2) {
	    					try {
	    						StopCurrentPlayingOfVideoInAnyBubble();
	    					} catch(Throwable e3) {	}
	    				}
	    			}
	    			@Override
	    			public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height)
	    			{
	    				
	    			}
	    			@Override
	    			public boolean onSurfaceTextureDestroyed(SurfaceTexture st)
	    			{
	    				try {
	    				    StopCurrentPlayingOfVideoInAnyBubble();
	    				}
	    				catch (Throwable e) { }
	    				
	    				return false;
	    			}
	    			@Override
	    			public void onSurfaceTextureUpdated(SurfaceTexture st)
	    			{
	    				videoInBubble_textureView_ready = true;
	    				
	    				UpdateUIParentContainers(false, MediaServerObjectElement.this, 2);
	    			}
	    		});
	    			
	            UpdateUIParentContainers(false, MediaServerObjectElement.this, 2);
		    }
		    catch (Throwable e)
		    {
				try {
			    	StopCurrentPlayingOfVideoInAnyBubble();
				}
				catch (Throwable e2) { }
				videoInBubble_mediaPlayer = null;
				videoInBubble_exoPlayerWay_exoPlayer = null;
				videoInBubble_messageContainer = null;
				
				videoInBubble_textureView = null;
				videoInBubble_textureView_ready = false;
			}
				
		    return true;
		}
		
	}
}
