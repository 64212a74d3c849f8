package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import java.lang.ref.WeakReference;

public class ChatBubbleView extends ItemListLayout {
    private static MediaPlayer mediaPlayer2;
    private static CacheHolder.ColorScheme renderer;
    private static TextureView textureView;
    private static ChatBubbleView activeList;
    private static Canvas cacheCanvas;
    private static Paint basicPaint = new Paint();
    private static Paint secondPaint = new Paint();
    /**
     * Flag 7 is ANTI_ALIAS_FLAG | FILTER_BITMAP_FLAG | DITHER_FLAG.
     */
    private static Paint bitmapPaint = new Paint(7);
    private static Paint filteredPaint = new Paint(7);
    /**
     * Colors and bitmaps are read through TrillianApplication.getInstance() during class
     * initialization. The application must exist before this class is first used, and a failure
     * here makes class initialization fail.
     */
    private static int accentColor = TrillianApplication.getInstance().getResources().getColor(ColorIds.accent);
    private static int highlightColor = TrillianApplication.getInstance().getResources()
            .getColor(ColorIds.highlight);
    /**
     * Static fields initialize in textual order, so accentColor must stay declared above this
     * line.
     */
    private static int defaultColor = ChatBubbleView.accentColor;
    /**
     * This is half of the shorter screen side. A 1080x1920 screen gives 540, and handleSize at 0.7
     * of that gives 378.
     */
    private static int halfScreenSize = (int) (Math.min(StringUtils.getScreenWidth(), StringUtils.getScreenHeight())
            * 0.5);
    private static int handleSize = (int) (ChatBubbleView.halfScreenSize * 0.7);
    /**
     * The cast to BitmapDrawable throws during class initialization if the resource is not a
     * bitmap drawable.
     */
    private static Bitmap avatarBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources()
            .getDrawable(ResourceIds.avatar)).getBitmap();
    private static Bitmap altBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources().getDrawable(
            ResourceIds.avatarAlt)).getBitmap();
    private static Bitmap placeholderBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources()
            .getDrawable(ResourceIds.placeholder)).getBitmap();
    private static Bitmap blankBitmap10 = StringUtils.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    private static Bitmap blankBitmap5 = StringUtils.createBitmap(5, 5, Bitmap.Config.ARGB_4444);
    private static Rect clipBounds;
    private static Rect bounds2;
    private static Rect bounds3;
    private static StyledTextPaint firstPaint;
    private static StyledTextPaint previewSecond;
    private static StyledTextPaint bodyStyle;
    private static StyledTextPaint activeMedia;
    private static int itemCount;
    private static int lastHeight;
    private static int lastIndex;
    private static int pendingCount;
    private static Paint antialiasPaint;
    private static PorterDuffXfermode primaryXfermode;
    private static PorterDuffXfermode secondaryXfermode;
    private static Matrix baseMatrix;
    private static Matrix spinMatrix;
    private static MediaPlayer mediaPlayer;
    private static MediaItem playingItem;
    private static boolean hasFocus;
    private static int activeOwner;
    private static int margin;
    private static Drawable background;
    private SizeListener sizeListener;
    private MediaItemListener listener;
    private StyledTextPaint currentAnimation;
    private WeakReference viewRef;
    private int lineSpacing;
    private String text;
    StyledTextPaint textStyle;
    public int maxWidth;
    private LineMetricsTracker lineTracker;
    private boolean cancelled;
    private boolean autoplay;
    private boolean dirty;
    private boolean highlighted;
    private int caretPosition;
    private long startTime;
    private long endTime;
    private boolean active;
    private long lastUpdate;
    private int minWidth;
    private int columnIndex;
    private int column;
    private int mode;
    private float[] positions;
    private int emojiSize;
    private boolean animating2;
    private int fixedHeight;
    private Rect viewBounds;
    private int layoutState;
    private DisplayFlags displayFlags;
    private String[] labels;
    private boolean pressed;
    private int selectedIndex;

    public static class ByteChunk {
        public byte[] data;
        public int length;
    }

    protected class MediaItem extends ItemListLayout.Item implements MediaServerDownloader.MediaCallback {
        MediaServerDownloader.MediaObject downloadInfo;
        ImageCache imageCache = new ImageCache();
        Rect itemRect = new Rect();
        Rect contentRect = new Rect();
        boolean isSelected = false;

        // Controls for this media item
        ImageItem controls = new ImageItem(null, true);

        int lastPosition = 0;

        // State of the media item
        int state2 = 0;

        String rowKey;
        StyledTextPaint primaryMedia;
        StyledTextPaint fallbackTarget;
        String alternateUrl;

        public boolean startPlayback() {
            int count = ChatBubbleView.this.getCursor().size();
            // Playback is refused when the second row is a DateHeaderItem, before anything is
            // selected or laid out.
            if (count >= 2 && ChatBubbleView.this.getCursor().get(1) instanceof DateHeaderItem) {
                return false;
            }
            // Selection starts at row 1 when row 0 is a MediaItem, and at row 0 otherwise.
            int insertPos = ChatBubbleView.this.getCursor().size() > 0
                    && ChatBubbleView.this.getCursor().get(0) instanceof MediaItem ? 1 : 0;
            ChatBubbleView.this.getCursor().select(insertPos, -1);
            ChatBubbleView.this.getCursor().layout(1, 1, false, true, true, true);

            // The fallback style is built once, from primaryMedia with flag bit 4 added and its
            // shadow copied. It stays null while primaryMedia is null.
            if (fallbackTarget == null && primaryMedia != null) {
                fallbackTarget = primaryMedia.withStyle(primaryMedia.getStyleFlags() | 4);
                fallbackTarget.copyShadowFrom(primaryMedia);
            }

            // The controls are detached from any parent before the embed.
            this.controls.setParentState(null);
            final String uri = rowKey;
            // rowKey is passed as both uri arguments.
            ChatBubbleView.this.addEmbed(uri, fallbackTarget, primaryMedia, 0, false, false, uri, true);
            return true;
        }

        public final void prepareSource(String filename, String filesystemPath, String iconUri) {

            // ensure file and icon uri(s)
            this.downloadInfo = new MediaServerDownloader.MediaObject();
            // state2 is set to 9 before any lookup runs.
            state2 = 9;
            try {
                // A failed icon lookup is ignored, and iconUri then stays null.
                if (iconUri == null) {
                    iconUri = MediaServerDownloader.getFileIconUrl(filesystemPath);
                }
            } catch (Throwable ignore) {
            }
            downloadInfo.progress = 100;
            downloadInfo.fileName = filename;
            downloadInfo.filePath = filesystemPath;
            downloadInfo.thumbnailUrl = iconUri;
            downloadInfo.contentType = StringUtils.getMimeType(filesystemPath);
            // The duration is read only for audio/ and video/ content types.
            if (downloadInfo.contentType != null
                    && (downloadInfo.contentType.startsWith("audio/") || downloadInfo.contentType
                    .startsWith("video/"))) {
                // audio or video -- grab duration
                downloadInfo.duration = StringUtils.getMediaDuration(filesystemPath);
            }

            // -1 marks an unknown size, and totalBytes is left unchanged in that case.
            long filesize = -1L;
            try {
                filesize = StringUtils.getFileSize(filesystemPath);
            } catch (Throwable err) {
            }

            if (filesize >= 0) {
                downloadInfo.totalBytes = filesize;
            }

            // updateProgress runs whenever endTime differs, and that includes the -1 case.
            if (ChatBubbleView.this.endTime != filesize) {
                ChatBubbleView.this.updateProgress(filesize, 0, true);
            }

            // update the preview image
            imageCache.setUrl(iconUri, false, false);

            int mediaType = getMediaType();
            // Only media types 0 and 1 are loaded here.
            if (mediaType == 1 || mediaType == 0) {
                // with a known size the file is ready now, otherwise load it in the background
                if (downloadInfo.totalBytes > 0) {
                    onFileReady(downloadInfo, null);
                } else {
                    // The timer is reset before the background job is queued.
                    resetTimer();
                    BackgroundExecutor.submit("default", new Runnable() {
                        @Override
                        public void run() {
                            onFileReady(downloadInfo, null);
                        }
                    });
                }
            }
        }

        public void releasePlayers() {
            // Nothing happens, and textureView is left in place, unless at least one player
            // exists.
            if (mediaPlayer2 != null || renderer != null) {
                hasFocus = false;
                activeList = null;

                if (mediaPlayer2 != null) {
                    // Stop and release are wrapped separately, so a failing stop still lets
                    // release run and the field is cleared either way.
                    try {
                        mediaPlayer2.stop();
                    } catch (Throwable e) {
                    }
                    try {
                        mediaPlayer2.release();
                    } catch (Throwable e) {
                    }
                    mediaPlayer2 = null;
                }

                if (renderer != null) {
                    try {
                        renderer.stop();
                    } catch (Throwable e) {
                    }
                    try {
                        renderer.release();
                    } catch (Throwable e) {
                    }
                    renderer = null;
                }

                if (textureView != null && textureView.getParent() != null) {
                    View view = textureView;
                    textureView = null;
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                // The field is cleared even when the view was never attached.
                textureView = null;

                ChatBubbleView.this.scheduleUpdate(false, this, 2);
            }
        }

        public void updateFilePath(String newUrl) {
            final String previousUrl = rowKey;
            rowKey = newUrl;
            // downloadInfo.url follows the new key only when it matched the old one. A url that
            // was set separately is kept.
            if (downloadInfo != null && StringUtils.isSameString(previousUrl, downloadInfo.url)) {
                downloadInfo.url = newUrl;
            }
        }

        final ChatBubbleView getOuter() {
            return ChatBubbleView.this;
        }
    }

    class AnimationState {
        Matrix rotationMatrix;
        Matrix drawMatrix;
        Matrix extraMatrix;
        MatrixSpinnerAnimation spinAnimation;
        Transformation animTransformation;

        AnimationState() {
            rotationMatrix = new Matrix();
            drawMatrix = new Matrix();
            extraMatrix = new Matrix();
            spinAnimation = null;
            animTransformation = new Transformation();
        }
    }

    class DisplayFlags {
        boolean firstFlag = false;
        boolean secondFlag = false;
        boolean thirdFlag = false;
        boolean fourthFlag = false;
        boolean fifthFlag = false;
        boolean sixthFlag = false;
        boolean seventhFlag = false;
        boolean eighthFlag = false;
        boolean ninthFlag = false;
        boolean tenthFlag = false;
    }

    public static class SpinAnimation extends RotateAnimation {
        public SpinAnimation() {
            // The pivot is the avatar's center, using integer halves. A 45-pixel-wide avatar
            // pivots at 22.
            super(0, 360f, avatarBitmap.getWidth() / 2, avatarBitmap.getHeight() / 2);
            initialize(avatarBitmap.getWidth(), avatarBitmap.getHeight(), avatarBitmap.getWidth(),
                    avatarBitmap.getHeight());
            setInterpolator(new LinearInterpolator());
            // One turn takes 2000 ms and repeats without end.
            setDuration(2000);
            setRepeatCount(RotateAnimation.INFINITE);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Every frame overwrites the one static spinMatrix, so all SpinAnimation instances
            // share it.
            spinMatrix = t.getMatrix();
        }
    }

    public static class MatrixSpinnerAnimation extends RotateAnimation {
        AnimationState state;

        public MatrixSpinnerAnimation(int width, int height, AnimationState animState) {
            super(0, 360f, width / 2, height / 2);
            state = animState;
            initialize(width, height, width, height);
            setInterpolator(new AccelerateDecelerateInterpolator());
            setDuration(2000);
            setRepeatCount(RotateAnimation.INFINITE);
        }

        public MatrixSpinnerAnimation() {
            super(0, 360f, placeholderBitmap.getWidth() / 2, placeholderBitmap.getHeight() / 2);
            initialize(placeholderBitmap.getWidth(), placeholderBitmap.getHeight(), placeholderBitmap.getWidth(),
                    placeholderBitmap.getHeight());
            setInterpolator(new AccelerateDecelerateInterpolator());
            setDuration(2000);
            setRepeatCount(RotateAnimation.INFINITE);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // With a state, the matrix goes to that state only. Without one, it lands in the
            // static baseMatrix, which all stateless spinners share.
            if (state != null) {
                state.rotationMatrix = t.getMatrix();
            } else {
                baseMatrix = t.getMatrix();
            }
        }
    }

    protected class ImageItem extends ItemListLayout.Item implements ImageCache.ImageProcessor {

        /**
         * Runnable that reloads the bitmap once the cache has it
         */
        private class LoadRunnable implements Runnable {

            @Override
            public void run() {

                // take over the cached path if the cache has one
                if (cache.getCachePath() != null) {
                    // The item takes the cache path so that later resolves point at the cached
                    // file.
                    source = cache.getCachePath();
                }

                // Setting loaded lets release() schedule one more update.
                loaded = true;

                // Forcing the decode bypasses the is-loading check in decodeBitmap.
                decodeBitmap(true, true);

                if (parentItem != null)
                    ChatBubbleView.this.scheduleUpdate(true, parentItem, 2);
                else
                    ChatBubbleView.this.scheduleUpdate(true, ImageItem.this, 2);
            }
        }

        Canvas primaryCanvas;

        Canvas secondaryCanvas;

        Bitmap primaryBitmap;

        Bitmap secondaryBitmap;

        // Our backing store of our bitmap
        Bitmap bitmap;

        // Backing source for our image
        String source;

        // Fallback image URL
        String remoteUrl;

        Animation animation;

        // Parent item (could be a MediaItem)
        ItemListLayout.Item parentItem;

        private boolean loaded = false;

        int tintColor = Color.BLACK;

        // Our image cache
        ImageCache cache;

        int requestedWidth;

        int requestedHeight;

        Rect bounds;

        Rect paddingRect;

        LoadRunnable loadRunnable;

        boolean autoRepeat = true;

        boolean visible;

        Transformation transformation;

        Matrix matrix;

        int cachedWidth;

        int cachedHeight;

        Rect destRect;

        Rect sizeRect;

        Rect srcRect;

        RectF bubbleBounds;

        RectF bubbleClip;

        PorterDuffXfermode srcInMode;

        PorterDuffXfermode multiplyMode;

        Paint normalPaint;

        Paint maskPaint;

        Paint drawPaint;

        Path bubblePath;

        Paint bubblePaint;

        Path clipPath;

        Paint bubbleStrokePaint;

        RectF bubbleRectF;

        /**
         * Item that resizes an underlying {@link Bitmap} and masks it into the bubble shape.
         *
         * @param source     Backing image source to use in this item.
         * @param autoRepeat Passed to the image cache when a source is loaded.
         */
        ImageItem(String source, boolean autoRepeat) {
            this.source = null;
            this.remoteUrl = null;
            this.visible = false;
            this.cache = new ImageCache();
            this.requestedWidth = -1;
            this.requestedHeight = -1;
            this.bounds = new Rect();
            this.paddingRect = new Rect();
            this.parentItem = null;
            this.bitmap = null;
            this.loadRunnable = new LoadRunnable();
            this.transformation = new Transformation();
            this.matrix = new Matrix();
            this.cachedWidth = 0;
            this.cachedHeight = 0;
            this.destRect = new Rect();
            this.sizeRect = new Rect();
            this.srcRect = new Rect();
            this.bubbleBounds = new RectF();
            this.bubbleClip = new RectF();
            this.srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
            this.multiplyMode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
            this.normalPaint = new Paint(7);
            this.maskPaint = new Paint(0);
            this.drawPaint = new Paint(7);
            this.bubblePath = new Path();
            this.bubblePaint = new Paint(7);
            this.clipPath = new Path();
            this.bubbleStrokePaint = new Paint(7);
            this.bubbleRectF = new RectF();
            // maskPaint has no flags, so it does no anti-aliasing, filtering or dithering, unlike
            // the paints built with 7. process assigns its xfermode again before drawing.
            this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            this.autoRepeat = autoRepeat;
            // The source is set only after every field exists.
            setSource(source, false);
        }

        // Bubble color: the per-view color if set, otherwise the theme's color for the current layout
        private int pickTintColor() {
            int themeTint;
            int themeColor;
            // Both branches read the same theme color; only the tint differs.
            if (ThemeManager.getInstance().isAlternateTheme()) {
                themeTint = ChatBubbleView.highlightColor;
                themeColor = ThemeManager.getInstance().getThemeColor();
            } else {
                themeTint = ChatBubbleView.accentColor;
                themeColor = ThemeManager.getInstance().getThemeColor();
            }
            int defaultTint = ChatBubbleView.defaultColor;
            // Layouts 2 and 6 take the theme color. The others take the accent or highlight tint
            // chosen by the theme.
            int tint = ChatBubbleView.this.columnIndex == 2 || ChatBubbleView.this.columnIndex == 6
                    ? themeColor : themeTint;
            // A column of 0 means there is no per-view color, so a per-view color of exactly 0 can
            // never be chosen.
            return ChatBubbleView.this.column != 0 ? ChatBubbleView.this.column : tint;
        }

        @Override
        protected void prepare() {
            this.cache.releaseResources();
        }

        @Override
        public void onRemove() {
            this.loadBitmap();
        }

        @Override
        protected void resizeTo(int width) {
            this.loaded = true;
        }

        /**
         * Set new animation
         *
         * @param s New {@link Animation} object.
         */
        public void setAnimation(Animation s) {
            this.animation = s;
        }

        /**
         * Mark this item visible; remote sources are only requested for visible items.
         */
        public final void markVisible() {
            this.visible = true;
        }

        /**
         * Get the item this image belongs to
         *
         * @return The parent item, or null.
         */
        public ItemListLayout.Item getParentItem() {
            return this.parentItem;
        }

        /**
         * Resolve the source to a file path through the media file cache.
         *
         * @return Source or null if no source is set.
         */
        public String resolveFilePath() {
            // if no path -- return null
            if (this.source == null)
                return null;

            // if source is absolute, no resolution required
            if (this.source.startsWith("/") || this.source.startsWith("file:/")
                    || this.source.startsWith("content:/") || this.source.startsWith("http:/")
                    || this.source.startsWith("https:/"))
                return this.source;

            return MediaFileCache.getInstance().resolveFilePath(this.source);
        }

        /**
         * Resolve the source to a cache URI through the media file cache.
         *
         * @return Source or null if no source is set.
         */
        public String resolveFileUri() {
            // if no path -- return null
            if (this.source == null)
                return null;

            // if source is absolute, no resolution required
            if (this.source.startsWith("/") || this.source.startsWith("file:/")
                    || this.source.startsWith("content:/") || this.source.startsWith("http:/")
                    || this.source.startsWith("https:/"))
                return this.source;

            return MediaFileCache.getInstance().toCacheUri(this.source);
        }

        /**
         * Get our underlying source
         *
         * @return The source of this ImageItem.
         */
        public String getSource() {
            return this.source;
        }

        /**
         * Get the bitmap cache
         *
         * @return The {@link ImageCache} instance.
         */
        public ImageCache getCache() {
            return this.cache;
        }

        /**
         * Get the fallback URL
         *
         * @return The fallback URL. This may return null.
         */
        public String getFallbackUrl() {
            return this.remoteUrl;
        }

        /**
         * Get the bitmap to draw
         *
         * @return The decoded bitmap image.
         */
        protected Bitmap loadBitmap() {
            return this.decodeBitmap(false, true);
        }

        /**
         * Get the bitmap to draw, requesting it from the cache when needed
         *
         * @param force          Whether to request the bitmap even while the cache is loading
         * @param usePreviewSize Passed on to the bitmap request
         * @return The bitmap, a placeholder, or null if there is no image yet
         */
        protected Bitmap decodeBitmap(boolean force, boolean usePreviewSize) {

            Bitmap bitmap = this.bitmap;
            // The requested size is minWidth by twice minWidth. For example, 120 gives 120x240.
            int newWidth = minWidth;
            int newHeight = minWidth * 2;
            if (bitmap == null) {
                // && binds tighter than ||. The request is skipped for a remote source that is not
                // visible. It is also skipped while the cache is loading, unless the call is
                // forced or the cache is animated.
                if (isRemote() && !visible || this.cache.isLoading() && !force && !this.cache.isAnimated()) {
                    bitmap = null;
                } else {
                    bitmap = this.cache.requestBitmap(newWidth, newHeight, 0, false,
                            false, this.loadRunnable, this, usePreviewSize);
                }
            }

            // the parent media item is still being prepared
            boolean preprocessing = false;
            ItemListLayout.Item ins = this.parentItem;
            if (ins instanceof MediaItem) {
                // Parent media states 0, 1, 4 and 7 count as still being prepared. Those items get
                // the placeholder instead of the blank bitmap.
                final int state = ((MediaItem) ins).state2;
                if (state == 0 || state == 1 || state == 4
                        || state == 7) {
                    preprocessing = true;
                }
            }

            // if no bitmap is available use a placeholder
            if (ChatBubbleView.this.columnIndex == 1
                    || ChatBubbleView.this.columnIndex == 2
                    || ChatBubbleView.this.columnIndex == 5
                    || ChatBubbleView.this.columnIndex == 6) {
                if (bitmap == null) {
                    if (preprocessing || this.cache.isLoading() || this.cache.isRendering() || !this.visible) {
                        final Bitmap placeholder = placeholderBitmap;
                        // Only visible items have their state cleared. Returning the placeholder
                        // here skips onItemRemoved below.
                        if (this.visible)
                            ChatBubbleView.this.clearItemState(this);
                        return placeholder;
                    }

                    // isPlaceholder checks for this blank 10x10 bitmap by identity.
                    bitmap = blankBitmap10;
                }
            } else if (ChatBubbleView.this.columnIndex == 3 || ChatBubbleView.this.columnIndex == 4) {
                if (bitmap == null) {
                    if (preprocessing || this.cache.isLoading() || this.cache.isRendering() || !this.visible) {
                        final Bitmap placeholder = placeholderBitmap;
                        if (this.visible)
                            ChatBubbleView.this.clearItemState(this);
                        return placeholder;
                    }
                    bitmap = blankBitmap10;
                }
            }

            // Layouts outside 1 to 6 reach this point with a null bitmap when nothing has been
            // decoded.
            ChatBubbleView.this.onItemRemoved(this);

            return bitmap;
        }

        /**
         * Determine whether to fetch our bitmap
         *
         * @param force Passed to the cache's local source check
         * @return true if a fetch should be made and false otherwise.
         */
        public final boolean shouldFetch(boolean force) {
            return this.source != null && !this.cache.isLoading() && this.visible
                    && this.cache.hasLocalSource(force);
        }

        /**
         * Determine whether this visible item's cache is loading
         *
         * @return true if loading and visible and false otherwise.
         */
        public final boolean isLoaded() {
            return this.cache.isLoading() && this.visible;
        }

        /**
         * Process the bitmap
         *
         * @param image   Image that was loaded.
         * @param reuse   Reusable bitmap if one is available (can be null)
         * @param quality Whether to draw with the unfiltered paint
         * @return Processed {@link Bitmap}, or null if there is no image.
         */
        @Override
        public Bitmap process(Bitmap image, Bitmap reuse, boolean quality) {
            if (image == null)
                return null;

            // only the bubble layouts get masked into a bubble shape
            if (ChatBubbleView.this.columnIndex != 1
                    && ChatBubbleView.this.columnIndex != 2
                    && ChatBubbleView.this.columnIndex != 5 && ChatBubbleView.this.columnIndex != 6) {
                return image;
            }

            // whether to outline the media/image
            boolean outline = (ChatBubbleView.this.columnIndex != 5 && ChatBubbleView.this.columnIndex != 6);

            // use pick shade to grab the Item's color
            int tint = this.pickTintColor();
            int defaultTint = ChatBubbleView.defaultColor;

            boolean intermediate;
            if (ChatBubbleView.this.columnIndex != 2 && ChatBubbleView.this.columnIndex != 6) {
                intermediate = true;
            } else {
                tint = this.pickTintColor();
                intermediate = false;
            }

            int mediaWidth = image.getWidth();
            int mediaHeight = image.getHeight();
            // A size remembered in cachedWidth/cachedHeight takes the place of the decoded image's
            // size, but only when both values are positive.
            if (cachedWidth > 0 && cachedHeight > 0) {
                mediaWidth = cachedWidth;
                mediaHeight = cachedHeight;
            }

            // Get the image size
            computeSize(mediaWidth, mediaHeight, halfScreenSize, handleSize,
                    minWidth, minWidth * 2, sizeRect);

            // The call above passes the half-screen and handle sizes as the minimums, and minWidth
            // by minWidth * 2 as the maximums. right/bottom hold the final bitmap size, and
            // left/top are read later for the draw size.
            final int destWidth = sizeRect.right;
            final int destHeight = sizeRect.bottom;

            // reuse the given bitmap if it has the right size; only a reused one needs clearing
            Bitmap bitmap;
            boolean clearResults = false;
            // A reused bitmap must match the final size exactly because it is drawn into as is. It
            // still holds the previous result, so it is cleared to transparent before drawing.
            if (reuse != null && reuse.getWidth() == destWidth && reuse.getHeight() == destHeight) {
                bitmap = reuse;
                clearResults = true;
            } else
                bitmap = StringUtils.createBitmap(destWidth, destHeight,
                        Bitmap.Config.ARGB_8888);

            // Get the canvas if we need to draw
            Canvas canvas;
            // At most two bitmaps are kept, each with its canvas. A bitmap that is already wrapped
            // reuses its canvas. A new bitmap fills an empty slot; when both slots are taken it
            // replaces the primary one and the secondary slot is emptied.
            if (primaryBitmap == bitmap) {
                canvas = primaryCanvas;
            } else if (secondaryBitmap == bitmap) {
                canvas = secondaryCanvas;
            } else if (primaryBitmap == null) {
                // Set canvas to be our new bitmap
                primaryBitmap = bitmap;
                canvas = new Canvas(primaryBitmap);
                primaryCanvas = canvas;
            } else if (secondaryBitmap == null) {

                // Set canvas to be our new bitmap
                secondaryBitmap = bitmap;
                canvas = new Canvas(secondaryBitmap);
                secondaryCanvas = canvas;
            } else {
                // Set canvas to be our new bitmap
                primaryBitmap = bitmap;
                canvas = new Canvas(primaryBitmap);
                primaryCanvas = canvas;

                // Clear out secondary variables
                secondaryBitmap = null;
                secondaryCanvas = null;
            }

            // Clear out our image
            if (clearResults)
                canvas.drawColor(0, PorterDuff.Mode.SRC);

            // Draw the bubble shape
            if (intermediate) {
                // The bubble shape is drawn first because its pixels form the mask for the image
                // draw below. Layouts 2 and 6 get the right-hand bubble.
                ChatMessageItem.drawBubbleFlat(canvas, tint, 0, 0, destWidth,
                        destHeight, outline, clipPath, bubbleRectF,
                        bubbleStrokePaint, bubbleClip);

            } else {
                ChatMessageItem.drawRightBubbleFlat(canvas, tint, 0, 0, destWidth, destHeight,
                        outline, clipPath, bubbleRectF, bubbleStrokePaint, bubbleClip);
            }

            // our paint object
            Paint p = null;

            // Draw the image into the bubble
            if (quality)
                p = this.maskPaint;
            else
                p = this.normalPaint;
            // SRC_IN keeps image pixels only where the bubble was already drawn, so the bubble
            // acts as the mask and has to be drawn before this call. The paint's xfermode is set
            // again on every call.
            p.setXfermode(srcInMode);
            destRect.set(0, 0, destWidth, destHeight);
            // The image is drawn at the scaled size kept in sizes.left/top by computeSize,
            // anchored at 0,0. When that size is larger than the clamped bitmap size in
            // right/bottom, the part past the right and bottom edges is cut off.
            destRect.set(0, 0, sizeRect.left, sizeRect.top);
            canvas.drawBitmap(image, null, destRect, p);

            return bitmap;
        }

        public boolean isPlaceholder() {
            // The comparison is by identity with blankBitmap10, not placeholderBitmap, so the
            // loading placeholder counts as false. The call can also start a bitmap request.
            return this.decodeBitmap(false, true) == blankBitmap10;
        }

        public boolean isReady() {
            // Returns true when the cache can draw, or when only the blank bitmap is available and
            // a fetch would be made.
            return this.cache.isReadyToDraw() || isPlaceholder() && shouldFetch(false);
        }

        /**
         * Schedules an update of this item (or its parent) once after it was resized.
         */
        @Override
        public void release() {
            // The loaded flag makes this one-shot. It schedules a single update, and it fires
            // again only after resizeTo or LoadRunnable sets loaded.
            if (this.loaded) {
                this.loaded = false;
                if (this.parentItem != null)
                    ChatBubbleView.this.scheduleUpdate(true, this.parentItem, 2);
                else
                    ChatBubbleView.this.scheduleUpdate(true, this, 2);
            }
        }

        /**
         * Return whether the source or the fallback URL is an http(s) URL.
         *
         * @return true if remote and false otherwise.
         */
        public boolean isRemote() {
            if (this.source != null
                    && (this.source.startsWith("http:/") || this.source.startsWith("https:/")))
                return true;
            return this.remoteUrl != null
                    && (this.remoteUrl.startsWith("http:/") || this.remoteUrl
                    .startsWith("https:/"));
        }

        /**
         * Get the key of this item
         *
         * @return The key built from the layout type and the content width.
         */
        @Override
        public String getKey() {
            // The layout index sits in the low 8 bits and the content width above it. Index 2 with
            // width 300 gives 2 | 76800 = 76802. Keys stay distinct only while the index is below
            // 256.
            return String.valueOf(ChatBubbleView.this.columnIndex | (ChatBubbleView.this.getContentWidth() << 8));
        }

        /**
         * Determine the size, honoring the minimum and maximum sizes and the content width.
         *
         * @param imageWidth  Bitmap width.
         * @param imageHeight Bitmap height.
         * @param minWidth    Minimum width for image.
         * @param minHeight   Minimum height for image.
         * @param maxWidth    Maximum width for image.
         * @param maxHeight   Maximum height for image.
         * @param sizes       Receives the scaled size in left/top and the final size in right/bottom.
         */
        protected void computeSize(int imageWidth, int imageHeight, int minWidth, int minHeight,
                int maxWidth, int maxHeight, Rect sizes) {

            // for media type 7 the image is widened to the maximum width
            if (this.parentItem != null && this.parentItem instanceof MediaItem
                    && ((MediaItem) this.parentItem).getMediaType() == 7
                    && maxWidth > 0 && maxHeight > 0 && imageWidth > 0 && imageHeight > 0) {
                // For example, a 100x50 image with a maximum width of 400 gives a ratio of 4 and
                // becomes 400x200. The shrink step below then fits it to the maximum height. This
                // only ever widens, and only for media type 7.
                float aspectFillRatio = (float) maxWidth / (float) imageWidth;

                // only fill if filling to 1
                if (aspectFillRatio > 1) {
                    imageWidth = (int) (imageWidth * aspectFillRatio);
                    imageHeight = (int) (imageHeight * aspectFillRatio);
                }
            }

            // First check maximum requests
            if (maxWidth > 0 && maxHeight > 0 && imageWidth > 0 && imageHeight > 0) {
                // For example, a 1000x500 image with a 400x400 maximum gives min(0.4, 0.8) = 0.4,
                // so it becomes 400x200. Nothing grows in this step.
                float ratio = Math.min((float) maxWidth / (float) imageWidth,
                        (float) maxHeight / (float) imageHeight);

                // only shrink if ratio is below 1
                if (ratio < 1) {
                    imageWidth = (int) (imageWidth * ratio);
                    imageHeight = (int) (imageHeight * ratio);
                }
            }

            // Now walk minimum sizes
            if (minWidth > 0 && minHeight > 0 && imageWidth > 0 && imageHeight > 0) {
                // The larger ratio is used so that both minimums are met and the aspect ratio is
                // kept. For example, 200x100 with a 400x300 minimum gives max(2, 3) = 3, so it
                // becomes 600x300.
                float ratio = Math.max((float) minWidth / (float) imageWidth,
                        (float) minHeight / (float) imageHeight);

                // only grow if ratio is above 1
                if (ratio > 1) {
                    imageWidth = (int) (imageWidth * ratio);
                    imageHeight = (int) (imageHeight * ratio);
                }

                // the scaled size is kept as the size the image is drawn with
                sizes.left = imageWidth;
                // These are set only when both minimums and the image size are positive. Otherwise
                // left/top keep whatever the rect held before.
                sizes.top = imageHeight;

                // then clamp to the maximum size
                imageWidth = Math.min(imageWidth, maxWidth);
                // Each side is clamped on its own, so the aspect ratio can change. For example,
                // 600x300 with a 400x800 maximum becomes 400x300.
                imageHeight = Math.min(imageHeight, maxHeight);
            }

            // take width and shrink to within the content width
            final int maxAllowedWidth = ChatBubbleView.this.getContentWidth();
            if (maxAllowedWidth > 0 && imageWidth > maxAllowedWidth) {
                // Height is computed first because it needs the unclamped width. Integer division
                // rounds down: 400x300 in a content width of 250 gives 300*250/400 = 187, so the
                // result is 250x187.
                imageHeight = imageHeight * maxAllowedWidth / imageWidth;
                imageWidth = maxAllowedWidth;
            }

            sizes.right = imageWidth;
            sizes.bottom = imageHeight;
        }

        @Override
        public void flush() {
            if (this.parentItem != null)
                ChatBubbleView.this.scheduleUpdate(false, this.parentItem, 2);
            else
                ChatBubbleView.this.scheduleUpdate(false, this, 2);
        }

        public void clearBitmaps() {
            this.cache.recycleRenderers();
            this.primaryBitmap = null;
            this.secondaryBitmap = null;
            this.primaryCanvas = null;
            this.secondaryCanvas = null;
        }

        public final void fetchRemote() {

            // check if remote
            if (this.remoteUrl == null
                    || !(this.remoteUrl.startsWith("http://") || this.remoteUrl
                    .startsWith("https://"))) {
                return;
            }

            // only when the image can be fetched
            if (!shouldFetch(false))
                return;

            // thread off for i/o
            BackgroundExecutor.execute(new Runnable() {

                @Override
                public void run() {

                    // check cache again
                    boolean dynamicCachePath = ImageItem.this.cache.hasLocalSource(true);
                    if (!dynamicCachePath) {
                        // source and cache are changed only inside the runnable posted to
                        // ActivityQueue, never on the background thread.
                        ActivityQueue.getInstance().post(new Runnable() {

                            @Override
                            public void run() {
                                // The fallback URL replaces the source from here on.
                                String remote = source = remoteUrl;
                                cache.setUrl(remote, autoRepeat, false);
                                getOuter().scheduleUpdate(true, ImageItem.this, 2);
                            }
                        });
                    }
                }
            });
        }

        public final void refresh() {
            // Nothing happens when there is no fallback URL.
            if (this.remoteUrl != null) {
                setSource(remoteUrl, false);
                if (this.parentItem != null) {
                    ChatBubbleView.this.scheduleUpdate(true, this.parentItem, 2);
                } else {
                    ChatBubbleView.this.scheduleUpdate(true, this, 2);
                }
            }
        }

        public final void setPaused(boolean autoRepeat) {
            this.cache.setAutoRepeat(autoRepeat);
        }

        public void setParentState(ItemListLayout.Item parent) {
            this.parentItem = parent;
        }

        public void setTint(int tint) {
            this.tintColor = tint;
        }
    }
}
