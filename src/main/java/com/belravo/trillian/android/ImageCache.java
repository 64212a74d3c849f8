/*
 * Turns one image source (a local file path, a web URL, a byte range in memory, or an
 * AnimatedImage with ready frame arrays) into Bitmaps sized, cropped, rounded and post-processed
 * for each caller. Results go into the named GlobalBitmapCache under a key built from the source,
 * the packed size parameters and the listener's post-process id. The SetImage and SetAnimatedImage
 * overloads reset the state flags and animation helpers and rebuild the key. GetImage first checks
 * the cache, then picks a path: it decodes a still image directly, starts a MediaServerDownloader
 * request for a web URL, or hands GIF, APNG and frame-array animation to RunnableNextFrame on a
 * shared scheduled executor, which later posts UI-thread callbacks. Most instance methods and the
 * frame renderer lock the same ImageCache instance, and APNGDrawable wraps one instance as an
 * Android Drawable.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import apng.ApngImage;
import apngdecoder.ApngDecoder;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;

/**
 * Of the downloader callbacks, only OnError acts; the others are empty because
 * DownloadImageHandler receives the data.
 */
public class ImageCache implements MediaServerDownloader.RequestHandler{
	/**
	 * Callbacks that callers pass to GetImage; a null listener is replaced by
	 * eventListenerDefault_ through GetEventListener, so every call site may assume a non-null
	 * listener.
	 */
	interface EventListener {
		void OnPostImageProcessFinished();
		//outputBitmap is an optional bitmap that may be reused for the result
		Bitmap PostImageProcess(Bitmap bitmapInput, Bitmap outputBitmap, boolean isForFinalControlRendering);
		//becomes part of the bitmap cache key
		String PostImageProcessId();
		//requests a redraw of the animated image
		void InvalidateRequest();
	}

	/**
	 * One executor shared by all instances for delayed frame rendering; it comes from
	 * AnimatedImageRenderingExecutor, so it has three threads and runs rejected tasks on the
	 * submitting thread.
	 */
	static ScheduledThreadPoolExecutor mExecutor = AnimatedImageRenderingExecutor.getInstance();

	/**
	 * Pass-through listener: bitmaps are returned unchanged and its id "self" keeps its results
	 * under keys separate from other listeners.
	 */
	class EventListenerDefault implements EventListener{

		@Override public void OnPostImageProcessFinished() {}
		@Override public void InvalidateRequest() {}

		@Override
		public Bitmap PostImageProcess(Bitmap bitmapInput,
				Bitmap outputBitmap, boolean isForFinalControlRendering) {
			return bitmapInput;
		}

		@Override public String PostImageProcessId() {return "self";}

	}
	/**
	 * Handed out by GetEventListener whenever a caller passes no listener.
	 */
	private EventListenerDefault eventListenerDefault_ = new EventListenerDefault();

	/**
	 * Download handlers this instance may have queued; ReleaseLocalResources removes each of them
	 * from the shared connection pool.
	 */
	private Vector<DownloadImageHandler> pendingDownloadRequests_ = new Vector<DownloadImageHandler>(1);
	/**
	 * Static, so every ImageCache shares the same connection pool.
	 */
	private static ConnectionThreadPool conThreads_ = new ConnectionThreadPool(3); 
	private MediaServerDownloader mediaServerDownloader_ = TrillianAPI.GetInstance().GetMediaServerDownloader();

	/**
	 * Static synchronized, so it locks the class object rather than any ImageCache instance.
	 */
	public static final synchronized void ReleaseGlobalResources(){
		if(conThreads_!= null){
			conThreads_.ClearAllPendingRequests();
		}
	}

	/**
	 * Each release step has its own try block, so a failure in the downloader release or in
	 * removing one handler does not stop the rest of the cleanup.
	 */
	public final synchronized void ReleaseLocalResources(){
		try{
			mediaServerDownloader_.ReleaseLocalResources();
		}
		catch(Throwable ex){
			//no exception
		}

		try{
			if(conThreads_ != null){
				// Walks the vector from the last index down to 0, removing each queued handler
				// from the pool before the vector is emptied at the end.
				for(int i = pendingDownloadRequests_.size()-1; i >= 0 ; i--){
					try{
						final DownloadImageHandler reqHandler = pendingDownloadRequests_.elementAt(i);
						conThreads_.RemoveRequestByHandler(reqHandler);
					}
					catch(Throwable ex){
						//no exception
					}
				}
			}

			pendingDownloadRequests_.removeAllElements();
		}
		catch(Throwable ex){
			//no exception
		}
	}

	/**
	 * Drops decoders, frame timing and render canvases but keeps the file path or data in the GIF
	 * and APNG helpers, so the next render decodes again lazily.
	 */
	public synchronized void OnNotGoingToUIRenderAnymore()
	{
		gifHelper_.OnNotGoingToUIRenderAnymore();
		apngHelper_.OnNotGoingToUIRenderAnymore();
		animImageHelper_.OnNotGoingToUIRenderAnymore();
	}

	/**
	 * Not synchronized; GetImage and RunnableNextFrame read the flag. While it is true, frames are
	 * rendered synchronously without scheduling, and each render rewinds to the first frame.
	 */
	public final void StopEmoticonAnimation(boolean stop){
		stopEmoticonAnimation_ = stop;
	}

	private String globalBitmapCacheName_ = null;
	public synchronized void SetGlobalBitmapCacheName(String globalBitmapCacheName){
		globalBitmapCacheName_ = globalBitmapCacheName;
	}

	/**
	 * Same as the two-argument form with fromIncomingMessage true, which also clears the
	 * downloading flag.
	 */
	public synchronized void SetAnimatedImage(final AnimatedImage in){
		SetAnimatedImage(in, true);
	}

	/**
	 * fromIncomingMessage false leaves isDownloadingImage_ as it is, so a download in progress
	 * still counts as pending.
	 */
	public synchronized void SetAnimatedImage(final AnimatedImage in, boolean fromIncomingMessage){
		if(fromIncomingMessage) isDownloadingImage_ = false;
		isInAnimatedFailedStateButWithPreviewImage_ = false;
		isGettingNextFrameForAnimatedImage_ = false;
		isInImageRenderingFailedState_ = false;
		isAnimatedImageNeverRequestedFrameYet_ = true;
		gifHelper_.reset();
		apngHelper_.reset();
		animImageHelper_.reset();
		// The old key part is saved before SetGlobalBitmapCacheKeyMainPart overwrites it, so
		// GetOldImage and ReleaseAndClearContainer can still reach the bitmaps of the source being
		// replaced.
		globalBitmapCacheKeyMainPartPrevious_ = globalBitmapCacheKeyMainPart_;
		animatedImage_ = in;
		// The frame helper gets the frames here; the GIF and APNG helpers stay reset because this
		// source is never treated as GIF or PNG.
		animImageHelper_.setAnimatedImage(in);
		fileName_ = null;
		fileNameCache_ = null;
		image_ = null;
		lastReturnedImageWidth_ = -1;
		lastReturnedImageHeight_ = -1;
		SetGlobalBitmapCacheKeyMainPart();
	}

	/**
	 * A null array is stored with length 0, which clears the source; other methods use
	 * SetImage(null) this way to forget the current image.
	 */
	public synchronized void SetImage(final byte[] in){
		SetImage(in, 0, in == null ? 0 : in.length);
	}

	public synchronized void SetImage(final byte[] in, final int pos, final int len){
		SetImage(in, pos, len, true);
	}

	/**
	 * Stores the array reference with its offset and length; GetImageData later returns either
	 * that array or a copy of the slice.
	 */
	public synchronized void SetImage(final byte[] in, final int pos, final int len, boolean fromIncomingMessage){
		if(fromIncomingMessage) isDownloadingImage_ = false;
		isInAnimatedFailedStateButWithPreviewImage_ = false;
		isGettingNextFrameForAnimatedImage_ = false;
		isInImageRenderingFailedState_ = false;
		isAnimatedImageNeverRequestedFrameYet_ = true;
		gifHelper_.reset();
		apngHelper_.reset();
		animImageHelper_.reset();
		globalBitmapCacheKeyMainPartPrevious_ = globalBitmapCacheKeyMainPart_;
		image_ = in;
		animatedImage_ = null;
		imagePos_ = pos;
		imageLen_ = len;
		fileName_ = null;
		fileNameCache_ = null;
		lastReturnedImageWidth_ = -1;
		lastReturnedImageHeight_ = -1;
		SetGlobalBitmapCacheKeyMainPart();

		//animation decoders work on the raw image data
		if(IsGif()){
			gifHelper_.setFileData(GetImageData());
		}
		if(IsPng()){
			apngHelper_.setFileData(GetImageData());
		}
	}

	/**
	 * Clears the source when its file is gone: the cached copy is checked first, otherwise a local
	 * path; web URLs are never checked. Exceptions from the existence test are ignored and leave
	 * the source unchanged.
	 */
	public synchronized void CheckFileExisting(){
		try{
			if(fileNameCache_ != null){
				if(!Utils.IsFileExist(fileNameCache_))
					SetImage(null);
			}
			else if(fileName_ != null){
				if(!fileName_.startsWith("http://") && !fileName_.startsWith("https://") && !Utils.IsFileExist(fileName_))
					SetImage(null);
			}
		}
		catch(Throwable ex){
			//no exception
		}
	}

	/**
	 * Same as the four-argument form with fromIncomingMessage true.
	 */
	public synchronized void SetImage(final String in, final boolean cacheImages, final boolean removeExistingBitmaps){
		SetImage(in, cacheImages, removeExistingBitmaps, true);
	}

	/**
	 * cacheImages is stored for later downloads, where it decides whether a web response is saved
	 * to the file cache or kept in memory.
	 */
	public synchronized void SetImage(final String in, final boolean cacheImages, final boolean removeExistingBitmaps, boolean fromIncomingMessage){
		if(fromIncomingMessage) isDownloadingImage_ = false;
		isInAnimatedFailedStateButWithPreviewImage_ = false;
		isGettingNextFrameForAnimatedImage_ = false;
		isInImageRenderingFailedState_ = false;
		isAnimatedImageNeverRequestedFrameYet_ = true;
		cacheImages_ = cacheImages;
		gifHelper_.reset();
		apngHelper_.reset();
		animImageHelper_.reset();
		globalBitmapCacheKeyMainPartPrevious_ = globalBitmapCacheKeyMainPart_;
		fileName_ = in;
		fileNameCache_ = null;
		// Only the file extension decides which helper receives the path, so a web URL ending in
		// .gif or .png is also handed to a helper here.
		if(IsGif()){
			gifHelper_.setFilePath(fileName_);
		}
		if(IsPng()){
			apngHelper_.setFilePath(fileName_);
		}
		image_ = null;
		animatedImage_ = null;
		lastReturnedImageWidth_ = -1;
		lastReturnedImageHeight_ = -1;
		SetGlobalBitmapCacheKeyMainPart();
		// Asks the cache to drop entries whose keys begin with the new key part, which covers
		// every size and listener variant rendered earlier for the same path.
		if(removeExistingBitmaps)
			GlobalBitmapCache.RemoveBitmapsStartsWith(globalBitmapCacheName_, globalBitmapCacheKeyMainPart_);
	}

