/*
 * Holds one image source, which is a file path or URL, a slice of bytes, or a pre-decoded
 * AnimatedImage, and turns it into scaled, cropped, rounded and processed bitmaps stored in
 * BitmapCache. Each entry's key is built from the source, a packed code of the render parameters,
 * the processor's key and, for animations, a two-way frame slot. loadImage is the entry point: it
 * returns a cached bitmap when it can, decodes stills directly, and starts a download for
 * http/https URLs through the shared pool and LoadCallback. For GIF, APNG and AnimatedImage
 * sources it runs the single RenderTask, either inline or on a shared scheduler. Every setter of a
 * new source resets all three renderers and the render flags, then recomputes the cache key,
 * keeping the old key in previousCacheKey.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;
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
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import apng.ApngImage;
import apng.ApngImage.ApngFrame;
import apngchunks.CanvasSize;
import apngchunks.FrameControl;
import apngdecoder.ApngDecoder;
import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;

/**
 * Holds an image resource and handles loading, caching, rendering, and animation for GIF/APNG/sprite images.
 * <p>
 * The image can come from a URL, raw byte data, or an {@link AnimatedImage}.
 * Rendering is done via inner renderer classes ({@link GifRenderer}, {@link ApngRenderer},
 * {@link AnimatedImageRenderer}) based on the image type.
 * </p>
 * <p>
 * Implements {@link MediaServerDownloader.RequestHandler} to be notified when
 * remote media downloads are complete.
 * </p>
 */
public class AvatarImageHolder implements MediaServerDownloader.RequestHandler
{
    /**
     * One executor shared by every holder for delayed frame renders; it is created lazily on first
     * use and never replaced.
     */
    private static final class SchedulerPool extends ScheduledThreadPoolExecutor
    {
        /**
         * volatile is what lets the double-checked locking below publish a fully constructed pool
         * to threads that skip the synchronized block.
         */
        private static volatile SchedulerPool instance = null;

        private SchedulerPool()
        {
            // Three core threads, with ThreadPoolExecutor.CallerRunsPolicy as the handler for
            // rejected tasks.
            super(3, new ThreadPoolExecutor.CallerRunsPolicy());
        }

        public static SchedulerPool getInstance()
        {
            // The first check avoids taking the class lock once the pool exists. The second check,
            // made under the lock, stops two threads that both saw null from each creating a pool.
            if (null == instance)
            {
                synchronized (SchedulerPool.class)
                {
                    if (null == instance)
                    {
                        instance = new SchedulerPool();
                    }
                }
            }
            return instance;
        }
    }

    // ==================== Avatar Image Processing ====================