	private String globalBitmapCacheKeyMainPart_;
	private String globalBitmapCacheKeyMainPartPrevious_;

	/**
	 * Builds the source part of every cache key. A path "/x/a.png" gives "/x/a.png___". Bytes give
	 * the SHA-1 of the whole array plus the offset and length, so two slices of one array differ.
	 * A frame source uses its unicodeText. With no source the key is null, and GetImage then skips
	 * all cache reads.
	 */
	private synchronized void SetGlobalBitmapCacheKeyMainPart(){
		globalBitmapCacheKeyMainPart_ = null;
		if(fileName_ != null){
			globalBitmapCacheKeyMainPart_ = fileName_ + "___";
		}
		else if(image_ != null){
			globalBitmapCacheKeyMainPart_ = Utils.SHA1Hash(image_) + "_" + imagePos_ + "_" + imageLen_ + "___";
		}
		else if(animatedImage_ != null){
			globalBitmapCacheKeyMainPart_ = animatedImage_.unicodeText + "___";
		}
	}

	/**
	 * Returns the key part a given file path would have, built the same way
	 * SetGlobalBitmapCacheKeyMainPart does for fileName_; a null path gives null.
	 */
	private synchronized String GetGlobalBitmapCacheKeyMainPartForFile(final String fileName){
		if(fileName != null){
			return fileName + "___";
		}
		return null;
	}

	//not synchronized; called from synchronized methods as well
	private String GetPostImageProcessId(final EventListener eventListener){
		return String.valueOf(GetEventListener(eventListener).PostImageProcessId());
	}

	private byte[] image_;
	private int imagePos_;
	private int imageLen_;
	private String fileName_;
	private String fileNameCache_;
	private AnimatedImage animatedImage_;

	/**
	 * Paths are judged only by a case-insensitive ".gif" suffix; byte sources by Utils sniffing
	 * the whole array; a frame-array source is never a GIF.
	 */
	private boolean IsGif() {
		if(fileName_ != null){
			return fileName_.toLowerCase().endsWith(".gif");
		}
		else if(image_ != null){
			String inferredType = Utils.GetBestExtensionForImageBinaryData(image_);
			return Utils.strEqualIgnoreCase(inferredType, "gif");
		}
		return false;
	}

	private boolean IsPng() {
		if(fileName_ != null){
			return fileName_.toLowerCase().endsWith(".png");
		}
		else if(image_ != null){
			String inferredType = Utils.GetBestExtensionForImageBinaryData(image_);
			return Utils.strEqualIgnoreCase(inferredType, "png");
		}
		return false;
	}

	/**
	 * Chooses the frame source in a fixed order: frame array first, then GIF, then PNG; any other
	 * format gets null, which means still-image handling.
	 */
	private AnimatedImageHelper GetAnimatedImageHelper(){
		if(animatedImage_ != null)
			return animImageHelper_;
		if(IsGif())
			return gifHelper_;
		if(IsPng())
			return apngHelper_;
		return null;
	}

	/**
	 * While a download result is being applied this reports false. A GIF counts as animated
	 * without checking its frames. A PNG counts only if the APNG decoder says so, which can decode
	 * the file on first use. A web PNG is never decoded here.
	 */
	public boolean IsAnimatedImageFormat(){
		if(blockGetImageAndReturnNull_) return false;
		if(animatedImage_ != null) return true;
		if(IsGif()) return true;
		if(IsPng()){
			//a png from the web is not checked for animation before it is downloaded
			if(fileName_ == null || !fileName_.startsWith("http://") && !fileName_.startsWith("https://")){
				// For PNG sources this call can run the full APNG decode, because isAnimated calls
				// initDecoder.
				AnimatedImageHelper helper = GetAnimatedImageHelper();
				if(helper != null) return helper.isAnimated();
			}
		}
		return false;
	}

	/**
	 * For local and in-memory GIF, PNG or frame sources the helper gives the size, which may
	 * decode. Other sources go through GetImage with bounds -1, -1 and no corner radius, so the
	 * result is also cached. A web URL starts a download there and this returns 0 until it
	 * finishes.
	 */
	public int GetImageOriginalWidth(){
		AnimatedImageHelper helper = GetAnimatedImageHelper();
		if(helper != null && (fileName_ == null || !fileName_.startsWith("http://") && !fileName_.startsWith("https://"))) return helper.GetImageOriginalWidth();
		Bitmap bmp = GetImage(-1, -1, 0, false, false);
		if(bmp != null) return bmp.getWidth();
		return 0;
	}

	/**
	 * Height counterpart of GetImageOriginalWidth, with the same source rules and the same 0
	 * result when nothing is available.
	 */
	public int GetImageOriginalHeight(){
		AnimatedImageHelper helper = GetAnimatedImageHelper();
		if(helper != null && (fileName_ == null || !fileName_.startsWith("http://") && !fileName_.startsWith("https://"))) return helper.GetImageOriginalHeight();
		Bitmap bmp = GetImage(-1, -1, 0, false, false);
		if(bmp != null) return bmp.getHeight();
		return 0;
	}

	/**
	 * Common contract for the three frame sources. RenderNextFrame draws one frame and records its
	 * delay; shouldDrawNextFrame counts that delay down; the create and check methods let
	 * RunnableNextFrame reuse render bitmaps of the right size.
	 */
	private interface AnimatedImageHelper{
		int GetImageOriginalWidth();
		int GetImageOriginalHeight();
		void reset();

		boolean HasInitializedDecoder();
		boolean isInitialized();
		boolean IsFailedToCreateDecoder();

		boolean isAnimated();

		void resetToFirstFrame();
		//milliseconds left until the next frame is due
		long shouldDrawNextFrame();

		Bitmap createRenderBitmap();
		boolean checkRenderBitmap(final Bitmap bmpRender);

		//how many render bitmaps renderNextFrame needs
		int getRenderNextFrameRequiredBitmapCount();

		/**
		 * The three bitmaps are the ones RunnableNextFrame creates and caches; helpers needing
		 * fewer ignore the extra arguments.
		 */
		void renderNextFrame(final Bitmap bmpRender, final Bitmap bmpRender2, final Bitmap bmpRender3, long callTimestamp);
	}
	/**
	 * Decodes the whole APNG into an ApngImage on first use and composites frames onto a
	 * canvas-sized bitmap following each frame's dispose and blend operations. It uses three
	 * bitmaps: the composed image, a saved copy for restoring regions, and scratch space for one
	 * frame's pixels.
	 */
	private static class ApngHelper implements AnimatedImageHelper {

		/**
		 * -1 means no frame has been drawn, so the next render starts at frame 0.
		 */
		int lastFrameIndex_ = -1;

		long lastFrameDelay_;
		long lastFrameTimestamp_;

		ApngImage decodedData_;
		String filePath_;
		byte[] fileData_;

		/**
		 * Set when decoding throws; the catch in initDecoder calls reset first, so the source is
		 * also gone and isInitialized turns false, which TryAnimateImageAfterErrorAgain relies on.
		 */
		boolean failedToCreateDecoder_ = false;

		Canvas bmpRenderCanvas_;
		Bitmap bmpRender_;
		Canvas bmpRenderPreviousCanvas_;
		Bitmap bmpRenderPrevious_;

		/**
		 * The SRC paint copies pixels, alpha included, over the destination; the zero paint fills
		 * with fully transparent pixels using SRC, which clears a region instead of drawing over
		 * it.
		 */
		public ApngHelper(){
			paintSrcMode_.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			paintZeroMode_.setARGB(0, 0, 0, 0);
			paintZeroMode_.setStyle(Paint.Style.FILL);
			paintZeroMode_.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		}

		/**
		 * The file path, data and failure flag are kept, so the next query decodes again.
		 */
		public void OnNotGoingToUIRenderAnymore(){
			decodedData_ = null;
			disposeBmp_ = null;
			lastFrameDelay_ = 0;
			lastFrameTimestamp_ = 0;
			lastFrameIndex_ = -1;

			bmpRender_ = null;
			bmpRenderCanvas_ = null;
			bmpRenderPrevious_ = null;
			bmpRenderPreviousCanvas_ = null;
		}

		/**
		 * Reports failure only while nothing is decoded; a later successful decode overrides the
		 * flag.
		 */
		@Override
		public boolean IsFailedToCreateDecoder() {
			return decodedData_ == null && failedToCreateDecoder_;
		}

		@Override
		public boolean HasInitializedDecoder() {
			return decodedData_ != null;
		}

		/**
		 * True when a source is set, not when decoding has worked.
		 */
		@Override
		public boolean isInitialized(){
			return filePath_ != null || fileData_ != null;
		}

		public void reset() {
			filePath_ = null;
			fileData_ = null;
			decodedData_ = null;
			disposeBmp_ = null;
			failedToCreateDecoder_ = false;

			lastFrameDelay_ = 0;
			lastFrameTimestamp_ = 0;
			lastFrameIndex_ = -1;

			bmpRender_ = null;
			bmpRenderCanvas_ = null;
			bmpRenderPrevious_ = null;
			bmpRenderPreviousCanvas_ = null;
		}

		public void setFilePath(String filePath) {
			reset();
			filePath_ = filePath;
		}

		public void setFileData(byte[] fileData) {
			reset();
			fileData_ = fileData;
		}

		public boolean isAnimated() {
			initDecoder();
			if(decodedData_ != null) return decodedData_.isAnimated();
			return false;
		}

		public int GetImageOriginalWidth(){
			initDecoder();
			if(decodedData_ != null) return decodedData_.canvasSize.width;
			return 0;
		}

		public int GetImageOriginalHeight(){
			initDecoder();
			if(decodedData_ != null) return decodedData_.canvasSize.height;
			return 0;
		}

		/**
		 * Allocated by initDecoder with room for the largest frame that uses dispose-to-previous,
		 * at four ints per pixel; a 10x20 frame gives 800 entries. Stays null when no frame needs
		 * it.
		 */
		int[] disposeBmp_;
		/**
		 * Makes shouldDrawNextFrame negative at once and restarts playback at frame 0 on the next
		 * render.
		 */
		public void resetToFirstFrame(){
			lastFrameDelay_ = 0;
			lastFrameTimestamp_ = 0;
			lastFrameIndex_ = -1;
		}

		/**
		 * 
		 * @return < 0 if you need to request next frame 
		 */
		public long shouldDrawNextFrame(){
			// Milliseconds left before the next frame is due. With a 100 ms delay and a render 40
			// ms ago this gives 60; after a reset the timestamp is 0, so the result is large and
			// negative.
			return lastFrameDelay_ - (SystemClock.uptimeMillis() - lastFrameTimestamp_);
		}

		/**
		 * Decodes only once per source; a file path wins over in-memory data. The file stream is
		 * closed in finally even if decoding throws. Any Throwable, out-of-memory included, wipes
		 * the source and sets the failure flag, so nothing is retried until a source is set again.
		 */
		private void initDecoder() {
			if (decodedData_ == null) {
				try{
					if (filePath_ != null) {
						InputStream fileInput = Utils.OpenFileInputStream(filePath_);
						try{
							decodedData_ = ApngDecoder.decode(new BufferedInputStream(fileInput));
						}
						finally{
							try{
								fileInput.close();
							}
							catch(Throwable exClose){
								//no exception
							}
						}
					} else if (fileData_ != null) {
						decodedData_ = ApngDecoder.decode(new ByteArrayInputStream(fileData_));
					}
					if(decodedData_ != null){
						int disposeBmpCnt = 0;
						if(decodedData_.getFrames() != null)
							for(ApngImage.ApngFrame frame: decodedData_.getFrames()){
								// Only frames disposed with PREVIOUS count toward the buffer size.
								if(frame.control.disposeOp == APNG_DISPOSE_OP_PREVIOUS)
									disposeBmpCnt = Math.max(disposeBmpCnt, frame.pixels.getWidth()*frame.pixels.getHeight()*4);
							}
						if(disposeBmpCnt>0) disposeBmp_ = new int[disposeBmpCnt];
					}
				}
				catch(Throwable ex){
					reset();
					failedToCreateDecoder_ = true;
				}
			}
		}

		/**
		 * Canvas width after a lazy decode, or 0 when decoding failed; APNGDrawable uses it as its
		 * intrinsic size.
		 */
		public  int getBitmapWidth(){
			initDecoder();
			if (decodedData_ != null) {
				return  decodedData_.canvasSize.width;
			} 
			return  0;
		}

		public  int getBitmapHeight(){
			initDecoder();
			if (decodedData_ != null) {
				return  decodedData_.canvasSize.height;
			} 
			return  0;
		}

		/**
		 * A blank canvas-sized ARGB bitmap, or null when the APNG cannot be decoded.
		 */
		public Bitmap createRenderBitmap(){
			initDecoder();
			if (decodedData_ != null) {
				return Utils.CreateBitmapOptimal(decodedData_.canvasSize.width, decodedData_.canvasSize.height, Config.ARGB_8888);
			} 
			return null;
		}

		/**
		 * A cached render bitmap can be reused only when something is decoded and the bitmap
		 * matches the canvas size exactly; otherwise RunnableNextFrame makes a new one.
		 */
		public boolean checkRenderBitmap(final Bitmap bmpRender){
			if(bmpRender == null) return false;
			return decodedData_ != null && bmpRender.getWidth() == decodedData_.canvasSize.width && bmpRender.getHeight() == decodedData_.canvasSize.height;
		}

		Rect rect1_ = new Rect();
		Rect rect2_ = new Rect();
		Paint paintSrcMode_ = new Paint();
		Paint paintZeroMode_ = new Paint();
		/**
		 * Arguments are the composed render target, the saved-state bitmap and a scratch bitmap
		 * for raw frame pixels. Each call disposes the previous frame's area, saves state if the
		 * next frame needs it, then draws the next frame at its offset. Any null bitmap returns
		 * without changing the frame index.
		 */
		public void renderNextFrame(final Bitmap bmpRender, final Bitmap bmpRenderPrevious, final Bitmap bmpFrame, long callTimestamp){
			if(bmpRender == null || bmpRenderPrevious == null || bmpFrame == null) return;

			initDecoder();
			if (decodedData_ != null) {
				// Keeps the index of the frame now on screen, whose dispose operation runs before
				// the next frame is drawn.
				final int lastFrameIndex = lastFrameIndex_;
				// Wraps at the frame count: with 4 frames, index 3 goes to 0, and a fresh -1 also
				// goes to 0.
				lastFrameIndex_ = (lastFrameIndex_+1) >= decodedData_.getPlaybackInfo().frameCount ? 0 : (lastFrameIndex_+1);
				//frames are not shown shorter than 30 ms
				lastFrameDelay_ = Math.max(((ApngImage.ApngFrame)decodedData_.getFrames().get(lastFrameIndex_)).control.getDelayMs(), 30);

				// BACKGROUND is the default, so moving to frame 0 clears the whole canvas and each
				// loop starts from empty.
				byte disposeOp = APNG_DISPOSE_OP_BACKGROUND;
				ApngImage.ApngFrame prevAnimFrame = null;
				if(lastFrameIndex_ != 0){
					prevAnimFrame = (ApngImage.ApngFrame)decodedData_.getFrames().get(lastFrameIndex);
					disposeOp = prevAnimFrame.control.disposeOp;
					// When frame 0 is being left and it asked for PREVIOUS, its area is cleared
					// instead, since nothing before frame 0 exists to restore.
					if (lastFrameIndex == 0 && 
						disposeOp == APNG_DISPOSE_OP_PREVIOUS)
						disposeOp = APNG_DISPOSE_OP_BACKGROUND;
				}
				ApngImage.ApngFrame nextAnimFrame = (ApngImage.ApngFrame)decodedData_.getFrames().get(lastFrameIndex_);

				// Canvases are rebuilt only when RunnableNextFrame passes a different bitmap
				// instance, so steady playback reuses them.
				if(bmpRender_ != bmpRender){
					bmpRender_ = bmpRender;
					bmpRenderCanvas_ = new Canvas(bmpRender_);
				}
				if(bmpRenderPrevious_ != bmpRenderPrevious){
					bmpRenderPrevious_ = bmpRenderPrevious;
					bmpRenderPreviousCanvas_ = new Canvas(bmpRenderPrevious_);
				}

				//dispose()
				if(disposeOp == APNG_DISPOSE_OP_BACKGROUND){
					// Clears only the rectangle of the frame that was shown; at frame 0 it clears
					// the full canvas.
					if(lastFrameIndex_!=0)
						bmpRenderCanvas_.drawRect(prevAnimFrame.control.xOffset, prevAnimFrame.control.yOffset, prevAnimFrame.control.xOffset+prevAnimFrame.control.width, prevAnimFrame.control.yOffset+prevAnimFrame.control.height, paintZeroMode_);
					else
						bmpRenderCanvas_.drawRect(0, 0, decodedData_.canvasSize.width, decodedData_.canvasSize.height, paintZeroMode_);
				}
				else if(disposeOp == APNG_DISPOSE_OP_PREVIOUS){
					// Copies the saved pixels back into the previous frame's rectangle, undoing
					// exactly what that frame drew.
					rect1_.set(prevAnimFrame.control.xOffset, prevAnimFrame.control.yOffset, prevAnimFrame.control.xOffset+prevAnimFrame.control.width, prevAnimFrame.control.yOffset+prevAnimFrame.control.height);
					bmpRenderCanvas_.drawBitmap(bmpRenderPrevious_, rect1_, rect1_, paintSrcMode_);
				}
				//end of dispose()

				//blend()
				if(nextAnimFrame.control.disposeOp == APNG_DISPOSE_OP_PREVIOUS && disposeOp != APNG_DISPOSE_OP_PREVIOUS){
					bmpRenderPreviousCanvas_.drawBitmap(bmpRender_, 0, 0, paintSrcMode_);
				}

				// The frame's pixels go to the top-left of the scratch bitmap, and only the
				// frame-sized rectangle at 576 is read back from it.
				bmpFrame.setPixels(nextAnimFrame.pixels.getPixels(), 0, nextAnimFrame.pixels.getWidth(), 0, 0, nextAnimFrame.pixels.getWidth(), nextAnimFrame.pixels.getHeight());
				rect1_.set(0, 0, nextAnimFrame.pixels.getWidth(), nextAnimFrame.pixels.getHeight());
				rect2_.set(nextAnimFrame.control.xOffset, nextAnimFrame.control.yOffset, nextAnimFrame.control.xOffset+nextAnimFrame.pixels.getWidth(), nextAnimFrame.control.yOffset+nextAnimFrame.pixels.getHeight());
				// Blend SOURCE overwrites the target area, transparency included; otherwise the
				// null paint uses the default alpha compositing over the existing image.
				bmpRenderCanvas_.drawBitmap(bmpFrame, rect1_, rect2_, nextAnimFrame.control.blendOp == APNG_BLEND_OP_SOURCE ? paintSrcMode_ : null);

				lastFrameTimestamp_ = SystemClock.uptimeMillis();
				// Subtracts the time since the call started. Delay 100, call at 1000, done at
				// 1015: the delay becomes 85 from 1015, so the next frame is due at 1100 as
				// planned.
				lastFrameDelay_ -= lastFrameTimestamp_ - callTimestamp;
			}
		}

		@Override
		public  int getRenderNextFrameRequiredBitmapCount(){
			// Render target, saved state and scratch frame.
			return 3;
		}
	}

	/**
	 * Values compared against the dispose and blend fields of each APNG frame control.
	 */
	private static final byte APNG_DISPOSE_OP_BACKGROUND = 1;
	private static final byte APNG_DISPOSE_OP_PREVIOUS = 2;
	private static final byte APNG_BLEND_OP_SOURCE = 0;

	/**
	 * Wraps a GifDecoder that renders any frame straight into one bitmap with seekToFrame, so no
	 * compositing state is kept here; the decoder is recycled whenever the helper is reset or
	 * released.
	 */
	private static class GifHelper implements AnimatedImageHelper{

		long lastFrameDelay_;
		long lastFrameTimestamp_;

		GifDecoder decoder_;
		String filePath_;
		byte[] fileData_;

		boolean failedToCreateDecoder_ = false;

		public GifHelper(){
		}

		/**
		 * Recycles the decoder but keeps the source, so the next query decodes again.
		 */
		public void OnNotGoingToUIRenderAnymore(){
			if(decoder_ != null) decoder_.recycle();
			decoder_ = null;
			lastFrameDelay_ = 0;
			lastFrameTimestamp_ = 0;
			frameIndex_ = -1;
		}

		@Override
		public boolean IsFailedToCreateDecoder() {
			return decoder_ == null && failedToCreateDecoder_;
		}

		@Override
		public boolean HasInitializedDecoder() {
			return decoder_ != null;
		}

		@Override
		public boolean isInitialized(){
			return filePath_ != null || fileData_ != null;
		}

		public void reset() {
			filePath_ = null;
			fileData_ = null;
			// The decoder is recycled before its reference is dropped.
			if(decoder_ != null) decoder_.recycle();
			decoder_ = null;
			failedToCreateDecoder_ = false;

			lastFrameDelay_ = 0;
			lastFrameTimestamp_ = 0;
			frameIndex_ = -1;
		}

		public void setFilePath(String filePath) {
			reset();
			filePath_ = filePath;
		}

		public void setFileData(byte[] fileData) {
			reset();
			fileData_ = fileData;
		}

		public boolean isAnimated() {
			initDecoder();
			if(decoder_ != null) return decoder_.isAnimated();
			return false;
		}

		public int GetImageOriginalWidth(){
			initDecoder();
			if(decoder_ != null) return decoder_.getWidth();
			return 0;
		}

		public int GetImageOriginalHeight(){
			initDecoder();
			if(decoder_ != null) return decoder_.getHeight();
			return 0;
		}

		int frameIndex_ = -1;

		public void resetToFirstFrame(){
			lastFrameDelay_ = 0;
			lastFrameTimestamp_ = 0;
			frameIndex_ = -1;
		}

		/**
		 * 
		 * @return < 0 if you need to request next frame 
		 */
		public long shouldDrawNextFrame(){
			return lastFrameDelay_ - (SystemClock.uptimeMillis() - lastFrameTimestamp_);
		}