    /** Scales a bitmap down to fit within [maxWidth, maxHeight], preserving aspect ratio;
     *  with exactSize set it is also scaled when its size differs. */
    public static Bitmap scaleToFit(Bitmap bitmap, boolean exactSize, int maxWidth, int maxHeight)
    {
        // A negative limit means "no limit", so getImage(-1, -1, ...) calls leave the bitmap at
        // its decoded size. A null bitmap is passed straight back.
        if (bitmap == null || maxWidth < 0 || maxHeight < 0)
        {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // The bitmap is scaled when it is too big in either dimension, or, with exactSize,
        // whenever its size differs from the limits; in that case it may also be scaled up. For
        // example, 200x100 into 64x64 is scaled. A 32x32 bitmap into 64x64 is scaled only when
        // exactSize is set.
        if ((exactSize && (width != maxWidth || height != maxHeight)) || width > maxWidth || height > maxHeight)
        {
            // The smaller of the two ratios keeps the aspect ratio and fits both limits. For
            // 200x100 into 64x64 the ratios are 0.32 and 0.64, so the scale is 0.32 and the result
            // is 64x32.
            float scale = Math.min(((float) maxWidth) / ((float) width), ((float) maxHeight) / ((float) height));
            float scaledWidth = ((float) width) * scale;
            float scaledHeight = ((float) height) * scale;
            // The float sizes are truncated, not rounded, so 100x33 fitted to width 50 gives
            // 50x16. The filter flag asks for bilinear filtering.
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) scaledWidth, (int) scaledHeight, true);
        }
        return bitmap;
    }

    /** Adds rounded corners to a bitmap. */
    public static Bitmap roundCorners(Bitmap bitmap, int minWidth, int minHeight, int radius)
    {
        // The bitmap is returned untouched unless the radius is positive and the bitmap is at
        // least minWidth by minHeight. Callers pass the target size here, so with a target of -1
        // any bitmap qualifies.
        if (radius > 0 && bitmap != null && bitmap.getWidth() >= minWidth && bitmap.getHeight() >= minHeight)
        {
            Bitmap output = StringUtils.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            // The canvas starts fully transparent. An opaque rounded rectangle is drawn as a mask;
            // only its alpha matters, not the grey colour.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xFF424242);
            canvas.drawRoundRect(rectF, radius, radius, paint);
            // With SRC_IN, the source pixels are kept only where the mask is opaque, so the four
            // corners outside the rounded rectangle stay transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;
        }
        return bitmap;
    }

    /** Crops a bitmap to a centered square, then scales it down to fit. */
    public static Bitmap cropToSquare(Bitmap bitmap, boolean crop, int maxWidth, int maxHeight)
    {
        // Only non-square bitmaps are cut, and only when crop is set. A bitmap that is already
        // square is returned without the scaling step below.
        if (bitmap != null && crop && bitmap.getWidth() != bitmap.getHeight())
        {
            // The square side is the shorter edge, and the source rectangle is centred on the
            // longer one. For 300x200 the side is 200 and the source is (50, 0, 250, 200).
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap square = StringUtils.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(square);
            Paint paint = new Paint();
            Rect source = new Rect(
                    (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2,
                    (bitmap.getWidth() - size) / 2 + size, (bitmap.getHeight() - size) / 2 + size);
            Rect dest = new Rect(0, 0, size, size);
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawBitmap(bitmap, source, dest, paint);
            // A negative limit falls back to the square's own size, which makes the square fit and
            // be returned as it is.
            if (maxWidth < 0)
            {
                maxWidth = square.getWidth();
            }
            if (maxHeight < 0)
            {
                maxHeight = square.getHeight();
            }
            int width = square.getWidth();
            int height = square.getHeight();
            if (width <= maxWidth && height <= maxHeight)
            {
                return square;
            }
            // Both sides are equal here, so the scale is set by the smaller limit. A 200 square
            // with limits 64x48 becomes 48x48, because 48/200 = 0.24 and 200 * 0.24 = 48.
            float scale = Math.min(((float) maxWidth) / ((float) width), ((float) maxHeight) / ((float) height));
            bitmap = Bitmap.createScaledBitmap(square, (int) (width * scale), (int) (height * scale), true);
        }
        return bitmap;
    }

    /** Returns true if this image is a PNG (.png extension or detected PNG format). */
    private boolean isPng()
    {
        // When url is set, only its lowercased ending is checked and imageData is ignored. The
        // bytes are examined only when there is no URL.
        if (url != null)
        {
            return url.toLowerCase().endsWith(".png");
        }
        return imageData != null && StringUtils.matchesFormat(StringUtils.detectFormat(imageData), "png");
    }

    /** Returns true if this image is a GIF (.gif extension or detected GIF format). */
    private boolean isGif()
    {
        // Same precedence as isPng: when url is set, its ending decides; otherwise the format
        // detected from the bytes decides.
        if (url != null)
        {
            return url.toLowerCase().endsWith(".gif");
        }
        return imageData != null && StringUtils.matchesFormat(StringUtils.detectFormat(imageData), "gif");
    }

    // ==================== Renderer Inner Classes ====================

    /**
     * Interface for image frame renderers supporting all animated image formats.
     * Each implementation handles one format type:
     * GIF, APNG, or custom sprite ({@link AnimatedImage}).
     */
    private interface FrameRenderer
    {
        /** Advances to the next frame, rendering into the given bitmaps. */
        void advanceFrame(Bitmap currentFrame, Bitmap prevFrame, Bitmap nextFrame, long timestamp);

        /** Resets all internal state, clearing data and position. */
        void reset();

        /** Returns true if the renderer has a source (path, bytes or animated image). */
        boolean hasData();

        /** Returns the number of frame bitmaps this format needs (1-3). */
        int getRendererCount();

        /** Returns true if the given bitmap matches the decoded image size. */
        boolean canReuse(Bitmap bitmap);

        /** Returns true if the renderer failed to decode its source. */
        boolean isBroken();

        /** Returns milliseconds remaining until the next frame advance. */
        long getRemainingDelay();

        /** Returns the frame height in pixels. */
        int getFrameHeight();

        /** Returns true if this image has multiple frames (is animated). */
        boolean hasMultipleFrames();

        /** Returns the frame width in pixels. */
        int getFrameWidth();

        /** Creates and returns a new frame bitmap. */
        Bitmap createFrameBitmap();

        /** Restarts animation playback from the first frame. */
        void restartPlayback();

        /** Returns true if the renderer has been loaded/decoded. */
        boolean isLoaded();
    }

    /** Renders APNG frames using {@link ApngDecoder}. Supports frame disposal
     *  (APNG disposeOp), frame blending (APNG blendOp), and variable-delay animation. */
    private static class ApngRenderer implements FrameRenderer
    {
        String path;                 // Local file path to APNG
        byte[] data;                 // Raw APNG bytes
        ApngImage apng;              // Decoded APNG (cached after first decode)
        long lastFrameTime;          // Timestamp of last frame advance
        long frameDelay;             // Current frame delay in ms
        int[] frameData;
        /**
         * canvasBitmap is the composed output that each frame is drawn onto. frameBitmap is a
         * saved copy of that canvas, used to restore areas for frames whose disposeOp is 2. Each
         * keeps a Canvas that is rebuilt only when the caller passes a different bitmap.
         */
        Bitmap canvasBitmap, frameBitmap;
        Canvas canvas, frameCanvas;
        boolean broken;
        int frameIndex;              // Current frame index
        /**
         * These rectangles are reused on every advance rather than allocated per frame.
         */
        Rect sourceRect, destRect;
        Paint srcPaint, clearPaint;

        public ApngRenderer()
        {
            this.broken = false;
            // Starting at -1 makes the first advance show frame 0. restartPlayback and reset
            // return to -1 for the same reason.
            this.frameIndex = -1;
            this.sourceRect = new Rect();
            this.destRect = new Rect();
            this.srcPaint = new Paint();
            // SRC mode replaces the destination pixels, alpha included, instead of blending over
            // them.
            this.srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            this.clearPaint = new Paint();
            // A fully transparent fill in SRC mode erases whatever area it covers.
            this.clearPaint.setARGB(0, 0, 0, 0);
            this.clearPaint.setStyle(Paint.Style.FILL);
            this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }

        /**
         * Decodes at most once per source: the path is tried first, then the bytes. The result is
         * cached in apng until reset or clearData.
         */
        private void ensureDecoded()
        {
            if (this.apng == null)
            {
                try
                {
                    if (this.path != null)
                    {
                        // The stream is closed in the finally block even when decoding throws.
                        InputStream stream = new BufferedInputStream(StringUtils.openFileStream(this.path));
                        try
                        {
                            this.apng = ApngDecoder.decode(stream);
                        }
                        finally
                        {
                            stream.close();
                        }
                    }
                    else if (this.data != null)
                    {
                        this.apng = ApngDecoder.decode(new ByteArrayInputStream(this.data));
                    }

                    if (this.apng != null)
                    {
                        int maxPixelCount = 0;

                        if (this.apng.getFrames() != null)
                        {
                            for (ApngFrame apngFrame : (List<ApngFrame>) this.apng.getFrames())
                            {
                                // Only frames whose disposeOp is 2 (restore to previous) are
                                // counted. The buffer is sized for the largest of them, at width *
                                // height * 4; a 10x10 frame counts as 400.
                                if (apngFrame.control.disposeOp == 2)
                                {
                                    maxPixelCount = Math.max(maxPixelCount, apngFrame.pixels.getWidth() * apngFrame.pixels.getHeight() * 4);
                                }
                            }
                        }

                        if (maxPixelCount > 0)
                        {
                            this.frameData = new int[maxPixelCount];
                        }
                    }
                }
                catch (Throwable ignore)
                {
                    // reset drops the path and bytes before broken is set, so hasData turns false
                    // and later calls to ensureDecoded find nothing to try again. isBroken then
                    // reports true.
                    this.reset();
                    this.broken = true;
                }
            }
        }

        /**
         * canvasTarget receives the composed frame, backupTarget holds the saved canvas for
         * disposeOp 2, and frameTarget is scratch space for the raw pixels of the current frame.
         * Nothing happens unless all three are given.
         */
        @Override
        public void advanceFrame(Bitmap canvasTarget, Bitmap backupTarget, Bitmap frameTarget, long startTime)
        {
            if (canvasTarget != null && backupTarget != null && frameTarget != null)
            {
                this.ensureDecoded();

                if (this.apng != null)
                {
                    int previousIndex = this.frameIndex;
                    // The index wraps to 0 after the last frame given by the playback info. With a
                    // frameCount of 3, the index runs 0, 1, 2, 0.
                    this.frameIndex = this.frameIndex + 1 >= this.apng.getPlaybackInfo().frameCount ? 0 : this.frameIndex + 1;
                    // The inner assignment is overwritten by the outer one, so the delay is the
                    // frame's delay raised to at least 30 ms. A 10 ms frame therefore waits 30 ms.
                    this.frameDelay = Math.max(
                            this.frameDelay = ((ApngFrame) this.apng.getFrames().get(this.frameIndex)).control.getDelayMs(),
                            30);

                    // APNG dispose ops are 0 (none), 1 (clear to background) and 2 (restore
                    // previous). For frame 0 the default of 1 stays, so a loop restarts from a
                    // cleared canvas.
                    byte disposeOp = 1;
                    ApngFrame previousFrame = null;

                    if (this.frameIndex != 0)
                    {
                        previousFrame = (ApngFrame) this.apng.getFrames().get(previousIndex);
                        disposeOp = previousFrame.control.disposeOp;

                        // A first frame with disposeOp 2 has no earlier canvas to go back to, so
                        // it is treated as a clear, as the APNG specification requires.
                        if (previousIndex == 0 && disposeOp == 2)
                        {
                            disposeOp = 1;
                        }
                    }

                    ApngFrame currentFrame = (ApngFrame) this.apng.getFrames().get(this.frameIndex);

                    if (this.canvasBitmap != canvasTarget)
                    {
                        this.canvasBitmap = canvasTarget;
                        this.canvas = new Canvas(this.canvasBitmap);
                    }

                    if (this.frameBitmap != backupTarget)
                    {
                        this.frameBitmap = backupTarget;
                        this.frameCanvas = new Canvas(this.frameBitmap);
                    }

                    // Dispose the previous frame. Op 1 erases just that frame's rectangle, or the
                    // whole canvas when the animation wraps to frame 0.
                    if (disposeOp == 1)
                    {
                        if (this.frameIndex != 0)
                        {
                            FrameControl control = previousFrame.control;
                            this.canvas.drawRect(control.xOffset, control.yOffset, control.xOffset + control.width, control.yOffset + control.height, this.clearPaint);
                        }
                        else
                        {
                            CanvasSize size = this.apng.canvasSize;
                            this.canvas.drawRect(0, 0, size.width, size.height, this.clearPaint);
                        }
                    }
                    else
                    {
                        // For op 2, the previous frame's rectangle is copied back from the saved
                        // canvas. This undoes that frame and leaves the rest as it is.
                        if (disposeOp == 2)
                        {
                            FrameControl control = previousFrame.control;
                            this.sourceRect.set(
                                    control.xOffset, control.yOffset,
                                    control.width + control.xOffset, control.height + control.yOffset);
                            this.canvas.drawBitmap(this.frameBitmap, this.sourceRect, this.sourceRect, this.srcPaint);
                        }
                    }

                    // The canvas is saved before a frame that will later be restored. When the
                    // previous op was 2, the canvas already matches the saved copy after the
                    // restore above, so saving again is skipped.
                    if (currentFrame.control.disposeOp == 2 && disposeOp != 2)
                    {
                        this.frameCanvas.drawBitmap(this.canvasBitmap, 0, 0, this.srcPaint);
                    }

                    // The frame's pixels go to the top-left of the scratch bitmap, using the frame
                    // width as the row stride. They are then drawn at the frame's offsets.
                    frameTarget.setPixels(currentFrame.pixels.getPixels(),
                            0, currentFrame.pixels.getWidth(), 0, 0,
                            currentFrame.pixels.getWidth(), currentFrame.pixels.getHeight());
                    this.sourceRect.set(0, 0, currentFrame.pixels.getWidth(), currentFrame.pixels.getHeight());
                    FrameControl control = currentFrame.control;
                    this.destRect.set(
                            control.xOffset, control.yOffset,
                            currentFrame.pixels.getWidth() + control.xOffset, control.yOffset + currentFrame.pixels.getHeight());
                    // blendOp 0 (source) replaces the pixels under the frame through srcPaint. Any
                    // other value uses a null paint, which draws with normal alpha blending over
                    // the canvas.
                    this.canvas.drawBitmap(frameTarget, this.sourceRect, this.destRect,
                            control.blendOp == 0 ? this.srcPaint : ((Paint) null));
                    this.lastFrameTime = SystemClock.uptimeMillis();
                    // The time spent since startTime is subtracted, so the wait counts from the
                    // start of the render. With a 100 ms delay and a 20 ms render, 80 ms remain at
                    // lastFrameTime.
                    this.frameDelay -= this.lastFrameTime - startTime;
                }
            }
        }

        @Override
        public void reset()
        {
            this.path = null;
            this.data = null;
            this.apng = null;
            this.frameData = null;
            this.broken = false;
            this.frameDelay = 0;
            this.lastFrameTime = 0;
            this.frameIndex = -1;
            this.canvasBitmap = null;
            this.canvas = null;
            this.frameBitmap = null;
            this.frameCanvas = null;
        }

        @Override
        public boolean hasData()
        {
            // Only a path or bytes count as data, not the decoded image. clearData keeps them so
            // decoding can run again, while reset drops them.
            return this.path != null || this.data != null;
        }

        @Override
        public int getRendererCount()
        {
            // APNG compositing needs the output canvas, the saved copy and the scratch frame.
            return 3;
        }

        @Override
        public boolean canReuse(Bitmap bitmap)
        {
            if (bitmap == null)
            {
                return false;
            }
            // The bitmap must match the APNG canvas size. Before any decode this is always false,
            // which makes RenderTask create new bitmaps.
            return this.apng != null && bitmap.getWidth() == this.apng.canvasSize.width && bitmap.getHeight() == this.apng.canvasSize.height;
        }

        @Override
        public boolean isBroken()
        {
            // The broken flag counts only while no image is decoded.
            return this.apng == null && this.broken;
        }

        @Override
        public long getRemainingDelay()
        {
            // The result goes negative once the frame is overdue. loadImage clamps it at 0 before
            // scheduling.
            return this.frameDelay - (SystemClock.uptimeMillis() - this.lastFrameTime);
        }

        @Override
        public int getFrameHeight()
        {
            // Asking for the size decodes the whole APNG on first use.
            this.ensureDecoded();
            return this.apng != null ? this.apng.canvasSize.height : 0;
        }

        @Override
        public boolean hasMultipleFrames()
        {
            this.ensureDecoded();
            return this.apng != null && this.apng.isAnimated();
        }

        @Override
        public int getFrameWidth()
        {
            this.ensureDecoded();
            return this.apng != null ? this.apng.canvasSize.width : 0;
        }

        @Override
        public Bitmap createFrameBitmap()
        {
            this.ensureDecoded();
            if (this.apng != null)
            {
                return StringUtils.createBitmap(this.apng.canvasSize.width, this.apng.canvasSize.height, Bitmap.Config.ARGB_8888);
            }
            return null;
        }

        @Override
        public void restartPlayback()
        {
            // Only the playback position is cleared; the decoded image and its source are kept.
            this.frameDelay = 0;
            this.lastFrameTime = 0;
            this.frameIndex = -1;
        }

        @Override
        public boolean isLoaded()
        {
            return this.apng != null;
        }

        /**
         * Drops the decoded image and bitmap references but keeps path, data and broken. The next
         * call that needs the image decodes it again.
         */
        public void clearData()
        {
            this.apng = null;
            this.frameData = null;
            this.frameDelay = 0;
            this.lastFrameTime = 0;
            this.frameIndex = -1;
            this.canvasBitmap = null;
            this.canvas = null;
            this.frameBitmap = null;
            this.frameCanvas = null;
        }

        /**
         * Returns the same value as getFrameHeight; CachedDrawable calls this for its intrinsic
         * size.
         */
        public int getHeightValue()
        {
            this.ensureDecoded();
            return this.apng != null ? this.apng.canvasSize.height : 0;
        }

        public int getWidthValue()
        {
            this.ensureDecoded();
            return this.apng != null ? this.apng.canvasSize.width : 0;
        }

        /**
         * reset runs first so that an image decoded from an earlier source is not reused.
         */
        public void setData(byte[] data)
        {
            this.reset();
            this.data = data;
        }

        public void setPath(String path)
        {
            this.reset();
            this.path = path;
        }
    }

    /** Renders GIF frames using {@link GifDecoder}. */
    private static class GifRenderer implements FrameRenderer
    {
        /** Local file path to GIF */
        String path;

        /** Raw data store */
        byte[] data;

        /** Decoded GIF */
        GifDecoder gif;

        /** Wall-clock time of last frame advance */
        long lastFrameTime;

        /** Current frame delay in milliseconds */
        long frameDelay;

        /** Current frame Index */
        int frameIndex;

        /** Whether this GIF cannot be decoded by this renderer */
        boolean broken;

        /**
         * Starts at -1 so the first advance shows frame 0.
         */
        public GifRenderer()
        {
            this.broken = false;
            this.frameIndex = -1;
        }

        /**
         * Decoding is lazy and happens at most once per source: the path is tried first, then the
         * bytes. A failure clears the source and marks the renderer broken, the same as for APNG.
         */
        private void ensureDecoded()
        {
            if (this.gif == null)
            {
                try
                {
                    if (this.path != null)
                    {
                        this.gif = new GifDecoder(new InputSource.InputStreamSource(
                                new BufferedInputStream(StringUtils.openFileStream(this.path))));
                    }
                    else if (this.data != null)
                    {
                        this.gif = new GifDecoder(new InputSource.ByteArraySource(this.data));
                    }
                }
                catch (Throwable ignore)
                {
                    this.reset();
                    this.broken = true;
                }
            }
        }

        /**
         * Only the first bitmap is used, because seekToFrame renders each frame, fully composed,
         * into it.
         */
        @Override
        public void advanceFrame(Bitmap target, Bitmap secondBitmap, Bitmap thirdBitmap, long startTime)
        {
            if (target != null)
            {
                this.ensureDecoded();

                if (this.gif != null)
                {
                    // frameIndex starts at -1 here, as in the other renderers, so with three
                    // frames the advances show 0, 1, 2, 0 and so on.
                    this.frameIndex = (this.frameIndex + 1) % this.gif.getNumberOfFrames();
                    // seekToFrame draws the frame at frameIndex into target.
                    this.gif.seekToFrame(this.frameIndex, target);
                    // The decoder's duration is used as given, with no 30 ms minimum.
                    this.frameDelay = this.gif.getFrameDuration(this.frameIndex);
                    this.lastFrameTime = SystemClock.uptimeMillis();
                    // Subtracts the render time from the delay, as in the APNG renderer.
                    this.frameDelay -= this.lastFrameTime - startTime;
                }
            }
        }

        @Override
        public void reset()
        {
            this.path = null;
            this.data = null;
            this.gif = null;
            this.broken = false;
            this.frameDelay = 0;
            this.lastFrameTime = 0;
            this.frameIndex = -1;
        }

        @Override
        public boolean hasData()
        {
            return this.path != null || this.data != null;
        }

        @Override
        public int getRendererCount()
        {
            // One bitmap is enough, because the decoder composes frames itself.
            return 1;
        }

        @Override
        public boolean canReuse(Bitmap bitmap)
        {
            if (bitmap == null)
            {
                return false;
            }
            // A bitmap can be reused only once the GIF is decoded and its size matches.
            return this.gif != null && bitmap.getWidth() == this.gif.getWidth() && bitmap.getHeight() == this.gif.getHeight();
        }

        @Override
        public boolean isBroken()
        {
            // Broken counts only while no decoder exists.
            return this.gif == null && this.broken;
        }

        @Override
        public long getRemainingDelay()
        {
            return this.frameDelay - (SystemClock.uptimeMillis() - this.lastFrameTime);
        }

        @Override
        public int getFrameHeight()
        {
            // Asking for the size decodes the GIF on first use.
            this.ensureDecoded();
            return this.gif != null ? this.gif.getHeight() : 0;
        }

        @Override
        public boolean hasMultipleFrames()
        {
            this.ensureDecoded();
            // The decoder decides whether the GIF is animated. Note that isAnimated on the holder
            // treats every GIF as animated regardless.
            return this.gif != null && this.gif.isAnimated();
        }

        @Override
        public int getFrameWidth()
        {
            this.ensureDecoded();
            return this.gif != null ? this.gif.getWidth() : 0;
        }

        @Override
        public Bitmap createFrameBitmap()
        {
            this.ensureDecoded();
            if (this.gif != null)
            {
                return StringUtils.createBitmap(this.gif.getWidth(), this.gif.getHeight(), Bitmap.Config.ARGB_8888);
            }
            return null;
        }

        @Override
        public void restartPlayback()
        {
            // Clears only the playback position; the decoder is kept.
            this.frameDelay = 0;
            this.lastFrameTime = 0;
            this.frameIndex = -1;
        }

        @Override
        public boolean isLoaded()
        {
            return this.gif != null;
        }

        /**
         * Drops the decoder but keeps path and data, so ensureDecoded can build it again.
         */
        public void clearData()
        {
            this.gif = null;
            this.frameDelay = 0;
            this.lastFrameTime = 0;
            this.frameIndex = -1;
        }

        /**
         * reset runs first so the old decoder is not used for the new bytes.
         */
        public void setData(byte[] data)
        {
            this.reset();
            this.data = data;
        }

        public void setPath(String path)
        {
            this.reset();
            this.path = path;
        }
    }

    /** Renders custom animated images whose frames are pre-extracted as int[];
     *  each advance copies the next frame's pixels into the bitmap. */
    private static class AnimatedImageRenderer implements FrameRenderer
    {
        AnimatedImage animatedImage; // The decoded animated image
        long lastFrameTime;          // Wall-clock time of last frame advance
        long frameDelay;             // Current frame delay in ms
        Bitmap frameBitmap;          // Target bitmap of the last advance
        int frameIndex;              // Current frame index

        public AnimatedImageRenderer()
        {
            // Starts at -1 so the first advance shows frame 0.
            this.frameIndex = -1;
        }

        /**
         * Does nothing, because the frames arrive already decoded through setImage.
         */
        private void ensureDecoded()
        {
        }

        @Override
        public void advanceFrame(Bitmap target, Bitmap secondBitmap, Bitmap thirdBitmap, long startTime)
        {
            if (target != null)
            {
                this.ensureDecoded();

                if (this.animatedImage != null)
                {
                    // Wraps to 0 after the last element of frames.
                    this.frameIndex = this.frameIndex + 1 >= this.animatedImage.frames.length ? 0 : this.frameIndex + 1;
                    // As in the APNG renderer, the inner assignment is overwritten: the delay is
                    // the frame's delay raised to at least 30 ms.
                    this.frameDelay = Math.max(
                            this.frameDelay = this.animatedImage.framesDelayMs[this.frameIndex], 30);

                    if (this.frameBitmap != target)
                    {
                        this.frameBitmap = target;
                    }

                    // Each element of frames must hold width * height ints in row order, because
                    // the row stride passed is width.
                    this.frameBitmap.setPixels(
                            this.animatedImage.frames[this.frameIndex], 0,
                            this.animatedImage.width, 0, 0,
                            this.animatedImage.width, this.animatedImage.height);
                    this.lastFrameTime = SystemClock.uptimeMillis();
                    this.frameDelay -= this.lastFrameTime - startTime;
                }
            }
        }

        @Override
        public void reset()
        {
            this.animatedImage = null;
            this.frameDelay = 0;
            this.lastFrameTime = 0;
            this.frameIndex = -1;
        }

        @Override
        public boolean hasData()
        {
            // Only the image counts as data. Because clearData does nothing, this stays true after
            // recycleRenderers.
            return this.animatedImage != null;
        }

        @Override
        public int getRendererCount()
        {
            return 1;
        }

        @Override
        public boolean canReuse(Bitmap bitmap)
        {
            if (bitmap == null)
            {
                return false;
            }
            return this.animatedImage != null && bitmap.getWidth() == this.animatedImage.width && bitmap.getHeight() == this.animatedImage.height;
        }

        @Override
        public boolean isBroken()
        {
            // There is no decode step that could fail.
            return false;
        }

        @Override
        public long getRemainingDelay()
        {
            return this.frameDelay - (SystemClock.uptimeMillis() - this.lastFrameTime);
        }

        @Override
        public int getFrameHeight()
        {
            this.ensureDecoded();
            return this.animatedImage != null ? this.animatedImage.height : 0;
        }

        @Override
        public boolean hasMultipleFrames()
        {
            this.ensureDecoded();
            // The image counts as animated only with more than one frame.
            return this.animatedImage != null && this.animatedImage.frames.length > 1;
        }

        @Override
        public int getFrameWidth()
        {
            this.ensureDecoded();
            return this.animatedImage != null ? this.animatedImage.width : 0;
        }

        @Override
        public Bitmap createFrameBitmap()
        {
            this.ensureDecoded();
            if (this.animatedImage != null)
            {
                return StringUtils.createBitmap(this.animatedImage.width, this.animatedImage.height, Bitmap.Config.ARGB_8888);
            }
            return null;
        }

        @Override
        public void restartPlayback()
        {
            this.frameDelay = 0;
            this.lastFrameTime = 0;
            this.frameIndex = -1;
        }

        @Override
        public boolean isLoaded()
        {
            return this.animatedImage != null;
        }

        /**
         * Does nothing, so the pre-decoded frames stay in memory. Only reset or setImage drops
         * them.
         */
        public void clearData()
        {
        }

        /**
         * reset runs first so that playback starts from frame 0 of the new image.
         */
        public void setImage(AnimatedImage image)
        {
            this.reset();
            this.animatedImage = image;
        }
    }

    /** Handles the download of a remote image. */
    private class LoadCallback extends SslCertificateHandler
    {
        /**
         * The remote URL that was requested. This is also the key used to record the saved cache
         * file.
         */
        String url;
        MediaServerDownloader.MediaObjectInfo mediaObject = null;
        /**
         * callback runs after the request ends, on every path shown here. On the non-200 path it
         * is posted to JobScheduler instead of run inline.
         */
        Runnable callback;
        /**
         * Counts the errors reported by onError; the third one ends the attempt.
         */
        int attempts;
        /**
         * Copied from the holder. When set, downloaded bytes are saved to MediaFileCache and the
         * holder is pointed at that file; otherwise the bytes are kept in memory.
         */
        boolean reloadOnError;

        public LoadCallback(String url, Runnable callback, boolean reloadOnError)
        {
            this.url = url;
            this.callback = callback;
            this.reloadOnError = reloadOnError;
        }

        /**
         * On the first two errors it sleeps 3 s on the calling thread and returns false. On the
         * third it clears the holder's source, runs the callback and returns true.
         */
        @Override
        public boolean onError(ConnectionThread connection, Object requestData, Object errorData)
        {
            try
            {
                ++this.attempts;

                // Retry up to three times before giving up
                if (this.attempts < 3)
                {
                    Thread.sleep(3000);
                    return false;
                }

                // setImageData(null) also resets the renderers and flags and sets cacheKey to
                // null, so nothing stale is served for this holder.
                AvatarImageHolder.this.url = null;
                cachePath = null;
                imageData = null;
                AvatarImageHolder.this.setImageData(null);
                loading = false;
                // Taking the callback out of pendingLoads keeps releaseResources from cancelling a
                // request that has already finished.
                pendingLoads.remove(this);

                if (callback != null)
                    try
                    {
                        callback.run();
                    }
                    catch (Throwable ignore)
                    {
                    }
                return true;
            }
            catch (Throwable ignore)
            {
                return false;
            }
        }

        @Override
        public boolean onStart(ConnectionThread connection, Object requestData)
        {
            AvatarImageHolder.this.url = null;
            cachePath = null;
            imageData = null;
            AvatarImageHolder.this.setImageData(null);
            loading = false;
            pendingLoads.remove(this);

            if (callback != null)
                try
                {
                    callback.run();
                }
                catch (Throwable ignore)
                {
                }
            return true;
        }

        /**
         * The body arrives as a String. A 200 response stores the image; any other code clears the
         * source.
         */
        @Override
        public boolean onResponse(ConnectionThread connection, int responseCode, Object requestData, String body, Vector headers, InputStream stream)
        {
            try
            {
                if (responseCode != 200)
                {
                    AvatarImageHolder.this.url = null;
                    cachePath = null;
                    imageData = null;
                    AvatarImageHolder.this.setImageData(null);
                    loading = false;
                    pendingLoads.remove(this);

                    if (callback != null)
                    {
                        // The callback is posted to JobScheduler here, rather than run on the
                        // connection's thread.
                        JobScheduler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    callback.run();
                                }
                                catch (Throwable ignore)
                                {
                                }
                            }
                        });
                    }
                    return true;
                }

                // While this flag is set, loadImage returns null and isAnimated returns false, so
                // no render starts from a source that is half replaced.
                downloadInProgress = true;
                // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, which turns the
                // body back into the raw image bytes.
                byte[] bytes = StringUtils.toBytes(body, "ISO-8859-1");

                if (this.reloadOnError)
                {
                    String format = StringUtils.detectFormat(bytes);
                    // When the bytes' format cannot be detected, "jpg" is used as the file format
                    // for the cache entry.
                    if (TextUtils.isEmpty(format))
                    {
                        format = "jpg";
                    }

                    String savedPath = MediaFileCache.getInstance().saveImageToCache(bytes, 0, bytes.length, format, true);
                    String filePath = MediaFileCache.getInstance().resolveFilePath(savedPath);
                    // resetLoading is false, so loading stays set until the code below clears it.
                    // clearCache is false, so existing bitmaps under the new key survive.
                    AvatarImageHolder.this.setUrlAndReset(filePath, reloadOnError, false, false);
                    // setUrlAndReset cleared cachePath, so the path saved in the cache is set only
                    // after that call.
                    cachePath = savedPath;
                    // The original URL is recorded against the saved cache path with the
                    // downloader.
                    MediaServerDownloader.AddMediaObjectToCache(this.url, cachePath);
                }
                else
                {
                    imageData = bytes;
                    dataOffset = 0;
                    dataLength = bytes.length;
                    AvatarImageHolder.this.url = null;
                    cachePath = null;
                    // Without saving to disk, the holder switches to a byte source. resetLoading
                    // is false, so loading stays set until the code below clears it.
                    AvatarImageHolder.this.setImageDataAndReset(bytes, dataOffset, dataLength, false);
                }
            }
            catch (Throwable ignore)
            {
                // Any failure while storing drops the source completely.
                AvatarImageHolder.this.url = null;
                cachePath = null;
                imageData = null;
                AvatarImageHolder.this.setImageData(null);
            }

            // This runs while downloadInProgress is still true. A GIF or PNG renderer decodes its
            // new source here to get its width; for other formats, getImage returns null at once,
            // so nothing is rendered yet.
            AvatarImageHolder.this.getWidth();
            downloadInProgress = false;
            loading = false;
            pendingLoads.remove(this);

            // Unlike the non-200 path, the callback runs inline on the thread that delivered the
            // response.
            if (callback != null)
                try
                {
                    callback.run();
                }
                catch (Throwable ignore)
                {
                }
            return true;
        }

        @Override
        public void onWriteProgress(ConnectionThread connection, Object requestData, long written, long total)
        {
        }
    }

    // ==================== Render Task ====================

    /** Advances the animation by one frame and caches the result. */
    private class RenderTask implements Runnable
    {
        /**
         * The fields below are copied in from loadImage before each run. The holder has only one
         * RenderTask, and the rendering flag keeps a second run from starting while one is still
         * in progress.
         */
        int width, height;
        int cornerRadius;
        boolean exactSize;
        boolean crop;
        Runnable callback;
        /**
         * May be null; resolveProcessor substitutes the no-op processor.
         */
        ImageProcessor processor;
        boolean forceRender;
        /**
         * Whether loadImage already had a cached frame when it started this run. This decides what
         * the posted completion step does.
         */
        boolean hadBitmap;
        /**
         * The packed parameter code from computeKeyCode. It prefixes every cache key this run
         * uses.
         */
        long keyCode;

        @Override
        public void run()
        {
            String animSuffix = "";
            int completed = 0;
            Bitmap result = null;
            // noFrame stays 1 unless an animation frame is cached below. It then decides whether
            // the fallback to a still image runs.
            int noFrame = 0;

            try
            {
                completed = 0;
                result = null;
                noFrame = 1;

                // If a still has already replaced the animation and is cached under the current
                // slot, there is nothing to render. Otherwise an animated source whose renderer
                // was emptied is loaded again from its source.
                if (AvatarImageHolder.this.hasFinalBitmap)
                {
                    String finalKey = cacheKey + String.valueOf(keyCode)
                            + AvatarImageHolder.this.processorKey(processor)
                            + (AvatarImageHolder.this.isAnimated() ? "_anim_" + AvatarImageHolder.this + "_"
                            + AvatarImageHolder.this.frameSlot(frameIndex) : "");

                    if (BitmapCache.getBitmap(cacheNamespace, finalKey) != null)
                    {
                        return;
                    }

                    if (AvatarImageHolder.this.isAnimated())
                    {
                        if (AvatarImageHolder.this.currentRenderer() != null
                                && !AvatarImageHolder.this.currentRenderer().hasData())
                        {
                            AvatarImageHolder.this.reloadFromSource();
                        }
                    }
                }

                long startTime = SystemClock.uptimeMillis();
                // The working bitmaps are cached per holder and key code. The holder's toString is
                // part of the key, so two holders showing the same image do not draw into the same
                // buffers.
                Bitmap canvasBitmap = BitmapCache.getBitmap(cacheNamespace, cacheKey + String.valueOf(keyCode)
                        + "_anim_renderer" + AvatarImageHolder.this + "_");
                Bitmap secondBitmap = AvatarImageHolder.this.currentRenderer().getRendererCount() >= 2 ?
                        BitmapCache.getBitmap(cacheNamespace,
                                cacheKey + String.valueOf(keyCode) + "_anim_renderer_2"
                                        + AvatarImageHolder.this + "_")
                        : null;
                Bitmap thirdBitmap = AvatarImageHolder.this.currentRenderer().getRendererCount() >= 3 ?
                        BitmapCache.getBitmap(cacheNamespace,
                                cacheKey + String.valueOf(keyCode) + "_anim_renderer_3"
                                        + AvatarImageHolder.this + "_")
                        : null;
                // canReuse is false for a null bitmap and for any bitmap before the image is
                // decoded. In both cases sizeChanged starts as true.
                boolean canvasReusable = AvatarImageHolder.this.currentRenderer().canReuse(canvasBitmap);
                boolean sizeChanged = !canvasReusable;

                // A new bitmap has none of the earlier frames drawn on it, so playback restarts
                // from frame 0 to build the image up from a cleared state.
                if (canvasBitmap == null || !AvatarImageHolder.this.currentRenderer().canReuse(canvasBitmap))
                {
                    canvasBitmap = AvatarImageHolder.this.currentRenderer().createFrameBitmap();
                    BitmapCache.putBitmap(cacheNamespace,
                            cacheKey + String.valueOf(keyCode) + "_anim_renderer"
                                    + AvatarImageHolder.this + "_", canvasBitmap);
                    AvatarImageHolder.this.currentRenderer().restartPlayback();
                }

                if (AvatarImageHolder.this.currentRenderer().getRendererCount() >= 2)
                {
                    // For multi-bitmap renderers, the size counts as unchanged only when both the
                    // first and the second bitmap could be reused.
                    sizeChanged = !(canvasReusable && AvatarImageHolder.this.currentRenderer().canReuse(secondBitmap));

                    if (secondBitmap == null || !AvatarImageHolder.this.currentRenderer().canReuse(secondBitmap))
                    {
                        secondBitmap = AvatarImageHolder.this.currentRenderer().createFrameBitmap();
                        BitmapCache.putBitmap(cacheNamespace,
                                cacheKey + String.valueOf(keyCode) + "_anim_renderer_2"
                                        + AvatarImageHolder.this + "_", secondBitmap);
                        AvatarImageHolder.this.currentRenderer().restartPlayback();
                    }
                }

                if (AvatarImageHolder.this.currentRenderer().getRendererCount() >= 3)
                {
                    // For APNG the third bitmap must also match; otherwise the earlier output is
                    // not reused.
                    sizeChanged = sizeChanged || !AvatarImageHolder.this.currentRenderer().canReuse(thirdBitmap);

                    if (thirdBitmap == null || !AvatarImageHolder.this.currentRenderer().canReuse(thirdBitmap))
                    {
                        thirdBitmap = AvatarImageHolder.this.currentRenderer().createFrameBitmap();
                        BitmapCache.putBitmap(cacheNamespace,
                                cacheKey + String.valueOf(keyCode) + "_anim_renderer_3"
                                        + AvatarImageHolder.this + "_", thirdBitmap);
                        AvatarImageHolder.this.currentRenderer().restartPlayback();
                    }
                }

                AvatarImageHolder.this.currentRenderer().advanceFrame(canvasBitmap, secondBitmap, thirdBitmap, startTime);

                // The new frame goes to the other slot, so loadImage keeps reading the finished
                // frame at frameIndex while this one is written. With frameIndex 4, slot 0 is read
                // and slot 1 receives frame 5.
                int nextFrame = AvatarImageHolder.this.frameIndex + 1;
                Bitmap previousOutput = BitmapCache.getBitmap(cacheNamespace,
                        cacheKey + String.valueOf(keyCode) + AvatarImageHolder.this.processorKey(processor)
                        + (AvatarImageHolder.this.isAnimated() ? "_anim_" + AvatarImageHolder.this + "_"
                        + AvatarImageHolder.this.frameSlot(nextFrame) : ""));
                // The output from two frames ago, held in the target slot, is handed to the
                // processor as a bitmap it can reuse. It is not handed over after a size change,
                // because its dimensions would be wrong.
                Bitmap reusable = sizeChanged ? null : previousOutput;

                try
                {
                    ImageProcessor resolved = AvatarImageHolder.this.resolveProcessor(processor);
                    // With crop set the frame is scaled to fit twice the target size, then cut,
                    // scaled and rounded as a still image is.
                    int scaledWidth = crop ? width * 2 : width;
                    // The frame goes through the same steps as a still: scaleFrame, cropToSquare,
                    // scaleToFit, roundCorners, then the processor, with the animationFrame flag
                    // set to true.
                    result = resolved.process(roundCorners(scaleToFit(cropToSquare(StringUtils.scaleFrame(canvasBitmap, scaledWidth,
                            crop ? height * 2 : height, exactSize, null), crop, width, height), exactSize, width, height), width, height, cornerRadius), reusable, true);
                }
                catch (Throwable ignore)
                {
                }

                noFrame = 1;

                if (cacheKey != null && result != null)
                {
                    // Records the size of the new frame so getCachedWidth and getCachedHeight
                    // report it.
                    AvatarImageHolder.this.setSize(result);
                    String nextKey = cacheKey + String.valueOf(keyCode) + AvatarImageHolder.this.processorKey(processor)
                            + (AvatarImageHolder.this.isAnimated() ?
                            "_anim_" + AvatarImageHolder.this + "_"
                                    + AvatarImageHolder.this.frameSlot(nextFrame) : "");
                    BitmapCache.putBitmap(cacheNamespace, nextKey, result);
                    // frameIndex moves only after the frame is cached, so readers switch slots
                    // only once the new bitmap exists.
                    ++AvatarImageHolder.this.frameIndex;
                    noFrame = 0;
                }
                else
                {
                    noFrame = 1;
                }

                // completed = 1 lets the posted step run the callback or flush. It is set only
                // when this block reaches its end without throwing.
                rendering = false;
                completed = 1;
                AvatarImageHolder.this.resolveProcessor(processor).release();
            }
            catch (Throwable ignore)
            {
            }
            // Cleared again here so that an exception cannot leave the holder stuck in rendering,
            // which would block all later renders.
            rendering = false;

            // No animated frame could be produced: fall back to a static image
            if (noFrame != 0 && (AvatarImageHolder.this.currentRenderer().isBroken()
                    || AvatarImageHolder.this.currentRenderer().isLoaded()))
            {
                try
                {
                    // The fallback decodes the source as a still with the platform decoder: a
                    // local animated file is read from disk; otherwise byte data is used.
                    if (AvatarImageHolder.this.isAnimated()
                            && AvatarImageHolder.this.url != null
                            && !AvatarImageHolder.this.url.startsWith("http://")
                            && !AvatarImageHolder.this.url.startsWith("https://"))
                    {
                        ImageProcessor resolved = AvatarImageHolder.this.resolveProcessor(processor);
                        byte[] fileBytes = StringUtils.readFileBytes(AvatarImageHolder.this.url);
                        result = resolved.process(roundCorners(scaleToFit(cropToSquare(
                                StringUtils.decodeScaledBitmap(fileBytes, crop ? width * 2 : width,
                                        crop ? height * 2 : height, exactSize, AvatarImageHolder.this.url),
                                crop, width, height), exactSize, width, height), width, height, cornerRadius),
                                null, false);
                        AvatarImageHolder.this.resolveProcessor(processor).release();
                    }
                    else if (AvatarImageHolder.this.imageData != null)
                    {
                        ImageProcessor resolved = AvatarImageHolder.this.resolveProcessor(processor);
                        result = resolved.process(roundCorners(scaleToFit(cropToSquare(
                                StringUtils.decodeBytesScaled(AvatarImageHolder.this.imageData,
                                        AvatarImageHolder.this.dataOffset, AvatarImageHolder.this.dataLength,
                                        crop ? width * 2 : width, crop ? height * 2 : height, exactSize),
                                crop, width, height), exactSize, width, height), width, height, cornerRadius),
                                null, false);
                        AvatarImageHolder.this.resolveProcessor(processor).release();
                    }

                    if (result != null)
                    {
                        // The still is stored under the current frame slot, which is the key
                        // loadImage looks up. hasFinalBitmap then makes loadImage return it
                        // straight away.
                        if (AvatarImageHolder.this.isAnimated())
                        {
                            animSuffix = "_anim_" + AvatarImageHolder.this + "_"
                                    + AvatarImageHolder.this.frameSlot(AvatarImageHolder.this.frameIndex);
                        }
                        BitmapCache.putBitmap(cacheNamespace, cacheKey + String.valueOf(keyCode)
                                + AvatarImageHolder.this.processorKey(processor) + animSuffix, result);
                        if (AvatarImageHolder.this.isAnimated() && AvatarImageHolder.this.currentRenderer() != null)
                        {
                            // Resetting the renderer drops its decoded frames and source. If
                            // rendering is needed again, the emptied renderer triggers
                            // reloadFromSource.
                            AvatarImageHolder.this.currentRenderer().reset();
                        }
                        hasFinalBitmap = true;
                    }
                }
                catch (Throwable ignore)
                {
                }
            }

            final Bitmap finalResult = result;
            final int finished = completed;
            // Completion is reported on ActivityQueue, and only when the render finished and
            // MessageStore is disabled. Without an earlier frame the callback runs once a result
            // exists; with one, the processor is flushed instead.
            ActivityQueue.getInstance().post(() -> {
                if (finished != 0 && !MessageStore.isEnabled())
                {
                    try
                    {
                        if (!hadBitmap)
                        {
                            if (callback != null && finalResult != null)
                            {
                                callback.run();
                            }
                        }
                        else
                        {
                            AvatarImageHolder.this.finishProcessing(processor);
                        }
                    }
                    catch (Throwable ignore)
                    {
                    }
                }
            });
        }
    }

    /** Processes rendered bitmaps before they are cached. */
    interface ImageProcessor
    {
        /**
         * Process the bitmap.
         *
         * @param source         Rendered input bitmap
         * @param reusable       Bitmap that may be reused for the output, or null
         * @param animationFrame True when called for an animation frame
         */
        Bitmap process(Bitmap source, Bitmap reusable, boolean animationFrame);

        /** Called after a bitmap has been processed */
        void release();

        /** Return a unique key string for cache keying */
        String getKey();

        /** Called when a new animation frame is ready */
        void flush();
    }

    /** No-op processor. Passes the bitmap through unchanged. */
    class NoOpProcessor implements ImageProcessor
    {
        @Override
        public Bitmap process(Bitmap source, Bitmap reusable, boolean animationFrame)
        {
            // Returns the source itself, so the cached bitmap is the rendered bitmap.
            return source;
        }

        @Override
        public void release()
        {
        }

        @Override
        public String getKey()
        {
            // This fixed string is the processor part of every cache key made with no processor.
            return "self";
        }

        @Override
        public void flush()
        {
        }
    }

    // ==================== Bitmap Copier / Cached Drawable ====================

    /** Reusable bitmap copier. Drops new bitmap contents into an existing output bitmap
     *  instead of allocating a new one for every frame. */
    public static class BitmapCopier
    {
        /**
         * The last output bitmap and its Canvas; the Canvas is rebuilt only when the output bitmap
         * changes.
         */
        Bitmap cachedBitmap;
        Canvas cachedCanvas;
        Paint copyPaint;

        public BitmapCopier()
        {
            this.copyPaint = new Paint();
            // SRC mode overwrites the output, so transparent source pixels clear old content
            // instead of leaving it visible underneath.
            this.copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }

        /**
         * Draws source into target when the sizes match; otherwise it first allocates a new
         * ARGB_8888 bitmap of the source's size. Returns null for a null source, and otherwise
         * returns the bitmap that was written.
         */
        public Bitmap copyBitmap(Bitmap source, Bitmap target)
        {
            if (source == null)
            {
                return null;
            }

            if (target == null || source.getWidth() != target.getWidth() ||
                    source.getHeight() != target.getHeight())
            {
                target = StringUtils.createBitmap(source.getWidth(), source.getHeight(),
                        Bitmap.Config.ARGB_8888);
                this.cachedBitmap = target;
                this.cachedCanvas = new Canvas(this.cachedBitmap);
            }

            if (this.cachedBitmap != target)
            {
                this.cachedBitmap = target;
                this.cachedCanvas = new Canvas(this.cachedBitmap);
            }

            this.cachedCanvas.drawBitmap(source, 0, 0, this.copyPaint);
            return this.cachedBitmap;
        }
    }

    /** Drawable that renders the image of a holder and invalidates itself
     *  when new frames are ready. */
    public static class CachedDrawable extends Drawable implements Animatable
    {
        /**
         * Drawn when the holder has no image yet; it is set through setFallbackBitmap.
         */
        Bitmap cachedBitmap;

        BitmapCopier copier = new BitmapCopier();

        Paint paint = new Paint();

        /**
         * Each drawable made from a URL gets its own holder. The constructor that takes a holder
         * replaces this one.
         */
        AvatarImageHolder holder = new AvatarImageHolder();

        public CachedDrawable(String url)
        {
            // reloadOnError is false, so a download keeps its bytes in memory instead of saving
            // them to the media file cache.
            this.holder.setUrl(url, false, false);
        }

        /**
         * Asking for the intrinsic width decodes a PNG source at once, which moves the decoding
         * cost ahead of the first draw.
         */
        public void measure()
        {
            this.getIntrinsicWidth();
        }

        public void setFallbackBitmap(Bitmap bitmap)
        {
            this.cachedBitmap = bitmap;
        }

        @Override
        public void draw(Canvas canvas)
        {
            // The request asks for the exact bounds size with no corners and no crop. Frames are
            // copied into reusable bitmaps, and invalidation is wired to both the callback and the
            // processor's flush.
            Bitmap image = this.holder.getImage(this.getBounds().width(),
                    this.getBounds().height(), 0, true, false, this.invalidateRunnable,
                    this.processor);

            if (image != null)
            {
                canvas.drawBitmap(image, 0, 0, this.paint);
            }
            else
            {
                if (this.cachedBitmap != null)
                {
                    canvas.drawBitmap(this.cachedBitmap, 0, 0, this.paint);
                }
            }
        }

        @Override
        public int getIntrinsicHeight()
        {
            // Only PNG sources report a size, taken from the APNG renderer, which decodes on
            // demand. All other formats report 0.
            return this.holder.isPng() ? this.holder.apngRenderer.getHeightValue() : 0;
        }

        @Override
        public int getIntrinsicWidth()
        {
            return this.holder.isPng() ? this.holder.apngRenderer.getWidthValue() : 0;
        }

        @Override
        public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public boolean isRunning()
        {
            // Always reports running; start and stop do nothing, because frames advance whenever
            // draw asks the holder.
            return true;
        }

        @Override
        public void setAlpha(int alpha)
        {
            this.paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter)
        {
            this.paint.setColorFilter(filter);
        }

        @Override
        public void start()
        {
        }

        @Override
        public void stop()
        {
        }

        /**
         * Passed as the load callback, which can run on connection threads. invalidateSelf is
         * therefore posted to ActivityQueue, and any exception is swallowed.
         */
        Runnable invalidateRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                ActivityQueue.getInstance().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            CachedDrawable.this.invalidateSelf();
                        }
                        catch (Throwable ignore)
                        {
                        }
                    }
                });
            }
        };
        /**
         * Copies each result into the reusable bitmap through the drawable's own copier. Its
         * distinct key keeps its cache entries apart from those of other processors.
         */
        ImageProcessor processor = new ImageProcessor()
        {
            @Override
            public Bitmap process(Bitmap bitmap, Bitmap reusable, boolean animationFrame)
            {
                return CachedDrawable.this.copier.copyBitmap(bitmap, reusable);
            }

            @Override
            public void release()
            {
            }

            @Override
            public String getKey()
            {
                return "QuickCopyBitmap";
            }

            // Runs when a render finishes and loadImage already had a frame: the drawable redraws
            // to show the new frame.
            @Override
            public void flush()
            {
                ActivityQueue.getInstance().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            CachedDrawable.this.invalidateSelf();
                        }
                        catch (Throwable ignore)
                        {
                        }
                    }
                });
            }
        };

        /**
         * Lets a drawable share an existing holder and its cached frames.
         */
        public CachedDrawable(AvatarImageHolder holder)
        {
            this.holder = holder;
        }
    }

    /** Round-robin frame bitmap slot for double-buffered rendering */
    private int frameSlot(int index)
    {
        // Two slots alternate: frameIndex 5 gives slot 1 and frameIndex 6 gives slot 0.
        return index % 2;
    }

    /**
     * Static, so all holders share the one pool.
     */
    static ScheduledThreadPoolExecutor scheduler = SchedulerPool.getInstance();

    // ==================== Instance Fields ====================

    /** Optional image source */
    private String url;

    /** Raw bytes source */
    private byte[] imageData;
    /**
     * imageData may be shared; only the bytes from dataOffset to dataOffset + dataLength form the
     * image.
     */
    private int dataOffset;
    private int dataLength;

    /** Prefix of this holder's bitmap cache keys */
    private String cacheKey;
    /**
     * The key from before the last source change. getCachedBitmap and removeCachedEntries use it
     * to reach bitmaps of the old source.
     */
    private String previousCacheKey;

    /** Local cache file path */
    private String cachePath;

    /** Whether this holder is configured to auto-repeat animations */
    private boolean autoRepeat;

    /**
     * The LoadCallbacks still in flight on the shared pool; releaseResources cancels them.
     */
    private Vector pendingLoads;

    /**
     * Set by LoadCallback while a downloaded body is being stored.
     */
    private boolean downloadInProgress;

    /** Whether downloaded images are saved to the media file cache */
    private boolean reloadOnError;

    /** Loading state flags */
    private boolean loading;
    /**
     * Set when loadImage produced nothing with no load or render pending. Until a setter resets
     * it, loadImage returns straight away.
     */
    private boolean failed;

    /** Render state flags */
    private boolean rendering;
    /**
     * True once a still has been cached in place of the animation. loadImage then returns cache
     * hits directly and stops rendering frames.
     */
    private boolean hasFinalBitmap;
    /**
     * The first animated request renders inline even when the holder is not visible, so something
     * appears immediately.
     */
    private boolean firstRender;

    /** Size of the last returned bitmap */
    private int cachedWidth;
    /**
     * Start at -1 after each source change, meaning no bitmap has been returned yet.
     */
    private int cachedHeight;

    /** Downloader for remote media */
    private MediaServerDownloader downloader;

    /** Pre-decoded animated image source */
    private AnimatedImage animatedImage;

    private GifRenderer gifRenderer;
    private ApngRenderer apngRenderer;
    private AnimatedImageRenderer animatedRenderer;

    /** Current animation state */
    private long loadTime;
    /**
     * The number of frames cached for this source; frameSlot(frameIndex) names the slot to read.
     * Source setters do not reset it.
     */
    private int frameIndex;

    /** Whether the image is visible (affects animation timing) */
    private boolean visible;

    /**
     * The single task reused for every render of this holder.
     */
    private RenderTask renderTask;

    private NoOpProcessor noOpProcessor;

    private ArgRunnable refreshTask;

    /** Namespace passed to BitmapCache for this holder's entries */
    private String cacheNamespace;

    /**
     * The shared pool of three connections used for every download request.
     */
    private static ConnectionPool cache = new ConnectionPool(3);

    public AvatarImageHolder()
    {
        // The renderers and the task exist before any source is set, so the setters can reset them
        // unconditionally.
        this.renderTask = new RenderTask();
        this.firstRender = true;
        this.autoRepeat = true;
        this.reloadOnError = true;
        this.gifRenderer = new GifRenderer();
        this.apngRenderer = new ApngRenderer();
        this.animatedRenderer = new AnimatedImageRenderer();
        this.cachedWidth = -1;
        this.cachedHeight = -1;
        this.downloader = TrillianAPI.GetInstance().GetMediaServerDownloader();
        this.noOpProcessor = new NoOpProcessor();
        this.pendingLoads = new Vector(1);

        this.refreshTask = new ArgRunnable(null)
        {
            @Override
            public void run()
            {
                try
                {
                    AvatarImageHolder.this.loadTime = 0;
                    ImageProcessor target = (ImageProcessor) objectValue;
                    AvatarImageHolder.this.resolveProcessor(target).flush();
                }
                catch (Throwable ignore)
                {
                }
            }
        };
    }

    // ==================== Renderer Access ====================

    /** Returns the active renderer for the current format */
    private FrameRenderer currentRenderer()
    {
        // animatedImage takes precedence, then GIF, then PNG. For any other format the result is
        // null.
        if (this.animatedImage != null)
        {
            return this.animatedRenderer;
        }
        if (this.isGif())
        {
            return this.gifRenderer;
        }
        if (this.isPng())
        {
            return this.apngRenderer;
        }
        return null;
    }

    /** Ensures a non-null processor (returns noOpProcessor if null) */
    private ImageProcessor resolveProcessor(ImageProcessor processor)
    {
        // Lets every call site treat a null processor as the pass-through one.
        return processor != null ? processor : noOpProcessor;
    }

    /** Computes a bit-packed key code from render parameters */
    private long computeKeyCode(int width, int height, int cornerRadius, boolean exactSize, boolean crop)
    {
        // Bit layout: height in bits 0 to 15, width in 16 to 31, radius in 32 to 47, exactSize in
        // bit 48 and crop in bit 49. A size of -1 is masked to 65535, and larger values wrap. For
        // 64x64 with no flags the code is (64 << 16) | 64 = 4194368.
        return ((long) (exactSize ?
                1 : 0) << 48) | ((long) (crop ?
                1 : 0) << 49) | ((long) (cornerRadius & 65535) << 32) | (((long) (width & 65535)) << 16) | ((long) (height & 65535));
    }

    /** Returns the cache key part of the given processor */
    private String processorKey(ImageProcessor processor)
    {
        return String.valueOf(resolveProcessor(processor).getKey());
    }

    /** Checks if a cached frame bitmap exists for the given params and processor (true when there is no source) */
    public synchronized boolean hasCachedFrame(int width, int height, int cornerRadius, boolean exactSize, boolean crop, ImageProcessor processor)
    {
        // With no source this reports true, so callers do not wait for a frame that can never
        // come.
        if (!this.hasSource())
        {
            return true;
        }
        return this.existsInCache(width, height, cornerRadius, exactSize, crop, processor);
    }

    /** Returns true if a final bitmap exists or an animated image's renderer can be reloaded from its local source */
    public synchronized boolean isReadyToDraw()
    {
        // An animated image whose renderer was emptied still counts as ready when its source is
        // local, because a render will reload it; that path does not check whether the file
        // exists.
        return this.hasFinalBitmap || (this.isAnimated() && !this.currentRenderer().hasData()
                && this.hasLocalSource(false));
    }

    /** Returns true if this image is animated (GIF, APNG, or custom sprite) */
    public boolean isAnimated()
    {
        // Reports false while a download is being stored, so the cache-key suffix and the render
        // path stay those of a still until the new source is set.
        if (downloadInProgress)
        {
            return false;
        }
        if (this.animatedImage != null)
        {
            return true;
        }
        // Every GIF counts as animated here, even a single-frame one, so GIFs always go through
        // RenderTask.
        if (this.isGif())
        {
            return true;
        }
        // A PNG counts as animated only when it is bytes or a local file with several frames;
        // checking this decodes the APNG. A remote PNG is never animated.
        if (this.isPng() && (this.url == null || (!this.url.startsWith("http://") && !this.url.startsWith("https://"))))
        {
            FrameRenderer renderer = this.currentRenderer();
            if (renderer != null)
            {
                return renderer.hasMultipleFrames();
            }
        }
        return false;
    }

    /** Checks if a cached frame bitmap exists for the given params */
    public boolean existsInCache(int width, int height, int cornerRadius, boolean exactSize, boolean crop, ImageProcessor processor)
    {
        try
        {
            if (cacheKey == null)
            {
                return false;
            }

            // Builds the same key as loadImage, so the answer refers to the frame slot that
            // loadImage would read right now.
            long keyCode = this.computeKeyCode(width, height, cornerRadius, exactSize, crop);
            String frameKey = cacheKey + String.valueOf(keyCode) + this.processorKey(processor)
                    + (this.isAnimated() ? "_anim_" + this + "_" + this.frameSlot(frameIndex) : "");
            return BitmapCache.getBitmap(cacheNamespace, frameKey) != null;
        }
        catch (Throwable ignore)
        {
            return false;
        }
    }

    /** Returns whether this holder is currently asynchronously rendering */
    public final synchronized boolean isRendering()
    {
        return rendering;
    }

    /** Returns whether this holder is currently downloading/loading */
    public final boolean isLoading()
    {
        return loading;
    }

    /**
     * Frees decoded GIF and APNG frames while keeping their sources; the next render decodes
     * again. An AnimatedImage is kept, because its clearData does nothing.
     */
    public void recycleRenderers()
    {
        this.gifRenderer.clearData();
        this.apngRenderer.clearData();
        this.animatedRenderer.clearData();
    }

    public final synchronized void releaseResources()
    {
        try
        {
            // Any failure from the downloader is swallowed so the cancellations below still run.
            this.downloader.ReleaseLocalResources();
        }
        catch (Throwable ignore)
        {
        }

        try
        {
            if (cache != null)
            {
                // Each pending callback is cancelled on the shared pool, newest first. A failed
                // cancel does not stop the others, and the list is emptied afterwards.
                int index = this.pendingLoads.size() - 1;

                while (index >= 0)
                {
                    try
                    {
                        cache.cancelAllFor(((ConnectionThread.ConnectionListener) this.pendingLoads.elementAt(index)));
                    }
                    catch (Throwable ignore)
                    {
                    }
                    --index;
                }
            }

            this.pendingLoads.removeAllElements();
        }
        catch (Throwable ignore)
        {
        }
    }

    /** Removes all cached bitmaps for this holder */
    public final synchronized void clearCache()
    {
        removeCachedEntries();
    }

    /**
     * The call is ignored for images that are not animated, so a still keeps its current flag.
     */
    public synchronized void setAutoRepeat(boolean autoRepeat)
    {
        if (this.isAnimated())
        {
            this.autoRepeat = autoRepeat;
        }
    }

    /** Sets a pre-decoded AnimatedImage */
    public synchronized void setAnimatedImage(AnimatedImage animatedImage)
    {
        setImageAndReset(animatedImage, true);
    }

    /**
     * resetLoading false is for callers that are in the middle of a load and must leave the
     * loading flag as it is.
     */
    public synchronized void setImageAndReset(AnimatedImage image, boolean resetLoading)
    {
        if (resetLoading)
        {
            this.loading = false;
        }
        this.hasFinalBitmap = false;
        this.rendering = false;
        this.failed = false;
        this.firstRender = true;
        this.gifRenderer.reset();
        this.apngRenderer.reset();
        this.animatedRenderer.reset();
        // The old key is saved before updateCacheKey replaces it, so bitmaps of the previous
        // source stay reachable.
        this.previousCacheKey = this.cacheKey;
        this.animatedImage = image;
        // The AnimatedImage renderer gets the image after the reset just above; a URL or bytes
        // from before are cleared below.
        this.animatedRenderer.setImage(image);
        this.url = null;
        this.cachePath = null;
        this.imageData = null;
        this.cachedWidth = -1;
        this.cachedHeight = -1;
        this.updateCacheKey();
    }

    /** Sets the cache namespace for this holder. */
    public synchronized void setCacheNamespace(String namespace)
    {
        cacheNamespace = namespace;
    }

    /** Sets the image source as a file path or URL and resets the render state. */
    public synchronized void setUrl(String url, boolean reloadOnError, boolean clearCache)
    {
        setUrlAndReset(url, reloadOnError, clearCache, true);
    }

    /**
     * Resets every render flag and all three renderers, then hands the path to the GIF or APNG
     * renderer that matches the URL's ending.
     */
    public synchronized void setUrlAndReset(String url, boolean reloadOnError, boolean clearCache, boolean resetLoading)
    {
        if (resetLoading)
        {
            this.loading = false;
        }
        this.hasFinalBitmap = false;
        this.rendering = false;
        this.failed = false;
        this.firstRender = true;
        // Stored so that the download started from this URL uses the same choice about saving to
        // disk.
        this.reloadOnError = reloadOnError;
        this.gifRenderer.reset();
        this.apngRenderer.reset();
        this.animatedRenderer.reset();
        this.previousCacheKey = this.cacheKey;
        this.url = url;
        this.animatedImage = null;
        this.cachePath = null;
        if (this.isGif())
        {
            this.gifRenderer.setPath(this.url);
        }
        if (this.isPng())
        {
            this.apngRenderer.setPath(this.url);
        }
        this.imageData = null;
        this.cachedWidth = -1;
        this.cachedHeight = -1;
        this.updateCacheKey();

        if (clearCache)
        {
            // Removes cached bitmaps under the new key, so an image that changed on disk is
            // rendered again instead of served from the cache.
            BitmapCache.removeByPrefix(this.cacheNamespace, this.cacheKey);
        }
    }

    /** Sets the image data from a complete byte array */
    public synchronized void setImageData(byte[] data)
    {
        // A null array is passed with a length of 0, which leaves the holder with no source.
        this.setImageDataRange(data, 0, (data != null ? data.length : 0));
    }

    /** Sets the image data from a slice of a byte array (offset + length) */
    public synchronized void setImageDataRange(byte[] data, int offset, int length)
    {
        this.setImageDataAndReset(data, offset, length, true);
    }

    /**
     * Resets everything and stores the slice; the renderers are then given the image bytes from
     * getImageBytes.
     */
    public synchronized void setImageDataAndReset(byte[] data, int offset, int length, boolean resetLoading)
    {
        if (resetLoading)
        {
            this.loading = false;
        }
        this.hasFinalBitmap = false;
        this.rendering = false;
        this.failed = false;
        this.firstRender = true;

        this.gifRenderer.reset();
        this.apngRenderer.reset();
        this.animatedRenderer.reset();
        this.previousCacheKey = this.cacheKey;
        this.imageData = data;
        this.animatedImage = null;
        this.dataOffset = offset;
        this.dataLength = length;
        this.url = null;
        this.cachePath = null;
        this.cachedWidth = -1;
        this.cachedHeight = -1;
        // The key hashes the whole array, not just the slice, and it is computed before the
        // renderers are given their data.
        this.updateCacheKey();

        if (this.isGif())
        {
            // getImageBytes returns the array itself when the slice covers all of it, and a copy
            // of the slice otherwise.
            this.gifRenderer.setData(this.getImageBytes());
        }
        if (this.isPng())
        {
            this.apngRenderer.setData(this.getImageBytes());
        }
    }

    // ==================== Public State / Visibility API ====================

    /** Sets the visibility state (affects animation timing) */
    public final void setVisible(boolean visible)
    {
        // Visibility selects the render path: visible or first requests render inline, other
        // requests are scheduled after the remaining frame delay.
        this.visible = visible;
    }

    /** Reloads the image from its source when the renderer has lost its data */
    public synchronized void reloadFromSource()
    {
        // Acts only when the local source is still there (for a path, the file must exist) and a
        // renderer exists that has lost its data. Otherwise it does nothing.
        if (!hasLocalSource(true)
                || (this.currentRenderer() == null || this.currentRenderer().hasData()))
        {
        }
        else
        {
            if (url != null)
            {
                // Setting the same URL again resets the flags and hands the path back to the
                // renderer. The existing cached bitmaps are kept, because clearCache is false.
                setUrl(url, reloadOnError, false);

                if (!url.startsWith("http://") && !url.startsWith("https://"))
                {
                    // setUrl cleared cachePath; for a local path it is set to that path again.
                    cachePath = url;
                }
            }
            else if (imageData != null)
            {
                setImageData(imageData);
            }
        }
    }

    @Override
    public void OnError(MediaServerDownloader.MediaObjectInfo mediaObject, MediaServerDownloader.ERR_Status_Code error)
    {
        // A download error clears the source and the loading flag, the same way LoadCallback gives
        // up.
        this.url = null;
        this.cachePath = null;
        this.imageData = null;
        this.setImageData(null);
        this.loading = false;
        this.pendingLoads.remove(this);
    }

    /**
     * A null bitmap leaves the last size in place.
     */
    public void setSize(Bitmap bitmap)
    {
        if (bitmap != null)
        {
            this.cachedWidth = bitmap.getWidth();
            this.cachedHeight = bitmap.getHeight();
        }
    }

    @Override
    public void OnResponseHeadInfo(MediaServerDownloader.MediaObjectInfo mediaObject)
    {
    }

    /** Validates that the source file still exists; clears the image if it is missing */
    public synchronized void validateCache()
    {
        try
        {
            // A file in the cache is checked through cachePath. Otherwise a local URL is checked
            // directly. Remote URLs and byte sources are never checked.
            if (this.cachePath != null)
            {
                if (!StringUtils.fileExists(this.cachePath))
                {
                    this.setImageData(null);
                }
            }
            else if ((this.url != null) && (!this.url.startsWith("http://")
                    && !this.url.startsWith("https://")) && !StringUtils.fileExists(this.url))
            {
                this.setImageData(null);
            }
        }
        catch (Throwable ignore)
        {
        }
    }

    @Override
    public void OnResponseDownloadedThumbnail(MediaServerDownloader.MediaObjectInfo mediaObject, byte[] data)
    {
    }

    /** Returns the auto-repeat flag */
    public synchronized boolean isRecyclable()
    {
        // Returns the autoRepeat flag as it stands.
        return this.autoRepeat;
    }

    @Override
    public void OnResponseDownloadedFileObject(MediaServerDownloader.MediaObjectInfo mediaObject, byte[] data)
    {
    }

    @Override
    public void OnFileDownloadProgress(MediaServerDownloader.MediaObjectInfo mediaObject, long current, long total)
    {
    }

    public final synchronized String getCachePath()
    {
        return this.cachePath;
    }

    // ==================== Image Retrieval ====================

    /** Returns the processed image without processor / copy */
    public Bitmap getImage(int width, int height, int cornerRadius, boolean exactSize)
    {
        return getImage(width, height, cornerRadius, exactSize, false, null, null);
    }

    /** Returns the processed image without processor / copy */
    public Bitmap getImage(int width, int height, int cornerRadius, boolean exactSize, boolean crop)
    {
        return getImage(width, height, cornerRadius, exactSize, crop, null, null);
    }

    /** Returns the processed image without processor */
    public Bitmap getImage(int width, int height, int cornerRadius, boolean exactSize, boolean crop, Runnable callback)
    {
        return getImage(width, height, cornerRadius, exactSize, crop, callback, null);
    }

    /** Returns the processed image
     * DO NOT MODIFY THE RETURNED BITMAP, IT IS SHARED!
     *
     * @param width Target width (-1 for source size)
     * @param height Target height (-1 for source size)
     * @param cornerRadius Corner radius for rounded corners
     * @param exactSize Force exact dimensions
     * @param crop Crop to square
     * @param callback Runnable invoked after async rendering completes
     * @param processor Bitmap transformation pipeline
     * @return Processed Bitmap, or null if not yet rendered
     */
    public Bitmap getImage(int width, int height, int cornerRadius, boolean exactSize, boolean crop, Runnable callback, ImageProcessor processor)
    {
        return loadImage(width, height, cornerRadius, exactSize, crop, callback, processor, false);
    }

    /**
     * Main image loading/caching/rendering path.
     * <p>
     * Strategy:
     * <ol>
     *   <li>Compute a cache key from width/height/params</li>
     *   <li>Check BitmapCache — if hit and final, return it</li>
     *   <li>Return the cached frame unless a new animation frame is due</li>
     *   <li>For animations, render the next frame inline when visible or on first render, otherwise schedule it</li>
     *   <li>Decode local files and byte data directly; start a download for remote URLs</li>
     *   <li>Cache a produced static bitmap</li>
     * </ol>
     */
    public Bitmap loadImage(int width, int height, int cornerRadius, boolean exactSize, boolean crop, Runnable callback, ImageProcessor processor, boolean forceRender)
    {
        try
        {
            // Nothing is served while a downloaded body is being stored.
            if (this.downloadInProgress)
            {
                return null;
            }
            long keyCode = this.computeKeyCode(width, height, cornerRadius, exactSize, crop);
            Bitmap bitmap = null;

            if (cacheKey != null)
            {
                String frameKey = cacheKey + String.valueOf(keyCode) + this.processorKey(processor)
                        + (this.isAnimated() ? "_anim_" + this + "_"
                        + this.frameSlot(frameIndex) : "");
                // Looks for the finished frame, or the cached still, for these parameters.
                bitmap = BitmapCache.getBitmap(this.cacheNamespace, frameKey);

                // Cache hits are ignored while the source is still a remote URL. An image is
                // served only after the download has replaced the URL with a local path or bytes.
                if (bitmap != null && this.url != null
                        && (this.url.startsWith("http://") || this.url.startsWith("https://")))
                {
                    bitmap = null;
                }
            }

            this.setSize(bitmap);

            // Once a still has replaced the animation, or for any cached still, the cache hit is
            // final.
            if (bitmap != null && hasFinalBitmap)
            {
                return bitmap;
            }

            // After a failure, no further work is tried; whatever the cache had is returned.
            if (failed)
            {
                return bitmap;
            }

            // Visible holders use -1, meaning render now. Hidden ones use 1000 ms, or, when idle
            // with a renderer, the renderer's remaining delay clamped at 0: -50 ms becomes 0.
            long delay = visible ? -1L : 1000L;
            if (this.currentRenderer() != null && (!loading && (!rendering && !visible)))
            {
                delay = Math.max(0L, this.currentRenderer().getRemainingDelay());
            }

            // Keep the current frame unless the next animation frame has to be rendered
            if (bitmap != null || (this.isAnimated() && !this.currentRenderer().hasData()
                    && !hasFinalBitmap && autoRepeat))
            {
                // The cached frame is returned unless this is an animation with renderer data that
                // is due for another frame. A visible holder returns here whenever its slot
                // already holds a frame.
                if (!this.isAnimated() || !this.currentRenderer().hasData()
                        || delay < 0 || forceRender || !autoRepeat)
                {
                    this.setSize(bitmap);
                    return bitmap;
                }
            }

            // A download already in flight counts as scheduled, so it cannot mark the holder
            // failed below.
            boolean scheduled = this.loading;

            try
            {
                // Animated frames are rendered only from a local source; a remote animated image
                // is downloaded first.
                if (this.isAnimated() && !this.hasFinalBitmap && autoRepeat
                        && ((this.url != null && !this.url.startsWith("http://")
                        && !this.url.startsWith("https://")) || this.animatedImage != null
                        || this.imageData != null))
                {
                    // The rendering flag allows one render per holder at a time; until the run
                    // clears it, later calls return the cached frame.
                    if (this.cacheKey != null && !this.rendering)
                    {
                        this.rendering = true;
                        boolean hadBitmap = bitmap != null;

                        try
                        {
                            final RenderTask task = this.renderTask;
                            task.width = width;
                            task.height = height;
                            task.cornerRadius = cornerRadius;
                            task.exactSize = exactSize;
                            task.crop = crop;
                            task.callback = callback;
                            task.processor = processor;
                            task.forceRender = forceRender;
                            task.hadBitmap = hadBitmap;
                            task.keyCode = keyCode;

                            // When the render runs inline, loadImage is called again so that it
                            // returns the frame this run just cached. firstRender makes sure the
                            // very first request renders inline even when hidden.
                            if (this.visible || this.firstRender)
                            {
                                this.firstRender = false;
                                task.run();
                                return loadImage(width, height, cornerRadius, exactSize, crop, callback, processor, forceRender);
                            }
                            else
                            {
                                scheduled = true;
                                if (!visible)
                                {
                                    // A hidden holder renders its next frame on the shared
                                    // scheduler once the current frame's delay has passed.
                                    scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
                                }
                            }
                        }
                        catch (Throwable e)
                        {
                            scheduled = true;
                            LogFile.GetInstance().Write(
                                    "ImageCache.GetImage Exception: can't create image. What(): " + e.toString());
                        }
                    }
                }
                else if (this.url != null)
                {
                    // Remote URLs always return null here. The first call starts the lookup; later
                    // calls wait, because loading stays true.
                    if (this.url.startsWith("http://") || this.url.startsWith("https://"))
                    {
                        bitmap = null;

                        if (!this.loading)
                        {
                            this.loading = true;
                            final AvatarImageHolder holder = this;
                            final Runnable tmpHolder = callback;
                            // This runs inline on the calling thread. It looks the URL up with the
                            // downloader, uses a local copy when one is there, and otherwise sends
                            // a GET request through the shared pool.
                            final Runnable download = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    String localPath = null;
                                    boolean paused = false;
                                    MediaServerDownloader.MediaObjectInfo mediaObject = null;

                                    try
                                    {
                                        mediaObject = MediaServerDownloader.GetMediaObjectInCache(holder.url);

                                        if (mediaObject != null)
                                        {
                                            // A paused download only clears loading, so the next
                                            // call to loadImage tries again.
                                            paused = mediaObject.downloadPaused_;

                                            if (mediaObject.urlObjectLocal_ != null)
                                            {
                                                // The cached file's path is taken through touchFile
                                                // before its size is checked against the expected
                                                // size.
                                                String touchedPath = MediaFileCache.getInstance().touchFile(mediaObject.urlObjectLocal_, true);

                                                try
                                                {
                                                    // A finished download whose file size differs is not used
                                                    if (!mediaObject.downloadPaused_ && (mediaObject.objectFileSize_ > 0)
                                                            && mediaObject.objectFileSize_ != StringUtils
                                                            .getFileSize(MediaFileCache.getInstance().resolveFilePath(
                                                                    mediaObject.urlObjectLocal_)))
                                                    {
                                                        touchedPath = null;
                                                    }
                                                }
                                                catch (Throwable ignore)
                                                {
                                                }
                                                localPath = touchedPath;
                                            }
                                        }
                                    }
                                    catch (Throwable ignore)
                                    {
                                    }

                                    if (paused)
                                    {
                                        holder.loading = false;
                                    }
                                    else if (localPath != null)
                                    {
                                        // Switching to the resolved local file lets the next call
                                        // decode it. cachePath keeps the cache's own path, because
                                        // setUrl cleared it.
                                        holder.setUrl(MediaFileCache.getInstance().resolveFilePath(localPath), holder.reloadOnError, false);
                                        holder.cachePath = localPath;
                                        holder.loading = false;
                                        if (tmpHolder != null)
                                            try
                                            {
                                                tmpHolder.run();
                                            }
                                            catch (Throwable ignore)
                                            {
                                            }
                                    }
                                    else
                                    {
                                        // The callback is kept in pendingLoads until it finishes
                                        // or is cancelled.
                                        LoadCallback loadCallback = new LoadCallback(holder.url, tmpHolder, holder.reloadOnError);
                                        holder.pendingLoads.addElement(loadCallback);
                                        cache.acquire().sendRequest("", loadCallback, holder.url, "GET", false, null);
                                    }
                                }
                            };
                            download.run();
                        }
                        return null;
                    }

                    try
                    {
                        ImageProcessor resolved = this.resolveProcessor(processor);
                        // A local still is read from the file and decoded at twice the target size
                        // when cropping, so the square cut still has enough pixels. It then goes
                        // through the same crop, scale and rounding steps as animation frames.
                        bitmap = resolved.process(roundCorners(scaleToFit(cropToSquare(
                                StringUtils.decodeScaledBitmap(StringUtils.readFileBytes(this.url),
                                        crop ? width * 2 : width, crop ? height * 2 : height, exactSize, this.url),
                                crop, width, height), exactSize, width, height), width, height, cornerRadius),
                                null, false);
                        this.resolveProcessor(processor).release();
                    }
                    catch (Throwable e)
                    {
                        LogFile.GetInstance().Write(
                                "ImageCache.GetImage Exception: can't create image. What(): " + e.toString());
                    }
                }
                else
                {
                    try
                    {
                        ImageProcessor resolved = this.resolveProcessor(processor);
                        // Byte sources go through the same steps; the processor is released only
                        // when a bitmap came out.
                        bitmap = resolved.process(roundCorners(scaleToFit(cropToSquare(
                                StringUtils.decodeBytesScaled(this.imageData, this.dataOffset, this.dataLength,
                                        crop ? width * 2 : width, crop ? height * 2 : height, exactSize),
                                crop, width, height), exactSize, width, height), width, height, cornerRadius),
                                null, false);
                        if (bitmap != null)
                        {
                            this.resolveProcessor(processor).release();
                        }
                    }
                    catch (Throwable e)
                    {
                        LogFile.GetInstance().Write(
                                "ImageCache.GetImage Exception: can't create image. What(): " + e.toString());
                    }
                }
            }
            catch (Throwable e)
            {
                LogFile.GetInstance().Write(
                        "ImageCache.GetImage Exception: can't create image. What(): " + e.toString());
            }

            this.setSize(bitmap);

            if (bitmap == null)
            {
                // The holder is marked failed only when nothing produced a bitmap and nothing is
                // still on the way: no download, no scheduled task and no render in progress.
                if (!this.loading && !scheduled && !this.rendering && this.hasSource())
                {
                    this.failed = true;
                }
            }
            else if ((!this.isAnimated() || this.hasFinalBitmap || !autoRepeat) && cacheKey != null)
            {
                String frameKey = cacheKey + String.valueOf(keyCode) + this.processorKey(processor)
                        + (this.isAnimated() ? "_anim_" + this + "_"
                        + this.frameSlot(frameIndex) : "");
                BitmapCache.putBitmap(this.cacheNamespace, frameKey, bitmap);
            }

            this.setSize(bitmap);
            return bitmap;
        }
        catch (Exception e)
        {
            LogFile.GetInstance().Write("ImageCache.GetImage Exception: . What(): " + e.toString());
        }

        return null;
    }

    // ==================== Data Access ====================

    /** Returns the image as a byte array, reading from file if URL-based.
     *  DO NOT MODIFY THE RETURNED BYTE ARRAY, IT MAY BE SHARED! */
    public synchronized byte[] getImageBytes()
    {
        // A URL source is read from the file on every call. A byte source returns the array itself
        // when the slice covers all of it, and a copy of the slice otherwise.
        try
        {
            if (this.url != null)
            {
                return StringUtils.readFileBytes(this.url);
            }
            if (this.imageData == null)
            {
                return null;
            }
            if (this.dataOffset == 0 && this.dataLength == this.imageData.length)
            {
                return this.imageData;
            }
            return StringUtils.copyBytes(this.imageData, this.dataOffset, this.dataLength);
        }
        catch (Throwable e)
        {
            LogFile.GetInstance().Write(
                    "ImageCache.GetImageData Exception: can't read file. What(): " + e.toString());
        }
        return null;
    }

    public int getHeight()
    {
        // Animated formats report the renderer's frame size, which may decode the image. Other
        // formats decode a still at source size through getImage, which also caches it.
        FrameRenderer renderer = this.currentRenderer();
        if (renderer != null)
        {
            return renderer.getFrameHeight();
        }
        Bitmap bitmap = this.getImage(-1, -1, 0, false, false);
        if (bitmap != null)
        {
            return bitmap.getHeight();
        }
        return 0;
    }

    public int getWidth()
    {
        // Same logic as getHeight; LoadCallback calls this so that a new GIF or PNG source is
        // decoded.
        FrameRenderer renderer = this.currentRenderer();
        if (renderer != null)
        {
            return renderer.getFrameWidth();
        }
        Bitmap bitmap = this.getImage(-1, -1, 0, false, false);
        if (bitmap != null)
        {
            return bitmap.getWidth();
        }
        return 0;
    }

    // ==================== Cache Access ====================

    /** Returns the height of the last returned bitmap */
    public int getCachedHeight()
    {
        return this.cachedHeight;
    }

    /** Returns the width of the last returned bitmap */
    public int getCachedWidth()
    {
        return this.cachedWidth;
    }

    /** Returns the bitmap cached under the previous source's key for the given params */
    public synchronized Bitmap getCachedBitmap(int width, int height, int cornerRadius, boolean exactSize, boolean crop, ImageProcessor processor)
    {
        // The key has no animation suffix, so only still bitmaps of the previous source can match.
        if (this.previousCacheKey == null)
        {
            return null;
        }
        return BitmapCache.getBitmap(this.cacheNamespace, this.previousCacheKey + String.valueOf(this.computeKeyCode(width, height, cornerRadius, exactSize, crop))
                + this.processorKey(processor));
    }

    // ==================== Source Queries ====================

    /** Whether this holder has any image source (URL, data, or animated image) */
    public synchronized boolean hasSource()
    {
        return url != null || imageData != null || animatedImage != null;
    }

    /** Whether the image source is available locally (optionally checking that the file exists) */
    public boolean hasLocalSource(boolean checkFile)
    {
        // With no URL or a remote one, only in-memory bytes count as a local source. With a local
        // path, the file is checked only when checkFile is set.
        if (this.url == null || this.url.startsWith("http://")
                || this.url.startsWith("https://"))
        {
            return this.imageData != null;
        }
        if (!checkFile)
        {
            return true;
        }
        try
        {
            return StringUtils.fileExists(this.url);
        }
        catch (Throwable ignore)
        {
            return false;
        }
    }

    /**
     * The URL takes precedence over the bytes' hash, which takes precedence over the AnimatedImage
     * text. The "___" separates this prefix from the digits of the key code. With no source the
     * key is null, and loadImage then skips the cache.
     */
    private synchronized void updateCacheKey()
    {
        this.cacheKey = null;
        if (this.url != null)
        {
            this.cacheKey = this.url + "___";
        }
        else if (this.imageData != null)
        {
            this.cacheKey = StringUtils.hashBytes(this.imageData) + "___";
        }
        else if (this.animatedImage != null)
        {
            this.cacheKey = this.animatedImage.unicodeText + "___";
        }
    }

    /** Removes all cached entries for this holder's current and previous cache key prefixes */
    private final synchronized void removeCachedEntries()
    {
        // Bitmaps of both the current source and the one before it are removed.
        BitmapCache.removeByPrefix(cacheNamespace, cacheKey);
        BitmapCache.removeByPrefix(cacheNamespace, previousCacheKey);
    }

    /** Closes the shared connection pool */
    public static final synchronized void clearSharedCache()
    {
        // Static and synchronized on the class, so closing the shared pool is serialized across
        // holders.
        ConnectionPool pool = cache;

        if (null != pool)
        {
            pool.closeAll();
        }
    }

    /** Notifies the processor that a new frame is ready */
    private void finishProcessing(ImageProcessor processor)
    {
        // The processor is told that the frame it asked for is now cached; CachedDrawable redraws
        // at this point.
        this.resolveProcessor(processor).flush();
    }
}