		/**
		 * Opens a buffered stream for a file path, or reads the byte array. Any Throwable clears
		 * the source and sets the failure flag, the same way ApngHelper handles it.
		 */
		private void initDecoder() {
			if (decoder_ == null) {
				try{
					if (filePath_ != null) {
						decoder_ = new GifDecoder(new InputSource.InputStreamSource(new BufferedInputStream(Utils.OpenFileInputStream(filePath_))));
					} else if (fileData_ != null) {
						decoder_ = new GifDecoder(new InputSource.ByteArraySource(fileData_));
					}
				}
				catch(Throwable ex){
					reset();
					failedToCreateDecoder_ = true;
				}
			}
		}

		/**
		 * Reuse rule for cached render bitmaps: a live decoder and an exact match with the GIF's
		 * size.
		 */
		public boolean checkRenderBitmap(final Bitmap bmpRender){
			if(bmpRender == null) return false;
			return decoder_ != null && bmpRender.getWidth() == decoder_.getWidth() && bmpRender.getHeight() == decoder_.getHeight();
		}

		public Bitmap createRenderBitmap(){
			initDecoder();
			if (decoder_ != null) {
				return Utils.CreateBitmapOptimal(decoder_.getWidth(), decoder_.getHeight(), Config.ARGB_8888);
			} 
			return null;
		}

		/**
		 * Only the first bitmap is used. The index wraps with modulo, so 3 frames go 0, 1, 2, 0. A
		 * frame count of 0 would throw ArithmeticException, which RunnableNextFrame treats as a
		 * render failure.
		 */
		public void renderNextFrame(final Bitmap bmpRender, final Bitmap bmpRender2, final Bitmap bmpRender3, long callTimestamp){
			if(bmpRender == null) return;

			initDecoder();
			if (decoder_ != null) {
				frameIndex_ = (frameIndex_+1) % decoder_.getNumberOfFrames();
				decoder_.seekToFrame(frameIndex_, bmpRender);
				// The GIF frame duration is used as it is, without the 30 ms floor the other
				// helpers apply, and is then trimmed by the render time.
				lastFrameDelay_ = decoder_.getFrameDuration(frameIndex_);
				lastFrameTimestamp_ = SystemClock.uptimeMillis();
				lastFrameDelay_ -= lastFrameTimestamp_ - callTimestamp;
			}
		}

		@Override
		public  int getRenderNextFrameRequiredBitmapCount(){
			return 1;
		}
	}

	/**
	 * Plays an AnimatedImage whose frames are already ARGB int arrays, copying one frame per
	 * render; there is nothing to decode, so initDecoder does nothing and failure is never
	 * reported.
	 */
	private static class AnimatedEmojiHelper implements AnimatedImageHelper{
		AnimatedImage animatedImage_;

		long lastFrameDelay_;
		long lastFrameTimestamp_;

		Bitmap bmpRender_;

		public AnimatedEmojiHelper(){
		}

		public void OnNotGoingToUIRenderAnymore(){
		}

		@Override
		public boolean IsFailedToCreateDecoder() {
			return false;
		}

		@Override
		public boolean HasInitializedDecoder() {
			return animatedImage_ != null;
		}

		@Override
		public boolean isInitialized(){
			return animatedImage_ != null;
		}

		public void reset() {
			animatedImage_ = null;
			lastFrameDelay_ = 0;
			lastFrameTimestamp_ = 0;
			lastFrameIndex_ = -1;
		}

		public void setAnimatedImage(final AnimatedImage animImg) {
			reset();
			animatedImage_ = animImg;
		}

		/**
		 * A frame source counts as animated only with more than one frame.
		 */
		public boolean isAnimated() {
			initDecoder();
			return animatedImage_ != null && animatedImage_.frames.length > 1;
		}

		public int GetImageOriginalWidth(){
			initDecoder();
			if(animatedImage_ != null) return animatedImage_.width;
			return 0;
		}

		public int GetImageOriginalHeight(){
			initDecoder();
			if(animatedImage_ != null) return animatedImage_.height;
			return 0;
		}

		int lastFrameIndex_ = -1;

		public void resetToFirstFrame(){
			lastFrameDelay_ = 0;
			lastFrameTimestamp_ = 0;
			lastFrameIndex_ = -1;
		}

		/**
		 * 
		 * @return < 0 if you need to request next frame 
		 */
		public long shouldDrawNextFrame(){
			return lastFrameDelay_ - (SystemClock.uptimeMillis() - lastFrameTimestamp_);
		}

		public int getBitmapWidth(){
			initDecoder();
			if (animatedImage_ != null) {
				return  animatedImage_.width;
			} 
			return  0;
		}

		public int getBitmapHeight(){
			initDecoder();
			if (animatedImage_ != null) {
				return  animatedImage_.height;
			} 
			return  0;
		}

		private void initDecoder() {
		}

		public boolean checkRenderBitmap(final Bitmap bmpRender){
			if(bmpRender == null) return false;
			return animatedImage_ != null && bmpRender.getWidth() == animatedImage_.width && bmpRender.getHeight() == animatedImage_.height;
		}

		public Bitmap createRenderBitmap(){
			initDecoder();
			if (animatedImage_ != null) {
				return Utils.CreateBitmapOptimal(animatedImage_.width, animatedImage_.height, Config.ARGB_8888);
			} 
			return null;
		}

		/**
		 * Only the first bitmap is used. Each frame array must hold width times height ints, since
		 * setPixels reads it row by row with stride width.
		 */
		public void renderNextFrame(final Bitmap bmpRender, final Bitmap bmpRender2, final Bitmap bmpRender3, long callTimestamp){
			if(bmpRender == null) return;

			initDecoder();
			if (animatedImage_ != null) {
				lastFrameIndex_ = (lastFrameIndex_+1) >= animatedImage_.frames.length ? 0 : (lastFrameIndex_+1);
				// Frames are shown for at least 30 ms; a stored delay of 10 becomes 30.
				lastFrameDelay_ = Math.max(animatedImage_.framesDelayMs[lastFrameIndex_], 30);

				if(bmpRender_ != bmpRender){
					bmpRender_ = bmpRender;
				}
				bmpRender.setPixels(animatedImage_.frames[lastFrameIndex_], 0, animatedImage_.width, 0, 0, animatedImage_.width, animatedImage_.height);
				lastFrameTimestamp_ = SystemClock.uptimeMillis();
				lastFrameDelay_ -= lastFrameTimestamp_ - callTimestamp;
			}
		}

		public  int getRenderNextFrameRequiredBitmapCount(){
			return 1;
		}
	}

	/**
	 * When false, animated sources are rendered and cached as one still image by GetImage's
	 * still-image path.
	 */
	private boolean isAnimateImages_ = true;

	/**
	 * Only takes effect for sources IsAnimatedImageFormat accepts, and that check may decode a
	 * PNG.
	 */
	public synchronized void SetAnimateImages(boolean in){
		if(IsAnimatedImageFormat()) isAnimateImages_ = in;
	}

	public synchronized boolean GetAnimateImages(){
		return isAnimateImages_;
	}

	/**
	 * True when there is nothing to load, so callers waiting for an image stop waiting; otherwise
	 * it only checks the cache and never decodes.
	 */
	public synchronized boolean HasLoadedImage(int maxWidth, int maxHeight, int rc, boolean useExactlySpecifiedSizes, boolean cropSquareCenteredImage, EventListener eventListener){
		if(!HasImageData()) return true;
		return IsContainImage(maxWidth, maxHeight, rc, useExactlySpecifiedSizes, cropSquareCenteredImage, eventListener);
	}

	/**
	 * Used after a decode failure or a preview fallback has emptied the helper: the same source is
	 * set again so the helper gets it back. For a local file, fileNameCache_ is then set to the
	 * path, because SetImage cleared it.
	 */
	public synchronized void TryAnimateImageAfterErrorAgain(){
		if(HasImageData(true) && GetAnimatedImageHelper() != null && !GetAnimatedImageHelper().isInitialized()){
			if(fileName_ != null){
				SetImage(fileName_, cacheImages_, false);
				if(!fileName_.startsWith("http://") && !fileName_.startsWith("https://"))
					fileNameCache_ = fileName_;
			}
			else if(image_ != null){
				SetImage(image_, imagePos_, imageLen_);
			}
		}
	}

	/**
	 * True in the preview fallback, or when an animated source has data but its helper lost its
	 * source.
	 */
	public synchronized boolean IsAnimatedImageAndFailedToRender(){
		return 
				isInAnimatedFailedStateButWithPreviewImage_ ||
				IsAnimatedImageFormat() && !GetAnimatedImageHelper().isInitialized() && HasImageData(false);
	}

	public synchronized boolean HasImageData(){
		return fileName_ != null || image_ != null || animatedImage_ != null;
	}

	/**
	 * Not synchronized. A local path counts as data; with checkFileExisting the file must also
	 * exist, and any error reading that counts as no data. Web URLs and frame-array sources count
	 * only if image_ is set.
	 */
	public boolean HasImageData(boolean checkFileExisting){
		if(fileName_ != null && !fileName_.startsWith("http://") && !fileName_.startsWith("https://")){
			if(!checkFileExisting)
				return true;
			else{
				try
				{
					return Utils.IsFileExist(fileName_);
				}
				catch (Throwable e)
				{
					return false;
				}
			}
		}
		return image_ != null;
	}

	/**
	 * Set by GetImage's web branch and cleared by the download handler callbacks, by OnError, and
	 * by any SetImage or SetAnimatedImage called with fromIncomingMessage true.
	 */
	private boolean isDownloadingImage_ = false;
	public final boolean IsImageBeeingDownloaded(){
		return isDownloadingImage_;
	}

	private boolean isGettingNextFrameForAnimatedImage_ = false;
	private long requestedInvalidateForAnimatedImageTimestamp_ = 0;
	public final synchronized boolean IsGettingNextFrameForAnimatedImage(){
		return isGettingNextFrameForAnimatedImage_;
	}

	private boolean isInAnimatedFailedStateButWithPreviewImage_ = false;
	public final synchronized boolean IsInAnimatedFailedStateButWithPreviewImage(){
		return isInAnimatedFailedStateButWithPreviewImage_;
	}

	private boolean isInImageRenderingFailedState_ = false;
	private boolean isAnimatedImageNeverRequestedFrameYet_ = true;
	private boolean cacheImages_ = true;
	/**
	 * Reads the whole file for a path. For bytes it returns the stored array itself when the slice
	 * covers all of it, and a copy of the slice otherwise. Read errors are logged and give null.
	 */
	public synchronized byte[] GetImageData(){
		try{
			if(fileName_ != null)
				return Utils.FileContentRead(fileName_);
			else if(image_ != null)
				return imagePos_ == 0 && imageLen_ == image_.length ? image_ : Utils.CloneByteArray(image_, imagePos_, imageLen_);
			return null;
		}
		catch(Throwable ex){
			LogFile.GetInstance().Write("ImageCache.GetImageData Exception: can't read file. What(): " + ex.toString());
			return null;
		}
	}

	public final synchronized String GetImageFileName(){
		return fileName_;
	}

	public final synchronized String GetCachedImageFileName(){
		return fileNameCache_;
	}

	/**
	 * Clears bitmaps of both the current and the previous source, so images from before the last
	 * source change are freed too.
	 */
	private final synchronized void ReleaseAndClearContainer(){
		GlobalBitmapCache.RemoveBitmapsStartsWith(globalBitmapCacheName_, globalBitmapCacheKeyMainPart_);
		GlobalBitmapCache.RemoveBitmapsStartsWith(globalBitmapCacheName_, globalBitmapCacheKeyMainPartPrevious_);
	}

	public final synchronized void ResetCache(){
		ReleaseAndClearContainer();
	}

	/**
	 * One reusable task per instance. GetImage overwrites its fields only while
	 * isGettingNextFrameForAnimatedImage_ is false, so at most one frame render is pending at a
	 * time.
	 */
	private RunnableNextFrame runPrepareNextFrame_ = new RunnableNextFrame();
	private class RunnableNextFrame implements Runnable{
		int maxWidth_;
		int maxHeight_;
		int rc_;
		boolean useExactlySpecifiedSizes;
		boolean cropSquareCenteredImage;
		Runnable runOnImageCreate_;
		EventListener eventListener_;
		boolean hasPreviousImage;
		boolean skipAnimationInvalidates_;
		long imageKey_;
		@Override
		public void run() {
			// The whole render runs under the instance lock, so no SetImage can swap the source
			// mid-frame.
			synchronized(ImageCache.this){
			boolean animDecoderFailed = false;
			Bitmap ret = null;
			boolean hasInvalidated = false;
			try{
				// A stopped animation rewinds before each render, so only the first frame is
				// produced.
				if(stopEmoticonAnimation_){
					if(IsAnimatedImageFormat() && GetAnimatedImageHelper() != null)
						GetAnimatedImageHelper().resetToFirstFrame();
				}

				// In the preview fallback the render stops if the current output slot still holds
				// the preview; otherwise, when the helper has lost its source, animation is tried
				// again.
				if(isInAnimatedFailedStateButWithPreviewImage_){
					if(GlobalBitmapCache.GetBitmap(globalBitmapCacheName_, globalBitmapCacheKeyMainPart_ + String.valueOf(imageKey_) + GetPostImageProcessId(eventListener_) + (IsAnimatedImageFormat() ? "_anim_" + ImageCache.this + "_" + GetAnimBitmapIndToUse(animBitmapIndToUse_) : "")) != null){
						return;
					}
					if(IsAnimatedImageFormat() && GetAnimatedImageHelper() != null && !GetAnimatedImageHelper().isInitialized()){
						TryAnimateImageAfterErrorAgain();
					}
				}
				final long callTimestamp = SystemClock.uptimeMillis();
				// Render bitmaps live in GlobalBitmapCache. Their keys include the packed size key
				// and this instance's default Object string, so each ImageCache instance and size
				// keeps its own composition state.
				Bitmap old_bmpRender_ = GlobalBitmapCache.GetBitmap(globalBitmapCacheName_, globalBitmapCacheKeyMainPart_ + String.valueOf(imageKey_) + "_anim_renderer" + ImageCache.this + "_");
				Bitmap old_bmpRender2_ = GetAnimatedImageHelper().getRenderNextFrameRequiredBitmapCount() >= 2 ? GlobalBitmapCache.GetBitmap(globalBitmapCacheName_, globalBitmapCacheKeyMainPart_ + String.valueOf(imageKey_) + "_anim_renderer_2" + ImageCache.this + "_") : null;
				Bitmap old_bmpRender3_ = GetAnimatedImageHelper().getRenderNextFrameRequiredBitmapCount() >= 3 ? GlobalBitmapCache.GetBitmap(globalBitmapCacheName_, globalBitmapCacheKeyMainPart_ + String.valueOf(imageKey_) + "_anim_renderer_3" + ImageCache.this + "_") : null;

				boolean bitmapOneRecreated = false;
				// A missing or wrong-sized render bitmap is replaced by a blank one and playback
				// rewinds, since frames composed on the old bitmap are lost.
				if(!GetAnimatedImageHelper().checkRenderBitmap(old_bmpRender_) ||
					old_bmpRender_ == null || !GetAnimatedImageHelper().checkRenderBitmap(old_bmpRender_)){
					old_bmpRender_ = GetAnimatedImageHelper().createRenderBitmap();
					bitmapOneRecreated = true;
					GlobalBitmapCache.AddBitmap(globalBitmapCacheName_, globalBitmapCacheKeyMainPart_ + String.valueOf(imageKey_) + "_anim_renderer" + ImageCache.this + "_", old_bmpRender_);
					GetAnimatedImageHelper().resetToFirstFrame();
				}
				if(GetAnimatedImageHelper().getRenderNextFrameRequiredBitmapCount() >= 2){
					// Mismatched second or third bitmaps also count as recreated, so the output
					// buffer below is not reused after a size change.
					bitmapOneRecreated = bitmapOneRecreated || !GetAnimatedImageHelper().checkRenderBitmap(old_bmpRender2_);
					if(old_bmpRender2_ == null || !GetAnimatedImageHelper().checkRenderBitmap(old_bmpRender2_)){
						old_bmpRender2_ = GetAnimatedImageHelper().createRenderBitmap();
						GlobalBitmapCache.AddBitmap(globalBitmapCacheName_, globalBitmapCacheKeyMainPart_ + String.valueOf(imageKey_) + "_anim_renderer_2" + ImageCache.this + "_", old_bmpRender2_);
						GetAnimatedImageHelper().resetToFirstFrame();
					}
				}
				if(GetAnimatedImageHelper().getRenderNextFrameRequiredBitmapCount() >= 3){
					bitmapOneRecreated = bitmapOneRecreated || !GetAnimatedImageHelper().checkRenderBitmap(old_bmpRender3_);
					if(old_bmpRender3_ == null || !GetAnimatedImageHelper().checkRenderBitmap(old_bmpRender3_)){
						old_bmpRender3_ = GetAnimatedImageHelper().createRenderBitmap();
						GlobalBitmapCache.AddBitmap(globalBitmapCacheName_, globalBitmapCacheKeyMainPart_ + String.valueOf(imageKey_) + "_anim_renderer_3" + ImageCache.this + "_", old_bmpRender3_);
						GetAnimatedImageHelper().resetToFirstFrame();
					}
				}
				// May return without drawing when the helper gets a null bitmap, for example when
				// createRenderBitmap failed.
				GetAnimatedImageHelper().renderNextFrame(old_bmpRender_, old_bmpRender2_, old_bmpRender3_, callTimestamp);
				final Bitmap bmpRenderFinal = old_bmpRender_;
				// The slot index is read before the increment at the end.
				final int animBitmapIndToUse_voidKeepInputAmnotation__ = animBitmapIndToUse_;
				// The buffer is taken from the other slot, not the one GetImage is returning now.
				// With the index at 4, GetImage reads slot 0 while this render writes slot 1, then
				// the increment to 5 makes GetImage read slot 1.
				Bitmap bmpRender2 = GlobalBitmapCache.GetBitmap(globalBitmapCacheName_, globalBitmapCacheKeyMainPart_ + String.valueOf(imageKey_) + GetPostImageProcessId(eventListener_) + (IsAnimatedImageFormat() ? "_anim_" + ImageCache.this + "_" + GetAnimBitmapIndToUse(animBitmapIndToUse_voidKeepInputAmnotation__ + 1) : ""));
				bmpRender2 = bitmapOneRecreated ? null : bmpRender2; //the previous output is not reused when a render bitmap was recreated
				try{
					// Pipeline: resize to the bounds, doubled when cropping so the crop keeps
					// detail; crop a centered square; scale to the bounds; round the corners; then
					// the listener copies or changes the result, possibly into the reused buffer.
					// Exceptions leave ret null, which counts as failure below.
					ret = GetEventListener(eventListener_).PostImageProcess(
							getRoundedCornerBitmap(
									getExactlyScaledBitmap(
											getSqaureCenteredBitmap(Utils.CreateResizedBitmap(bmpRenderFinal, cropSquareCenteredImage ? maxWidth_ * 2 : maxWidth_, cropSquareCenteredImage ? maxHeight_ * 2 : maxHeight_, 
									useExactlySpecifiedSizes, null), cropSquareCenteredImage, maxWidth_, maxHeight_), useExactlySpecifiedSizes, maxWidth_, maxHeight_), maxWidth_, maxHeight_, rc_), bmpRender2, true);
				}
				catch(Throwable ex){
					//no exception
				}
				// Success stores the frame in the next slot and advances the index so the
				// following GetImage picks it up; a null result or null key is a failure.
				if(globalBitmapCacheKeyMainPart_ != null && ret != null){
					UpdateLastReturnedImageWidthHeight(ret);
					GlobalBitmapCache.AddBitmap(globalBitmapCacheName_, globalBitmapCacheKeyMainPart_ + String.valueOf(imageKey_) + GetPostImageProcessId(eventListener_) + (IsAnimatedImageFormat() ? "_anim_" + ImageCache.this + "_" + GetAnimBitmapIndToUse(animBitmapIndToUse_voidKeepInputAmnotation__ + 1) : ""), ret);
					animBitmapIndToUse_++;
				}
				else{
					animDecoderFailed = true;
				}
				hasInvalidated = true;
				isGettingNextFrameForAnimatedImage_ = false;
				try{
					GetEventListener(eventListener_).OnPostImageProcessFinished();
				}
				catch(Throwable ex){
					//no exception
				}
			}
			catch(Throwable ex){
				animDecoderFailed = true;
			}
			isGettingNextFrameForAnimatedImage_ = false;

			// Falls back to a still preview only when the decoder failed to be created or exists;
			// a helper that just lacks a source gets no fallback.
			if(
					animDecoderFailed && 
					(
							GetAnimatedImageHelper().IsFailedToCreateDecoder() || 
							GetAnimatedImageHelper().HasInitializedDecoder()
					)
				){
				try{ 
					// Local files are decoded straight from disk and bytes from memory, through
					// the same still-image pipeline as GetImage.
					if(IsAnimatedImageFormat() && fileName_ != null && !fileName_.startsWith("http://") && !fileName_.startsWith("https://")){ 
						ret = GetEventListener(eventListener_).PostImageProcess(
								getRoundedCornerBitmap(
										getExactlyScaledBitmap(
												getSqaureCenteredBitmap(Utils.CreateResizedBitmap(Utils.FileContentRead(fileName_), cropSquareCenteredImage ? maxWidth_*2 : maxWidth_, cropSquareCenteredImage ? maxHeight_*2 : maxHeight_, 
														useExactlySpecifiedSizes, fileName_), cropSquareCenteredImage, maxWidth_, maxHeight_), useExactlySpecifiedSizes, maxWidth_, maxHeight_), maxWidth_, maxHeight_, rc_), null, false);
						GetEventListener(eventListener_).OnPostImageProcessFinished();
					}
					else if(image_ != null){
						ret = GetEventListener(eventListener_).PostImageProcess(
								getRoundedCornerBitmap(
										getExactlyScaledBitmap(
												getSqaureCenteredBitmap(Utils.CreateResizedBitmap(image_, imagePos_, imageLen_, cropSquareCenteredImage ? maxWidth_*2 : maxWidth_, cropSquareCenteredImage ? maxHeight_*2 : maxHeight_, 
														useExactlySpecifiedSizes), cropSquareCenteredImage, maxWidth_, maxHeight_), useExactlySpecifiedSizes, maxWidth_, maxHeight_), maxWidth_, maxHeight_, rc_), null, false);
						GetEventListener(eventListener_).OnPostImageProcessFinished();
					}
					if(ret != null){
						// The preview goes into the current slot, so GetImage returns it at once.
						GlobalBitmapCache.AddBitmap(globalBitmapCacheName_, globalBitmapCacheKeyMainPart_ + String.valueOf(imageKey_) + GetPostImageProcessId(eventListener_) + (IsAnimatedImageFormat() ? "_anim_" + ImageCache.this + "_" + GetAnimBitmapIndToUse(animBitmapIndToUse_) : ""), ret);

						//reset the decoder so that animation can be tried again later
						if(IsAnimatedImageFormat() && GetAnimatedImageHelper() != null) GetAnimatedImageHelper().reset();

						isInAnimatedFailedStateButWithPreviewImage_ = true;

					}
				}
				catch(Throwable ex2){
					//no exception
				}
			}

			final boolean hasInvalidatedFinal = hasInvalidated;
			final Bitmap retFinal = ret;
			// The callback runs on the UI thread. If this was the first image, runOnImageCreate
			// runs when a bitmap was produced; otherwise the listener is asked to redraw so
			// GetImage is called for the next frame. Nothing runs while MessageStore.isEnabled()
			// is true or no frame was handed over.
			ActivityQueue.GetInstance().PostToUIThread(new Runnable()
			{
				public void run()
				{
					if(hasInvalidatedFinal && !MessageStore.isEnabled()){
						try{
							if(!hasPreviousImage){
								if(runOnImageCreate_ != null && retFinal != null){ 	
									runOnImageCreate_.run();
								}
							}
							else{
								InvalidateRequest(eventListener_);
							}
						}
						catch (Throwable e)
						{
							//no exception
						}
					}
				}
			});
			}
		}
	}

	/**
	 * Clears the invalidate timestamp and forwards to the listener stored in objectValue; a null
	 * listener resolves to the default one.
	 */
	private ArgRunnable runInvalidateRequest_ = new ArgRunnable(null){
		@Override
		public void run()
		{
			try{
				requestedInvalidateForAnimatedImageTimestamp_ = 0;
				GetEventListener((EventListener) objectValue).InvalidateRequest();
			}
			catch (Throwable e)
			{
				//no exception
			}
		}
	};

	private GifHelper gifHelper_ = new GifHelper();
	private ApngHelper apngHelper_ = new ApngHelper();
	private AnimatedEmojiHelper animImageHelper_ = new AnimatedEmojiHelper();

	private boolean stopEmoticonAnimation_ = false;

	/**
	 * Only increases; its parity picks one of two output slots.
	 */
	private int animBitmapIndToUse_;

	//output bitmaps of animated images alternate between two cache slots
	private int GetAnimBitmapIndToUse(int in){
		// Parity of the counter: 7 gives slot 1, 8 gives slot 0.
		return in % 2;
	}

	/**
	 * -1 until a bitmap has been returned since the last source change.
	 */
	private int lastReturnedImageWidth_ = -1;
	private int lastReturnedImageHeight_ = -1;
	public int GetLastReturnedImageWidth(){ 
		return lastReturnedImageWidth_;
	}
	public int GetLastReturnedImageHeight(){
		return lastReturnedImageHeight_;
	}
	public void UpdateLastReturnedImageWidthHeight(Bitmap bmp){
		if(bmp != null){
			lastReturnedImageWidth_ = bmp.getWidth();
			lastReturnedImageHeight_ = bmp.getHeight();
		}
	}
	//image could be shown, but don't return it
	private boolean blockGetImageAndReturnNull_ = false;

	/**
	 * Looks up the previous source's bitmap with the same size key and listener id but without the
	 * animation slot suffix, so only still images of the old source are found.
	 */
	public synchronized Bitmap GetOldImage(int maxWidth, int maxHeight, int rc, boolean useExactlySpecifiedSizes, boolean cropSquareCenteredImage, EventListener eventListener){
		if(globalBitmapCacheKeyMainPartPrevious_ == null) return null;

		long imgProps = GetPackedKey(maxWidth, maxHeight, rc, useExactlySpecifiedSizes, cropSquareCenteredImage);
		Bitmap ret = GlobalBitmapCache.GetBitmap(globalBitmapCacheName_, globalBitmapCacheKeyMainPartPrevious_ + String.valueOf(imgProps) + GetPostImageProcessId(eventListener));
		return ret;
	}

	public Bitmap GetImage(int maxWidth, int maxHeight, int rc, boolean useExactlySpecifiedSizes) {
		return GetImage(maxWidth, maxHeight, rc, useExactlySpecifiedSizes, false);
	}

	public Bitmap GetImage(int maxWidth, int maxHeight, int rc, boolean useExactlySpecifiedSizes, boolean cropSquareCenteredImage) {
		return GetImage(maxWidth, maxHeight, rc, useExactlySpecifiedSizes, cropSquareCenteredImage, null);
	}

	/**
	 * @param useExactlySpecifiedSizes - false if you want only to prevent stretching but allow bitmap to be much smaller
	 */
	public boolean IsContainImage(int maxWidth, int maxHeight, int rc, boolean useExactlySpecifiedSizes, boolean cropSquareCenteredImage, EventListener eventListener){
		try{
			if(globalBitmapCacheKeyMainPart_ == null) return false;
			long imgProps = 0;
			imgProps = GetPackedKey(maxWidth, maxHeight, rc, useExactlySpecifiedSizes, cropSquareCenteredImage);
			Bitmap ret = GlobalBitmapCache.GetBitmap(globalBitmapCacheName_, globalBitmapCacheKeyMainPart_ + String.valueOf(imgProps) + GetPostImageProcessId(eventListener) + (IsAnimatedImageFormat() ? "_anim_" + this + "_" + GetAnimBitmapIndToUse(animBitmapIndToUse_) : ""));

			return ret != null;
		}
		catch(Throwable ex){
			//no exception
		}
		return false;
	}

	public Bitmap GetImage(int maxWidth, int maxHeight, int rc, boolean useExactlySpecifiedSizes, boolean cropSquareCenteredImage, Runnable runOnImageCreate) {
		return GetImage(maxWidth, maxHeight, rc, useExactlySpecifiedSizes, cropSquareCenteredImage, runOnImageCreate, null);
	}

	public Bitmap GetImage(int maxWidth, int maxHeight, int rc, boolean useExactlySpecifiedSizes, boolean cropSquareCenteredImage, Runnable runOnImageCreate, EventListener eventListener) {
		return GetImage(maxWidth, maxHeight, rc, useExactlySpecifiedSizes, cropSquareCenteredImage, runOnImageCreate, eventListener, false);
	}

	/**
	 * Returns the cached bitmap when there is one and, when needed, creates the next one: directly
	 * for still images, by download for web URLs, or by RunnableNextFrame for animation. A null
	 * result means not ready yet or failed. Exceptions are logged and give null.
	 */
	public Bitmap GetImage(int maxWidth, int maxHeight, int rc, boolean useExactlySpecifiedSizes, boolean cropSquareCenteredImage, Runnable runOnImageCreate, EventListener eventListener, boolean skipAnimationInvalidates) {
		try{
			if(blockGetImageAndReturnNull_) return null;

			long imgProps = 0;
			imgProps = GetPackedKey(maxWidth, maxHeight, rc, useExactlySpecifiedSizes, cropSquareCenteredImage);
			Bitmap ret = null;
			if(globalBitmapCacheKeyMainPart_ != null){
				ret = GlobalBitmapCache.GetBitmap(globalBitmapCacheName_, globalBitmapCacheKeyMainPart_ + String.valueOf(imgProps) + GetPostImageProcessId(eventListener) + (IsAnimatedImageFormat() ? "_anim_" + this + "_" + GetAnimBitmapIndToUse(animBitmapIndToUse_) : ""));
				// Cached bitmaps of web URL sources are ignored, so the call always falls through
				// to the download path, which checks the downloader's file cache.
				if(ret != null && fileName_ != null && (fileName_.startsWith("http://") || fileName_.startsWith("https://"))){ //cached bitmaps of web images are not returned
					ret = null;
				}
			}
			UpdateLastReturnedImageWidthHeight(ret);
			// A fallback preview is returned as it is, without scheduling more frames.
			if(ret != null && isInAnimatedFailedStateButWithPreviewImage_){
				return ret;
			}
			// After a failed render the cached bitmap, usually null, is returned without retrying
			// until a new source is set.
			if(isInImageRenderingFailedState_){
				return ret;
			}

			// Defaults to -1 while the animation is stopped, which disables timed re-rendering,
			// and to 1000 otherwise. When a helper exists and nothing is pending, the helper's
			// remaining time replaces it, clamped to at least 0.
			long timeToNextFrameException = stopEmoticonAnimation_ ? -1 : 1000;
			if(GetAnimatedImageHelper() != null && !isDownloadingImage_ && !isGettingNextFrameForAnimatedImage_ && !stopEmoticonAnimation_){
				timeToNextFrameException = GetAnimatedImageHelper().shouldDrawNextFrame();
				timeToNextFrameException = Math.max(0, timeToNextFrameException); 
			}
			// Work is done when nothing is cached and the source is still, has a helper with a
			// source, is a preview fallback, or animation is off. It is also done when an animated
			// source is playing and invalidates are allowed. Example: a GIF with its frame cached
			// and 40 ms left schedules a render in 40 ms and returns the cached frame.
			if(ret == null && (!IsAnimatedImageFormat() || GetAnimatedImageHelper().isInitialized() || isInAnimatedFailedStateButWithPreviewImage_ || !isAnimateImages_) || 
					IsAnimatedImageFormat() && GetAnimatedImageHelper().isInitialized() && timeToNextFrameException >= 0 && !skipAnimationInvalidates && isAnimateImages_){
				// True marks paths where a null result is expected, such as a download or a
				// pending frame, so the failed state is not set.
				boolean isFileNotCachedFromNet = isDownloadingImage_;
				try{
					if(IsAnimatedImageFormat() && !isInAnimatedFailedStateButWithPreviewImage_ && isAnimateImages_ && (fileName_ != null && !fileName_.startsWith("http://") && !fileName_.startsWith("https://") || (animatedImage_ != null || image_ != null))){
						// The task fields are filled only when no frame render is pending.
						if(globalBitmapCacheKeyMainPart_ != null && !isGettingNextFrameForAnimatedImage_){
							isGettingNextFrameForAnimatedImage_ = true;
							runPrepareNextFrame_.maxWidth_ = maxWidth;
							runPrepareNextFrame_.maxHeight_ = maxHeight;
							runPrepareNextFrame_.rc_ = rc;
							runPrepareNextFrame_.useExactlySpecifiedSizes = useExactlySpecifiedSizes;
							runPrepareNextFrame_.cropSquareCenteredImage = cropSquareCenteredImage;
							runPrepareNextFrame_.runOnImageCreate_ = runOnImageCreate;
							runPrepareNextFrame_.eventListener_ = eventListener;
							runPrepareNextFrame_.skipAnimationInvalidates_ = skipAnimationInvalidates;
							runPrepareNextFrame_.hasPreviousImage = ret != null;
							runPrepareNextFrame_.imageKey_ = imgProps;
							isFileNotCachedFromNet = true;
							// The first frame, and every frame while stopped, is rendered on the
							// calling thread; the call then repeats itself so it returns the
							// bitmap just cached. The repeat finds the never-requested flag
							// cleared and schedules normally.
							if(stopEmoticonAnimation_ || isAnimatedImageNeverRequestedFrameYet_){
								isAnimatedImageNeverRequestedFrameYet_ = false;
								runPrepareNextFrame_.run();
								return GetImage(maxWidth, maxHeight, rc, useExactlySpecifiedSizes, cropSquareCenteredImage, runOnImageCreate, eventListener, skipAnimationInvalidates);
							}
							else{
								// Later frames are rendered on the shared executor after the
								// remaining frame delay.
								if(!stopEmoticonAnimation_) mExecutor.schedule(runPrepareNextFrame_, timeToNextFrameException, TimeUnit.MILLISECONDS);
							}
						}
					}
					else if((fileName_ != null && (fileName_.startsWith("http://") || fileName_.startsWith("https://")))) {
						ret = null;
						if(isDownloadingImage_) {
							return null;
						}

						isDownloadingImage_ = true;
						// Runs at once on the calling thread, at 1333. A paused downloader entry
						// only clears the flag; a valid cached file replaces the source with its
						// local path; anything else starts a download handled by
						// DownloadImageHandler.
						Runnable willBeCalledLater = new Runnable() {
							public void run() {
								MediaServerDownloader.MediaObjectInfo mediaObjInCache = null;
								boolean existsPaused = false;
								String fileInCache = null;
								try{
									mediaObjInCache = MediaServerDownloader.GetMediaObjectInCache(fileName_);
									if(mediaObjInCache != null){
										existsPaused = mediaObjInCache.downloadPaused_;
										if(mediaObjInCache.urlObjectLocal_ != null){
											fileInCache = AstraAccountProfile.GetInstance().CheckFileNameInCache(mediaObjInCache.urlObjectLocal_, true);
											try{
												// A finished entry whose recorded size is not the
												// size on disk is treated as not cached, so the file
												// is downloaded again.
												if(!mediaObjInCache.downloadPaused_ && 
														mediaObjInCache.objectFileSize_ > 0 && 
														mediaObjInCache.objectFileSize_ != Utils.GetFileSize(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObjInCache.urlObjectLocal_))){
													fileInCache = null;
												}
											}
											catch(Throwable ex){
												//no error
											}
										}
									}
								}
								catch(Throwable ex){
									//no error
								}

								if(existsPaused){
									isDownloadingImage_ = false;
								}
								else if(fileInCache != null){
									SetImage(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(fileInCache), cacheImages_, false);
									fileNameCache_ = fileInCache;
									isDownloadingImage_ = false;

									if(runOnImageCreate != null){
										try{
											runOnImageCreate.run();
										}
										catch(Throwable ex){
											//no exception allowed
										}
									}
								}
								else{
									mediaServerDownloader_.ProcessMediaServerRequest(mediaObjInCache, ImageCache.this, new DownloadImageHandler(fileName_, runOnImageCreate, cacheImages_), fileName_, "GET", "");
								}
							}
						};
						willBeCalledLater.run();
						return null;
					}
					else if(fileName_ != null) {
						// Local still images are decoded from the file contents through the same
						// pipeline, with isForFinalControlRendering false.
						ret = GetEventListener(eventListener).PostImageProcess(
								getRoundedCornerBitmap(
										getExactlyScaledBitmap(
												getSqaureCenteredBitmap(Utils.CreateResizedBitmap(Utils.FileContentRead(fileName_), cropSquareCenteredImage ? maxWidth*2 : maxWidth, cropSquareCenteredImage ? maxHeight*2 : maxHeight, useExactlySpecifiedSizes, fileName_), cropSquareCenteredImage, maxWidth, maxHeight), useExactlySpecifiedSizes, maxWidth, maxHeight), maxWidth, maxHeight, rc), null, false);
						GetEventListener(eventListener).OnPostImageProcessFinished();
					}
					else {
						// In-memory bytes are decoded from their slice; the finish callback runs
						// only when a bitmap came out.
						ret = GetEventListener(eventListener).PostImageProcess(
								getRoundedCornerBitmap(
										getExactlyScaledBitmap(
												getSqaureCenteredBitmap(Utils.CreateResizedBitmap(image_, imagePos_, imageLen_, cropSquareCenteredImage ? maxWidth*2 : maxWidth, cropSquareCenteredImage ? maxHeight*2 : maxHeight, useExactlySpecifiedSizes), cropSquareCenteredImage, maxWidth, maxHeight), useExactlySpecifiedSizes, maxWidth, maxHeight), maxWidth, maxHeight, rc), null, false);
						if(ret != null)
							GetEventListener(eventListener).OnPostImageProcessFinished();
					}
				}
				catch (Throwable ex)
				{
					LogFile.GetInstance().Write("ImageCache.GetImage Exception: can't create image. What(): " + ex.toString());
				}

				UpdateLastReturnedImageWidthHeight(ret);
				if(ret == null){
					// A null result with nothing pending and data present sets the failed state,
					// so later calls stop decoding until the source changes.
					if(!isDownloadingImage_ && !isFileNotCachedFromNet && !isGettingNextFrameForAnimatedImage_ && HasImageData()){
						isInImageRenderingFailedState_ = true;
					}
				}
				else if((!IsAnimatedImageFormat() || isInAnimatedFailedStateButWithPreviewImage_ || !isAnimateImages_) && globalBitmapCacheKeyMainPart_ != null){
					GlobalBitmapCache.AddBitmap(globalBitmapCacheName_, globalBitmapCacheKeyMainPart_ + String.valueOf(imgProps) + GetPostImageProcessId(eventListener) + (IsAnimatedImageFormat() ? "_anim_" + this + "_" + GetAnimBitmapIndToUse(animBitmapIndToUse_) : ""), ret);
				}
			}

			UpdateLastReturnedImageWidthHeight(ret);
			return ret;
		}
		catch(Exception ex){
			LogFile.GetInstance().Write("ImageCache.GetImage Exception: . What(): " + ex.toString());
		}
		return null;
	}

	private void InvalidateRequest(EventListener eventListener) {
		GetEventListener(eventListener).InvalidateRequest();
	}

	/**
	 * Rounds corners only when rc is positive and the bitmap is at least the bounds in both sizes;
	 * negative bounds accept any size. A rounded rectangle is drawn as a mask, then SRC_IN keeps
	 * only the bitmap pixels inside it, so the mask colour's RGB does not reach the output.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int maxWidth, int maxHeight, int rc) {
		if(rc > 0 && bitmap != null && bitmap.getWidth() >= maxWidth && bitmap.getHeight() >= maxHeight){
			Bitmap output = Utils.CreateBitmapOptimal(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final RectF rectF = new RectF(rect);

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, rc, rc, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);

			return output;
		}
		return bitmap;
	}

	/**
	 * Crops the centered square of the shorter side and shrinks it to fit the bounds, where a
	 * negative bound means no limit. A 200x100 bitmap crops x from 50 to 150 to give 100x100;
	 * bounds 64x64 then scale it by 0.64 to 64x64. Square or null input is returned as it is.
	 */
	public static Bitmap getSqaureCenteredBitmap(Bitmap bitmap, boolean needSquareCenteredImage, int maxWidth, int maxHeight) {
		if(bitmap != null && needSquareCenteredImage && bitmap.getWidth() != bitmap.getHeight()){
			int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
			Bitmap output = Utils.CreateBitmapOptimal(size, size, Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final Paint paint = new Paint();
			final Rect rect = new Rect((bitmap.getWidth()-size)/2, (bitmap.getHeight()-size)/2, (bitmap.getWidth()-size)/2+size, (bitmap.getHeight()-size)/2+size);
			final Rect rect2 = new Rect(0, 0, size, size);

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			canvas.drawBitmap(bitmap, rect, rect2, paint);

			if(maxWidth < 0) maxWidth = output.getWidth();
			if(maxHeight < 0) maxHeight = output.getHeight();
			if (output.getWidth() > maxWidth || output.getHeight() > maxHeight) {
				float scale = Math.min(maxWidth / (float)output.getWidth(), maxHeight / (float)output.getHeight());
				output = Bitmap.createScaledBitmap(output, (int)(scale * output.getWidth()), (int)(scale * output.getHeight()), true);
			}

			return output;
		}
		return bitmap;
	}

	/**
	 * With exact sizes, a bitmap of any other size is scaled up or down; otherwise it is only
	 * shrunk when it is too large. The aspect ratio is kept, so 100x50 into an exact 200x200
	 * becomes 200x100. Negative bounds skip scaling.
	 */
	public static Bitmap getExactlyScaledBitmap(Bitmap bitmapInput, boolean useExactlySpecifiedSizes, int maxWidth, int maxHeight) {
		if(bitmapInput != null && maxWidth >= 0 && maxHeight >= 0){
			int width = bitmapInput.getWidth();
			int height = bitmapInput.getHeight();
			if(useExactlySpecifiedSizes && (width != maxWidth || height != maxHeight) || width > maxWidth || height > maxHeight) {
				float scale = Math.min(maxWidth / (float)width, maxHeight / (float)height);
				return Bitmap.createScaledBitmap(bitmapInput, (int)(scale * width), (int)(scale * height), true);
			}
		}
		return bitmapInput;
	}

	public static ScheduledThreadPoolExecutor getAnimationThreadPool() {
		return AnimatedImageRenderingExecutor.getInstance();
	}

	/**
	 * Lazy singleton using double-checked locking on a volatile field, so all instances share one
	 * three-thread executor.
	 */
	private static final class AnimatedImageRenderingExecutor extends ScheduledThreadPoolExecutor {
		private static volatile AnimatedImageRenderingExecutor instance = null;
	
		private AnimatedImageRenderingExecutor() {
			super(3, new ThreadPoolExecutor.CallerRunsPolicy());
		}
	
		public static AnimatedImageRenderingExecutor getInstance() {
			if(instance == null) {
				synchronized(AnimatedImageRenderingExecutor.class) {
					if(instance == null)
						instance = new AnimatedImageRenderingExecutor();
				}
			}
			return instance;
		}
	}

	/**
	 * Maps a null listener to the pass-through default.
	 */
	private EventListener GetEventListener(EventListener eventListener){
		if(eventListener != null)
			return eventListener;
		return eventListenerDefault_;
	}

	@Override
	public void OnFileDownloadProgress(
		MediaServerDownloader.MediaObjectInfo object, long offset,
		long totalSize) {
	}

	@Override
	public void OnResponseDownloadedFileObject(
		MediaServerDownloader.MediaObjectInfo object, byte[] data) {
	}

	@Override
	public void OnResponseDownloadedThumbnail(
		MediaServerDownloader.MediaObjectInfo object, byte[] data) {
	}

	@Override
	public void OnResponseHeadInfo(MediaServerDownloader.MediaObjectInfo object) {
	}

	/**
	 * Clears every source field and the key, then marks the download as over.
	 */
	@Override
	public void OnError(MediaServerDownloader.MediaObjectInfo object, MediaServerDownloader.ERR_Status_Code statusCode) {
		fileName_ = null;
		fileNameCache_ = null;
		image_ = null;
		SetImage(null);
		isDownloadingImage_ = false;
		pendingDownloadRequests_.remove(this);
	}

	/**
	 * Packs the render settings into one long: maxHeight in bits 0 to 15, maxWidth in 16 to 31, rc
	 * in 32 to 47, the exact flag in bit 48, the crop flag in bit 49. Only the low 16 bits of each
	 * number are kept, so -1 becomes 0xFFFF. Example: 64, 64, rc 8, exact, no crop gives
	 * 281509340643392.
	 */
	private long GetPackedKey(int maxWidth, int maxHeight, int rc, boolean useExactlySpecifiedSizes,
			boolean cropSquareCenteredImage) {
		return (((long)(useExactlySpecifiedSizes ? 1 : 0) << 48) | ((long)(cropSquareCenteredImage ? 1 : 0) << 49) | ((long)(rc & 0x0000ffffL) << 32) | ((long)(maxWidth & 0x0000ffff) << 16) | ((long)(maxHeight & 0x0000ffffL)));
	}

	/**
	 * Receives the result of one web download for this instance and switches the source to it. The
	 * url and cacheImages values are captured when the request starts.
	 */
	private class DownloadImageHandler extends ConnectionThreadDefaultHandler{
		MediaServerDownloader.MediaObjectInfo mediaObject_ = null;
		String url_;
		Runnable runOnImageCreate_;
		boolean cacheImages_;
		int triesCount_;
		public DownloadImageHandler(String url, Runnable runOnImageCreate, boolean cacheImages){
			url_ = url;
			runOnImageCreate_ = runOnImageCreate;
			cacheImages_ = cacheImages;
		}
		@Override
		public boolean OnResponseData(ConnectionThread sender, int statusCode,
				Object requestObject, String body, Vector<String> attachmentsInfo, InputStream inp) {
			try{
				if(statusCode == 200){
					// Hides the image from GetImage until the source swap below is complete.
					blockGetImageAndReturnNull_ = true;
					// ISO-8859-1 maps each char of the body to one byte, giving back the raw
					// response bytes.
					byte[] rawBytes = Utils.GetBytesOfString(body, "ISO-8859-1");
					if(cacheImages_){
						// The cache file's extension comes from sniffing the bytes, with jpg when
						// nothing is recognized.
						String ext = Utils.GetBestExtensionForImageBinaryData(rawBytes);
						if (TextUtils.isEmpty(ext))
							ext = "jpg";
						String fileName = AstraAccountProfile.GetInstance().SaveImageToFileCache(rawBytes, 0, rawBytes.length, ext, true);
						String fullFileName = AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(fileName);
						// fromIncomingMessage false keeps the downloading flag set until the end
						// of this method.
						SetImage(fullFileName, cacheImages_, false, false);
						fileNameCache_ = fileName;
						// Registers the URL with its cached file so later GetImage calls find it
						// without downloading.
						MediaServerDownloader.AddMediaObjectToCache(url_, fileNameCache_);
					}
					else{
						image_ = rawBytes;
						imagePos_ = 0;
						imageLen_ = rawBytes.length;
						fileName_ = null;
						fileNameCache_ = null;
						SetImage(image_, imagePos_, imageLen_, false);
					}
				}
				else {
					fileName_ = null;
					fileNameCache_ = null;
					image_ = null;
					SetImage(null);
					isDownloadingImage_ = false;
					pendingDownloadRequests_.remove(this);
					if(runOnImageCreate_ != null){
						// On a non-200 status the source is cleared and the callback runs on a
						// JobThreads thread instead of this one.
						JobThreads.Run(
								new Runnable() { 
									public void run() { 
										try{ 
											runOnImageCreate_.run();
										}
										catch(Throwable ex){
											//no exception allowed
										}
									}
								}
						);
					}
					return true;
				}
			}
			catch(Throwable ex){
				fileName_ = null;
				fileNameCache_ = null;
				image_ = null;
				SetImage(null);
			}
			// Asks for the size once, which decodes headers or the image while the source is still
			// hidden.
			GetImageOriginalWidth();

			{
				// Shows the image again, ends the download state and tells the caller that the
				// image can be requested.
				blockGetImageAndReturnNull_ = false;
				isDownloadingImage_ = false;
				pendingDownloadRequests_.remove(this);
				if(runOnImageCreate_ != null){
					try{
						runOnImageCreate_.run();
					}
					catch(Throwable ex){
						//no exception allowed
					}
				}
			}
			return true;
		}
		@Override
		public boolean OnResponseException(ConnectionThread sender,
				Object requestObject, Object customData) {
			try{
				// The first two exceptions sleep three seconds and return false; the third clears
				// the source, ends the download state, runs the callback and returns true.
				triesCount_++;
				if(triesCount_ < 3)
				{
					try
					{
						Thread.sleep(3000);
					}
					catch (InterruptedException e)
					{
						//no exception
					}
					return false;
				}
				fileName_ = null;
				fileNameCache_ = null;
				image_ = null;
				SetImage(null);
				isDownloadingImage_ = false;
				pendingDownloadRequests_.remove(this);
				if(runOnImageCreate_ != null){
					try{
						runOnImageCreate_.run();
					}
					catch(Throwable ex){
						//no exception allowed
					}
				}
				return true;
			}
			catch (Throwable ex)
			{
				//no exception allowed
			}
			return false;
		}
		/**
		 * A cancelled download clears the source and still runs the callback, so the waiting view
		 * can redraw.
		 */
		@Override
		public boolean OnCancelledRequest(ConnectionThread sender,
				Object requestObject) {
			fileName_ = null;
			fileNameCache_ = null;
			image_ = null;
			SetImage(null);
			isDownloadingImage_ = false;
			pendingDownloadRequests_.remove(this);
			if(runOnImageCreate_ != null){
				try{
					runOnImageCreate_.run();
				}
				catch(Throwable ex){
					//no exception allowed
				}
			}
			return true;
		}
		@Override
		public void OnRequestProgress(ConnectionThread sender,
				Object requestObject, long currentValue, long totalValue) {
		}
	}

	/////////////////////////////////////////
	/////////CLASS FOR DRAWABLES/////////////
	/////////////////////////////////////////
	public static class APNGDrawable extends Drawable implements Animatable {
		/**
		 * The instance created here is replaced when the ImageCache constructor is used.
		 */
		ImageCache imageCache_ = new ImageCache();
		Paint paint_ = new Paint();

		ImageCopyHelper imageCopyHelper_ = new ImageCopyHelper();
		Bitmap defaultBitmap_;

		public APNGDrawable(ImageCache imageCache){
			imageCache_ = imageCache;
		}

		public APNGDrawable(String fileName){
			imageCache_.SetImage(fileName, false, false);
		}

		public APNGDrawable(byte[] fileData){
			imageCache_.SetImage(fileData);
		}

		@Override
		public void setAlpha(int alpha) {
			paint_.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			paint_.setColorFilter(cf);
		}

		@Override
		public int getIntrinsicHeight() {
			// Only PNG sources report a size, the APNG canvas size, which may decode the file;
			// other sources report 0.
			if (imageCache_.IsPng())
				return imageCache_.apngHelper_.getBitmapHeight();
			else
				return 0;
		}

		@Override
		public int getIntrinsicWidth() {
			if (imageCache_.IsPng())
				return imageCache_.apngHelper_.getBitmapWidth();
			else
				return 0;
		}

		/**
		 * Reading the width forces the APNG decode before the first draw.
		 */
		public void prepareForDrawing(){
			getIntrinsicWidth();
		}

		public void setDefaultBitmap(Bitmap in){
			defaultBitmap_ = in;
		}

		@Override
		public void draw(Canvas canvas) {
			// Asks for a bitmap at exactly the bounds size and draws it at the canvas origin, not
			// at the bounds offset; until one exists the default bitmap is drawn, if set.
			final Bitmap bmp = imageCache_.GetImage(getBounds().width(), getBounds().height(), 0, true, false, runOnImageCreate_, eventListener_);
			if (bmp != null)
			{
				canvas.drawBitmap(bmp, 0, 0, paint_);
			}
			else if (defaultBitmap_ != null)
			{
				canvas.drawBitmap(defaultBitmap_, 0, 0, paint_);
			}
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSPARENT;
		}

		@Override
		public boolean isRunning() {
			// Always reports running; start and stop do nothing, because frames advance only as
			// draw keeps calling GetImage.
			return true;
		}

		@Override
		public void start() {
		}

		@Override
		public void stop() {
		}

		/**
		 * Called when the first bitmap is ready; posts invalidateSelf to the UI thread so draw
		 * runs again.
		 */
		Runnable runOnImageCreate_ = new Runnable(){
			@Override
			public void run()
			{
				ActivityQueue.GetInstance().PostToUIThread(new Runnable()
				{
					public void run()
					{
						try{
							invalidateSelf();
						}
						catch (Throwable e)
						{
							//no exception
						}
					}
				});
			}
		};

		EventListener eventListener_ = new EventListener()
		{
			// A fixed id gives this drawable's copied frames cache keys of their own.
			public String PostImageProcessId() {
				return "QuickCopyBitmap";
			}

			@Override
			public Bitmap PostImageProcess(Bitmap bitmapInput, Bitmap outputBitmap, boolean isForFinalControlRendering)
			{
				// Copies each frame into the reused output buffer, so the drawable never holds the
				// bitmap that rendering writes next.
				return imageCopyHelper_.QuickCopyBitmap(bitmapInput, outputBitmap);
			}

			@Override
			public void OnPostImageProcessFinished()
			{
			}

			@Override
			public void InvalidateRequest()
			{
				// Redraw requests are moved to the UI thread before invalidating.
				ActivityQueue.GetInstance().PostToUIThread(new Runnable()
				{
					public void run()
					{
						try{
							invalidateSelf();
						}
						catch (Throwable e)
						{
							//no exception
						}
					}
				});
			}
		};
	}
	/////////////////////////////////////////
	/////////CLASS FOR DRAWABLES/////////////
	/////////////////////////////////////////



	public static class ImageCopyHelper
	{
		Canvas bmpOutIfExistsCanvas_;
		Bitmap bmpOutIfExists_;
		Paint paintSrcMode_ = new Paint();
		public ImageCopyHelper()
		{
			paintSrcMode_.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		}
		/**
		 * Copies input into outputBitmap when the sizes match, otherwise into a new bitmap. The
		 * canvas is rebuilt only when the target instance changes. SRC overwrites every pixel, so
		 * transparent areas of the new frame do not show the old one. Null input gives null.
		 */
		public Bitmap QuickCopyBitmap(Bitmap input, Bitmap outputBitmap)
		{
			if (input == null)
				return null;

			if (outputBitmap == null || 
					input.getWidth() != outputBitmap.getWidth() ||
					input.getHeight() != outputBitmap.getHeight())
			{
				outputBitmap = Utils.CreateBitmapOptimal(input.getWidth(), input.getHeight(), Config.ARGB_8888);
				bmpOutIfExists_ = outputBitmap;
				bmpOutIfExistsCanvas_ = new Canvas(bmpOutIfExists_);
			}

			if (bmpOutIfExists_ != outputBitmap)
			{
				bmpOutIfExists_ = outputBitmap;
				bmpOutIfExistsCanvas_ = new Canvas(bmpOutIfExists_);
			}

			bmpOutIfExistsCanvas_.drawBitmap(input, 0, 0, paintSrcMode_);
			return bmpOutIfExists_;
		}
	}
}
