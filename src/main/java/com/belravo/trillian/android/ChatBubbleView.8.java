/*
 * Draws and measures the inline media and link pieces of a chat message layout built on
 * ItemListLayout. ImageItem gets a bitmap from decodeBitmap and sizes itself through getAdvance
 * and getLength. Its draw2 paints according to the view's columnIndex, adding bubble shapes, a
 * dimming overlay, a state icon and a transfer status line, driven by the shared DisplayFlags that
 * applyDisplayFlags refills on every draw. Static paints, bitmaps, matrices and the activeOwner
 * gate are shared by every instance. LinkItem keeps a URL per text segment, and getFullUrl
 * rebuilds one address from a run of adjacent link items in the cursor.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * The instance fields columnIndex, minWidth, flags2, labels and currentAnimation are read by the
 * nested item classes through ChatBubbleView.this, so all items of one view share them.
 */
public class ChatBubbleView extends ItemListLayout {

    private static CacheHolder.ColorScheme audioSource;
    private static ChatBubbleView activeList;
    private static Paint fillPaint = new Paint();
    private static Paint bitmapPaint = new Paint(7);
    private static Paint iconPaint = new Paint(7);
    /**
     * Read from resources once, when the class is loaded; accentColor starts out equal to it.
     */
    private static int defaultColor = TrillianApplication.getInstance().getResources().getColor(ColorIds.bubbleDefault);
    private static int accentColor = ChatBubbleView.defaultColor;
    /**
     * Half of the smaller screen side, truncated to int. For example, on a 1080 by 1920 screen
     * this is 540.
     */
    private static int halfScreenSize = (int) (Math.min(StringUtils.getScreenWidth(), StringUtils.getScreenHeight()) * 0.5);
    /**
     * Seventy percent of halfScreenSize, so 378 on a 1080 by 1920 screen. It is the default height
     * of an image that has no usable size yet.
     */
    private static int handleSize = (int) (ChatBubbleView.halfScreenSize * 0.7);
    private static Bitmap avatarBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources().getDrawable(DrawableIds.avatar))
            .getBitmap();
    private static Bitmap altBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources().getDrawable(DrawableIds.avatarAlt))
            .getBitmap();
    /**
     * placeholderBitmap and blankBitmap10 are compared by reference in ImageItem to tell "no real
     * image yet" from a decoded picture. When decodeBitmap returns one of them, the image draw is
     * skipped and the placeholder sizing and icon paths are taken.
     */
    private static Bitmap placeholderBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources().getDrawable(DrawableIds.placeholder))
            .getBitmap();
    private static Bitmap blankBitmap10 = StringUtils.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    private static Bitmap blankBitmap5 = StringUtils.createBitmap(5, 5, Bitmap.Config.ARGB_4444);
    private static Rect drawRect;
    private static Rect textRect;
    private static StyledTextPaint activePaint;
    private static int cachedWidth;
    private static int cachedHeight;
    private static int margin;
    private static PorterDuffXfermode clearXfermode;
    /**
     * baseMatrix, drawMatrix, openAnimation and transformation are shared by every column 4
     * placeholder spinner. Each draw overwrites baseMatrix and drawMatrix before reading them, so
     * no position carries over from one item to the next.
     */
    private static Matrix baseMatrix;
    private static Matrix drawMatrix;
    private static MatrixSpinnerAnimation openAnimation;
    private static Transformation transformation;
    private static int cachedTop;
    private static boolean animating;
    /**
     * Drawing gate. When it is 0, every item draws; otherwise ImageItem draws only if it equals
     * getLayoutType(), or 2 on the animated column 3 and placeholder column 4 paths.
     */
    private static int activeOwner;
    private static int lastOwner;
    private static float cellHeight;
    private static Rect cachedBounds;
    private SizeListener sizeListener;
    private StyledTextPaint activeIcon;
    private WeakReference viewRef;
    private int anchor;
    private String baseUrl;
    StyledTextPaint currentAnimation;
    public int maxWidth;
    private LineMetricsTracker animState;
    private Vector segments;
    private boolean dirty;
    private boolean animating2;
    private boolean active;
    private boolean highlighted;
    private int alpha2;
    private long startTime;
    private long endTime;
    private boolean cancelled;
    private long lastTouchTime;
    private int minWidth;
    private int columnIndex;
    private int column;
    private int alpha;
    private float[] charWidths;
    private int caretPosition;
    private boolean autoplay;
    /**
     * A single flag set per view, overwritten by applyDisplayFlags at the start of each ImageItem
     * draw, so its values are valid only for the item currently drawing.
     */
    private DisplayFlags flags2;
    /**
     * Key and value slots for getFormattedString: indexes 0 and 2 hold keys and 1 and 3 the
     * formatted byte sizes, so the array needs at least four entries before a status line is
     * drawn.
     */
    private String[] labels;
    private boolean animating3;
    private int mode;

    /**
     * Matrix set handed out by getAnimationState. draw2 uses matrixC as a save slot for the canvas
     * matrix while drawMatrix places the icon.
     */
    class AnimationState {
        Matrix baseMatrix;
        Matrix drawMatrix;
        Matrix matrixC;
        MatrixSpinnerAnimation animation;
        Transformation transformation;

        AnimationState() {
            matrixC = new Matrix();
            animation = null;
            baseMatrix = new Matrix();
            drawMatrix = new Matrix();
            transformation = new Transformation();
        }
    }

    /**
     * Every flag starts false and is set by applyDisplayFlags. draw2 combines them to choose the
     * overlay, the icon type, the icon color and the status text.
     */
    class DisplayFlags {
        boolean hasFailed;
        boolean hasCaption;
        boolean hasThumb;
        boolean isComplete;
        boolean isBubble;
        boolean isError;
        boolean isFinished;
        boolean isHidden;
        boolean isExpanded;
        boolean isCancelled;

        DisplayFlags() {
            isComplete = false;
            isCancelled = false;
            isError = false;
            isHidden = false;
            isFinished = false;
            hasCaption = false;
            hasThumb = false;
            isBubble = false;
            hasFailed = false;
            isExpanded = false;
        }
    }

    public static class ByteChunk {
        public byte[] data;
        public int length;
    }

    /**
     * An image piece of the layout. When it is nested, parentItem receives redraw requests, and it
     * supplies download info when it is a MediaItem.
     */
    protected class ImageItem extends ItemListLayout.Item implements ImageCache.ImageProcessor {
        Canvas drawCanvas;
        Bitmap frameBitmap;
        Bitmap fallbackBitmap;
        Bitmap bitmap;
        String filePath;
        String fileUri;
        Animation animation;
        ItemListLayout.Item parentItem;
        private boolean loadComplete = false;
        /**
         * Icon color used when no dimming overlay is drawn; its RGB part also colors the status
         * text.
         */
        int tintColor = -16777216;
        ImageCache imageCache = new ImageCache();
        /**
         * Stays -1 until setFilePath measures a resolved path. draw2 treats values of 1 or less as
         * "not measured" when it considers icon type 9.
         */
        int measuredWidth = -1;
        int measuredHeight = -1;
        Rect srcRect = new Rect();
        Rect dstRect = new Rect();
        /**
         * Run when loading finishes. It records the cache path, decodes the bitmap and asks for a
         * redraw.
         */
        LoadRunnable loadTask = new LoadRunnable();
        boolean autoRepeat = true;
        /**
         * Only when this is set does a column 4 placeholder follow the shared openAnimation
         * rotation instead of drawing unrotated.
         */
        boolean spinRequested = false;
        Transformation transformation = new Transformation();
        Matrix matrix = new Matrix();
        /**
         * Source image size. When both values are positive, getAdvance and getLength size through
         * computeSize without decoding.
         */
        int imageWidth = 0;
        int imageHeight = 0;
        Rect cachedRect = new Rect();
        Rect boundsRect = new Rect();
        RectF arcBounds = new RectF();
        RectF innerBounds = new RectF();
        PorterDuffXfermode xfermode;
        Path arcPath;
        Paint arcPaint;
        Path clipPath;
        RectF tintRect;

        /**
         * Paints at the item's origin, branching on columnIndex. Columns 1, 2, 5 and 6 give a
         * bubble with overlay, icon and status text; 3 an optionally animated bitmap; 4 a tile of
         * minWidth with a spinning placeholder; any other value a plain bitmap shifted by
         * cachedTop.
         */
        @Override
        protected void draw2(final Canvas canvas) {
            // The chat item is held weakly and may be gone, so every later use checks it for null.
            final ChatMessageItem chatItem = (ChatBubbleView.this.viewRef != null) ? ((ChatMessageItem) ChatBubbleView.this.viewRef.get()) : null;
            // A silent chat item whose media already has a local file is unflagged before
            // painting.
            if (chatItem != null && chatItem.isSilent()) {
                final MediaItem mediaItem = (this.parentItem instanceof MediaItem) ? ((MediaItem) this.parentItem) : null;
                if (mediaItem != null) {
                    final MediaServerDownloader.MediaObject info = mediaItem.downloadInfo;
                    if (info != null && info.localUrl != null) {
                        chatItem.setFlagged(false);
                    }
                }
            }
            // The result may be null or one of the sentinel bitmaps; each branch below checks for
            // these itself.
            final Bitmap bitmap = this.decodeBitmap(false, false);
            // Refill the shared flags for this item before reading them, because another item may
            // have set them last.
            ChatBubbleView.this.applyDisplayFlags(ChatBubbleView.this.flags2, (this.parentItem instanceof MediaItem) ? ((MediaItem) this.parentItem) : null);
            final DisplayFlags flags2 = ChatBubbleView.this.flags2;
            if (ChatBubbleView.this.columnIndex == 1 || ChatBubbleView.this.columnIndex == 2 || ChatBubbleView.this.columnIndex == 5 || ChatBubbleView.this.columnIndex == 6) {
                final int w = this.getAdvance();
                final int h = this.getLength();
                int iconType;
                // Both branches set iconType to 4. It remains the result when none of the later
                // checks replace it, for example when the hidden flag stops the last branch.
                if (bitmap != placeholderBitmap && bitmap != blankBitmap10) {
                    iconType = 4;
                } else {
                    // isMe is true for columns 1 and 2. isDefault is true for 1 and 5, which use
                    // drawBubbleFlat, while 2 and 6 use drawRightBubbleFlat.
                    final boolean isMe = ChatBubbleView.this.columnIndex != 5 && ChatBubbleView.this.columnIndex != 6;
                    final int colorValue2 = this.getCornerRadius();
                    final boolean isDefault = ChatBubbleView.this.columnIndex != 2 && ChatBubbleView.this.columnIndex != 6;
                    iconType = 4;
                    if (activeOwner == 0 || activeOwner == ChatBubbleView.this.getLayoutType()) {
                        if (isDefault) {
                            ChatMessageItem.drawBubbleFlat(canvas, colorValue2, 0, 0, w, h, isMe, this.arcPath, this.arcBounds, this.arcPaint, this.innerBounds);
                        } else {
                            ChatMessageItem.drawRightBubbleFlat(canvas, colorValue2, 0, 0, w, h, isMe, this.arcPath, this.arcBounds, this.arcPaint, this.innerBounds);
                        }
                    }
                }
                // A real bitmap is stretched over the whole w by h box, so any aspect change has
                // to come from the sizing in getAdvance and getLength.
                if (bitmap != null && bitmap != placeholderBitmap && bitmap != blankBitmap10) {
                    this.srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    this.dstRect.set(0, 0, w, h);
                    if (activeOwner == 0 || activeOwner == ChatBubbleView.this.getLayoutType()) {
                        canvas.drawBitmap(bitmap, this.srcRect, this.dstRect, null);
                    }
                }
                if (bitmap != placeholderBitmap) {
                    this.isPlaceholder();
                }
                // A dimming overlay is wanted only over a real, finished image.
                boolean needsDarken = bitmap != placeholderBitmap && bitmap != blankBitmap10 && bitmap != null && flags2.isFinished;
                final boolean isFlaggedSilent;
                // A finished image with a caption on an inactive chat item gets no overlay.
                // isFlaggedSilent then forces iconType to -1 and keeps the status line from being
                // drawn.
                if (needsDarken && flags2.hasCaption && chatItem != null && !chatItem.isActive()) {
                    needsDarken = false;
                    isFlaggedSilent = true;
                } else {
                    isFlaggedSilent = false;
                }
                if (needsDarken) {
                    final boolean isMe = ChatBubbleView.this.columnIndex != 5 && ChatBubbleView.this.columnIndex != 6;
                    final boolean isDefault = ChatBubbleView.this.columnIndex != 2 && ChatBubbleView.this.columnIndex != 6;
                    if (activeOwner == 0 || activeOwner == ChatBubbleView.this.getLayoutType()) {
                        if (isDefault) {
                            // Same bubble outline as the background, painted over the image with a
                            // fixed color constant.
                            ChatMessageItem.drawBubbleFlat(canvas, -1308622848, 0, 0, w, h, isMe, this.arcPath, this.arcBounds, this.arcPaint, this.innerBounds);
                        } else {
                            ChatMessageItem.drawRightBubbleFlat(canvas, -1308622848, 0, 0, w, h, isMe, this.arcPath, this.arcBounds, this.arcPaint, this.innerBounds);
                        }
                    }
                }
                // Padding and icon size are given in dp, so the layout scales with density; the
                // icon size is also truncated to whole pixels.
                final float bubblePad = ThemeResources2.getInstance().dpToPx(10.0f);
                int progress = ChatBubbleView.this.alpha2;
                // By default, startTime and endTime serve as the received and total byte counts;
                // download info replaces them below when it applies.
                long bytesReceived = ChatBubbleView.this.startTime;
                long bytesTotal = ChatBubbleView.this.endTime;
                final float iconSize = (int) ThemeResources2.getInstance().dpToPx(50.0f);
                final float halfIcon = iconSize / 2.0f;
                final float centerX = w - bubblePad;
                // Horizontal icon center. With w=300 and a 10 px pad, centerX is 290 and centerX2
                // is 145, plus 10 for columns 1 and 5, giving 155.
                final float centerX2 = centerX / 2.0f + ((ChatBubbleView.this.columnIndex == 1 || ChatBubbleView.this.columnIndex == 5) ? bubblePad : 0.0f);
                // Integer division, so h=301 gives 150.
                final float centerY = h / 2;
                int color;
                if (!needsDarken) {
                    color = this.tintColor;
                } else {
                    color = -1;
                }
                // Keeps the low 24 bits (RGB) of the chosen color and sets the alpha byte to 0xA0.
                // This is taken before the failure and pending overrides below.
                final int iconState = color & 0xFFFFFF | 0xA0000000;
                // Failure and pending states override the icon color with fixed constants.
                if (flags2.hasFailed || flags2.isError) {
                    color = -2240187;
                } else if ((this.isPlaceholder() && !flags2.isFinished) || flags2.isExpanded) {
                    color = -1428701;
                }
                // When dimmed, the status text uses the overridden color at the reduced alpha;
                // otherwise it uses the tint taken before any override.
                final int color2 = needsDarken ? (color & 0xFFFFFF | 0xA0000000) : iconState;
                final MediaServerDownloader.MediaObject downloadData = (this.parentItem instanceof MediaItem) ? ((MediaItem) this.parentItem).downloadInfo : null;
                // Live transfer numbers replace the defaults only while the flags show a transfer
                // in progress, a failure or an expanded state.
                if (downloadData != null && (flags2.isBubble || flags2.hasFailed || flags2.isExpanded)) {
                    progress = downloadData.downloadProgress;
                    bytesReceived = downloadData.downloadProgressBytes;
                    bytesTotal = downloadData.fileSize;
                }
                // The first matching rule wins: 8 for ready but unfinished or a running animation,
                // 0 for an unfinished placeholder or a thumbnail, 5 for failure, then 1 for a
                // caption, 3 for cancelled, and 2 or -1 when not hidden.
                if ((this.isReady() && !flags2.isFinished) || (!this.imageCache.isRecyclable() && this.imageCache.isAnimated())) {
                    iconType = 8;
                } else if ((bitmap == placeholderBitmap && !flags2.isFinished) || flags2.hasThumb) {
                    iconType = 0;
                } else if (!flags2.hasFailed && !flags2.isError) {
                    if (flags2.hasCaption) {
                        iconType = 1;
                    } else if (flags2.isCancelled) {
                        iconType = 3;
                    } else if (!flags2.isHidden) {
                        iconType = ((this.isPlaceholder() && !flags2.isFinished) || flags2.isExpanded) ? 2 : -1;
                    }
                } else {
                    iconType = 5;
                }
                if (isFlaggedSilent) {
                    iconType = -1;
                }
                // Nothing measured, unfinished, and only a local thumbnail (no local file) turns
                // "no icon" into icon type 9.
                if (iconType == -1 && downloadData != null && this.measuredWidth <= 1 && this.measuredHeight <= 1 && !flags2.isFinished && downloadData.localThumbnailUrl != null && downloadData.localUrl == null) {
                    iconType = 9;
                }
                // A status line is shown for failures, hidden or expanded items, and for caption,
                // failure or cancel states that have a positive total and a non-negative received
                // count.
                if (!isFlaggedSilent && (((flags2.hasCaption || flags2.hasFailed) && bytesTotal > 0L && bytesReceived >= 0L) || flags2.isExpanded || (flags2.isCancelled && bytesTotal > 0L && bytesReceived >= 0L) || flags2.isError || flags2.isHidden)) {
                    // For example, received=512000 and total=2048000 fill slots 1 and 3 with
                    // StringUtils.formatSize of each.
                    ChatBubbleView.this.labels[0] = "progress_size";
                    ChatBubbleView.this.labels[1] = StringUtils.formatSize(bytesReceived);
                    ChatBubbleView.this.labels[2] = "size";
                    ChatBubbleView.this.labels[3] = StringUtils.formatSize(bytesTotal);
                    // The progress text uses the Alt form for placeholders, expanded or hidden
                    // items.
                    int resId = ResourceIds4.transferProgress;
                    if (!flags2.isError && !flags2.hasFailed) {
                        if (this.isPlaceholder() || flags2.isExpanded || flags2.isHidden) {
                            resId = ResourceIds4.transferProgressAlt;
                        }
                    } else {
                        // Failure text depends on the server protocol version, with 12 or higher
                        // choosing transferFailed.
                        resId = ((TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12) ? ResourceIds4.transferFailed : ResourceIds4.transferFailedLegacy);
                    }
                    String displayText = ThemeResources2.getInstance().getFormattedString(resId, ChatBubbleView.this.labels);
                    if (displayText != null) {
                        final Paint statusPaint = ChatBubbleView.this.currentAnimation;
                        if (statusPaint != null) {
                            statusPaint.setColor(color2);
                            final float statusPad = ThemeResources2.getInstance().dpToPx(9.0f);
                            // The available width is the bubble width less twice the 9 dp padding;
                            // ellipsizing cuts the middle so that both ends of the text stay
                            // visible.
                            final float maxWidth = centerX - statusPad * 2.0f;
                            // If ellipsize throws, the untrimmed text is drawn.
                            try {
                                displayText = TextUtils.ellipsize(displayText, ChatBubbleView.this.currentAnimation, maxWidth, TextUtils.TruncateAt.MIDDLE).toString();
                            } catch (final Throwable t) {
                                // keep the full text
                            }
                            // The text size cancels out in the y value, so the baseline sits
                            // statusPad plus descent above the bottom edge. It is centered within
                            // centerX and shifted by bubblePad for columns 1 and 5.
                            canvas.drawText(displayText, (centerX - ChatBubbleView.this.currentAnimation.measureTextWidth(displayText)) / 2.0f + ((ChatBubbleView.this.columnIndex == 1 || ChatBubbleView.this.columnIndex == 5) ? bubblePad : 0.0f), h - ChatBubbleView.this.currentAnimation.getTextSizePx() - statusPad + ChatBubbleView.this.currentAnimation.getTextSizePx() - ChatBubbleView.this.currentAnimation.descent(), ChatBubbleView.this.currentAnimation);
                        }
                    }
                }
                // Icon type 0 is drawn through the AnimationState matrices. The canvas matrix is
                // saved in matrixC, the icon offset is applied before it, and matrixC is restored
                // afterwards so that later drawing is not moved.
                if (iconType == 0) {
                    final AnimationState state2 = ChatBubbleView.this.getAnimationState(true, (int) iconSize, (this.parentItem == null) ? this : this.parentItem);
                    canvas.getMatrix(state2.matrixC);
                    state2.drawMatrix.postTranslate(centerX2 - halfIcon, centerY - halfIcon);
                    state2.drawMatrix.postConcat(state2.matrixC);
                    canvas.setMatrix(state2.drawMatrix);
                    ChatBubbleView.this.drawIcon(canvas, iconType, iconSize, progress, color);
                    canvas.setMatrix(state2.matrixC);
                } else {
                    // The other icon types get a plain translate to the icon's top-left corner,
                    // which is undone right after drawing.
                    ChatBubbleView.this.getAnimationState(false, (int) iconSize, (this.parentItem == null) ? this : this.parentItem);
                    final float left = centerX2 - halfIcon;
                    final float top = centerY - halfIcon;
                    canvas.translate(left, top);
                    ChatBubbleView.this.drawIcon(canvas, iconType, iconSize, progress, color);
                    canvas.translate(-left, -top);
                }
            } else if (ChatBubbleView.this.columnIndex == 3) {
                // Column 3. While the item's animation runs, a redraw is scheduled 20 ms ahead,
                // for the parent when there is one, so that the next frame is painted.
                if (this.animation != null) {
                    if (this.animation.hasStarted() && !this.animation.hasEnded()) {
                        ChatBubbleView.animating = false;
                        if (this.parentItem != null) {
                            ChatBubbleView.this.scheduleDelayedUpdate(false, 20L, this.parentItem, 2);
                        } else {
                            ChatBubbleView.this.scheduleDelayedUpdate(false, 20L, this, 2);
                        }
                    }
                    this.animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), this.transformation);
                    this.matrix.set(this.transformation.getMatrix());
                    // The animation matrix is applied first, then the result is moved to the
                    // item's state and offset position.
                    this.matrix.postTranslate(this.state, this.offset);
                    if (activeOwner == 0 || activeOwner == 2) {
                        canvas.drawBitmap(bitmap, this.matrix, ChatBubbleView.bitmapPaint);
                    }
                } else if (activeOwner == 0 || activeOwner == ChatBubbleView.this.getLayoutType()) {
                    // With no animation, the bitmap is drawn unscaled at state and offset.
                    canvas.drawBitmap(bitmap, this.state, this.offset, null);
                }
            } else if (ChatBubbleView.this.columnIndex == 4) {
                if (bitmap == placeholderBitmap || bitmap == blankBitmap10) {
                    // The placeholder spins only if spinRequested is set, the shared animation is
                    // running, and the bitmap is the placeholder rather than the blank sentinel.
                    if (this.spinRequested && ChatBubbleView.openAnimation.hasStarted() && !ChatBubbleView.openAnimation.hasEnded() && bitmap == placeholderBitmap) {
                        ChatBubbleView.animating = false;
                        if (this.parentItem != null) {
                            ChatBubbleView.this.scheduleDelayedUpdate(false, 20L, this.parentItem, 2);
                        } else {
                            ChatBubbleView.this.scheduleDelayedUpdate(false, 20L, this, 2);
                        }
                        ChatBubbleView.openAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), ChatBubbleView.transformation);
                        ChatBubbleView.baseMatrix.set(ChatBubbleView.transformation.getMatrix());
                    } else {
                        ChatBubbleView.baseMatrix.reset();
                    }
                    ChatBubbleView.drawMatrix.set(ChatBubbleView.baseMatrix);
                    // The sentinel is centered in a square of side minWidth. With minWidth=100 and
                    // a 40 px wide bitmap, it moves 30 px right of state.
                    ChatBubbleView.drawMatrix.postTranslate(this.state + (ChatBubbleView.this.minWidth - bitmap.getWidth()) / 2, this.offset + (ChatBubbleView.this.minWidth - bitmap.getHeight()) / 2);
                    if (activeOwner == 0 || activeOwner == 2) {
                        canvas.drawBitmap(bitmap, ChatBubbleView.drawMatrix, ChatBubbleView.bitmapPaint);
                    }
                } else {
                    // The image only grows: its smaller side reaches minWidth. A 50 by 200 bitmap
                    // with minWidth=100 gets scale max(1, 2, 0.5)=2 and is drawn at 100 by 400.
                    final float baseScale = Math.max(1.0f, Math.max((float) ChatBubbleView.this.minWidth / bitmap.getWidth(), (float) ChatBubbleView.this.minWidth / bitmap.getHeight()));
                    this.dstRect.set(this.state, this.offset, (int) (bitmap.getWidth() * baseScale) + this.state, this.offset + (int) (bitmap.getHeight() * baseScale));
                    if (activeOwner == 0 || activeOwner == ChatBubbleView.this.getLayoutType()) {
                        canvas.drawBitmap(bitmap, null, this.dstRect, ChatBubbleView.bitmapPaint);
                    }
                }
            } else if (bitmap != null) {
                if (activeOwner == 0 || activeOwner == ChatBubbleView.this.getLayoutType()) {
                    // Any other column draws the bitmap unscaled, with cachedTop added to both
                    // coordinates.
                    canvas.drawBitmap(bitmap, this.state + ChatBubbleView.cachedTop, this.offset + ChatBubbleView.cachedTop, null);
                }
            }
        }

        /**
         * A directly supplied bitmap replaces any path, URI or byte data, so the cache no longer
         * holds an image source.
         */
        protected void setBitmap(final Bitmap b) {
            this.filePath = null;
            this.fileUri = null;
            this.imageCache.setImageData(null);
            this.bitmap = b;
        }

        @Override
        protected void drawAt(final Canvas canvas, final int y) {
        }

        /**
         * fileUri mirrors the path only when isRemote() is true. With hasFileUri set, the cache
         * URL is cleared and measuredWidth and measuredHeight keep their old values.
         */
        protected void setFilePath(final String path, final boolean hasFileUri) {
            this.filePath = path;
            this.fileUri = (this.isRemote() ? this.filePath : null);
            if (hasFileUri) {
                this.imageCache.setUrl(null, this.autoRepeat, false);
                return;
            }
            this.imageCache.setUrl(this.resolveFilePath(), this.autoRepeat, false);
            final Rect bounds = new Rect();
            StringUtils.getTextBounds(this.resolveFilePath(), bounds);
            // The measured size comes from the bounds StringUtils.getTextBounds reports for the
            // resolved path.
            this.measuredWidth = bounds.width();
            this.measuredHeight = bounds.height();
        }

        @Override
        protected void drawHighlighted(final Canvas canvas, final int arg2, final boolean arg3, final boolean arg4) {
        }

        /**
         * The bytes from start to start plus count are handed to the image cache, and the path and
         * URI are cleared so they don't compete with it.
         */
        protected void setImageBytes(final byte[] data, final int start, final int count) {
            this.filePath = null;
            this.fileUri = null;
            this.imageCache.loadImageBytes(data, start, count);
        }

        /**
         * Height used by the layout, paired with getAdvance for width. Any set flag gives 0. Known
         * image sizes go through computeSize; otherwise it falls back to cached, decoded or
         * default sizes according to columnIndex.
         */
        @Override
        protected int getLength() {
            if (this.hasAnyFlag()) {
                return 0;
            }
            final boolean useComputedSize = (ChatBubbleView.this.columnIndex == 1 || ChatBubbleView.this.columnIndex == 2 || ChatBubbleView.this.columnIndex == 3 || ChatBubbleView.this.columnIndex == 5 || ChatBubbleView.this.columnIndex == 6) && this.imageWidth > 0 && this.imageHeight > 0;
            if (useComputedSize) {
                // The screen-based limits and minWidth to 2 times minWidth are passed to
                // computeSize, which writes the box into boundsRect; only its bottom is used here.
                this.computeSize(this.imageWidth, this.imageHeight, ChatBubbleView.halfScreenSize, ChatBubbleView.handleSize, ChatBubbleView.this.minWidth, 2 * ChatBubbleView.this.minWidth, this.boundsRect);
                return this.boundsRect.bottom;
            }
            final Bitmap decodedBitmap = this.loadBitmap();
            final boolean isResizableType = ChatBubbleView.this.columnIndex == 1 || ChatBubbleView.this.columnIndex == 2 || ChatBubbleView.this.columnIndex == 3 || ChatBubbleView.this.columnIndex == 5 || ChatBubbleView.this.columnIndex == 6;
            if (isResizableType) {
                // While only a sentinel is available, a height already cached by the image cache
                // is preferred.
                if ((decodedBitmap == ChatBubbleView.placeholderBitmap || decodedBitmap == ChatBubbleView.blankBitmap10) && this.imageCache.getCachedHeight() > 0) {
                    return this.imageCache.getCachedHeight();
                }
                if (decodedBitmap == ChatBubbleView.placeholderBitmap || decodedBitmap == ChatBubbleView.blankBitmap10) {
                    if (this.imageWidth > 0 && this.imageHeight > 0) {
                        this.computeSize(this.imageWidth, this.imageHeight, ChatBubbleView.halfScreenSize, ChatBubbleView.handleSize, ChatBubbleView.this.minWidth, 2 * ChatBubbleView.this.minWidth, this.boundsRect);
                        return this.boundsRect.bottom;
                    }
                    // With no size known at all, the default is handleSize, for example 378 on a
                    // 1080 by 1920 screen.
                    return ChatBubbleView.handleSize;
                }
                // A real bitmap of 1 px or less tall is treated as having no size.
                if (decodedBitmap.getHeight() <= 1) {
                    return ChatBubbleView.handleSize;
                }
                return decodedBitmap.getHeight();
            } else if (ChatBubbleView.this.columnIndex == 4) {
                return ChatBubbleView.this.minWidth;
            } else if (decodedBitmap == null && this.imageCache.getCachedHeight() > 0) {
                return this.imageCache.getCachedHeight();
            } else if (decodedBitmap != null) {
                return decodedBitmap.getHeight();
            } else {
                return ChatBubbleView.this.minWidth;
            }
        }

        @Override
        protected int getSpan() {
            return 2;
        }

        /**
         * Width counterpart of getLength with the same order of fallbacks. Here the default is
         * halfScreenSize, so an unsized placeholder measures 540 by 378 on a 1080 by 1920 screen.
         */
        @Override
        protected int getAdvance() {
            if (this.hasAnyFlag()) {
                return 0;
            }
            final boolean useComputedSize = (ChatBubbleView.this.columnIndex == 1 || ChatBubbleView.this.columnIndex == 2 || ChatBubbleView.this.columnIndex == 3 || ChatBubbleView.this.columnIndex == 5 || ChatBubbleView.this.columnIndex == 6) && this.imageWidth > 0 && this.imageHeight > 0;
            if (useComputedSize) {
                this.computeSize(this.imageWidth, this.imageHeight, ChatBubbleView.halfScreenSize, ChatBubbleView.handleSize, ChatBubbleView.this.minWidth, 2 * ChatBubbleView.this.minWidth, this.boundsRect);
                return this.boundsRect.right;
            }
            final Bitmap decodedBitmap = this.loadBitmap();
            final boolean isResizableType = ChatBubbleView.this.columnIndex == 1 || ChatBubbleView.this.columnIndex == 2 || ChatBubbleView.this.columnIndex == 3 || ChatBubbleView.this.columnIndex == 5 || ChatBubbleView.this.columnIndex == 6;
            if (isResizableType) {
                if ((decodedBitmap == ChatBubbleView.placeholderBitmap || decodedBitmap == ChatBubbleView.blankBitmap10) && this.imageCache.getCachedWidth() > 0) {
                    return this.imageCache.getCachedWidth();
                }
                if (decodedBitmap == ChatBubbleView.placeholderBitmap || decodedBitmap == ChatBubbleView.blankBitmap10) {
                    if (this.imageWidth > 0 && this.imageHeight > 0) {
                        this.computeSize(this.imageWidth, this.imageHeight, ChatBubbleView.halfScreenSize, ChatBubbleView.handleSize, ChatBubbleView.this.minWidth, 2 * ChatBubbleView.this.minWidth, this.boundsRect);
                        return this.boundsRect.right;
                    }
                    return ChatBubbleView.halfScreenSize;
                }
                // A real bitmap of 1 px or less wide falls back to the default width.
                if (decodedBitmap.getWidth() <= 1) {
                    return ChatBubbleView.halfScreenSize;
                }
                return decodedBitmap.getWidth();
            } else if (ChatBubbleView.this.columnIndex == 4) {
                return ChatBubbleView.this.minWidth;
            } else if (decodedBitmap == null && this.imageCache.getCachedWidth() > 0) {
                return this.imageCache.getCachedWidth();
            } else if (decodedBitmap != null) {
                return decodedBitmap.getWidth();
            } else {
                return ChatBubbleView.this.minWidth;
            }
        }

        /**
         * Completion callback for loading. It prefers the cache's own path, marks loading as done,
         * decodes, then asks for a redraw.
         */
        private class LoadRunnable implements Runnable {
            @Override
            public void run() {
                if (ImageItem.this.imageCache.getCachePath() != null) {
                    ImageItem.this.filePath = ImageItem.this.imageCache.getCachePath();
                }
                ImageItem.this.loadComplete = true;
                ImageItem.this.decodeBitmap(true, true);
                // A nested item redraws its parent so that the enclosing layout is laid out again;
                // a top-level item redraws itself.
                if (ImageItem.this.parentItem != null) {
                    ChatBubbleView.this.scheduleUpdate(true, ImageItem.this.parentItem, 2);
                    return;
                }
                ChatBubbleView.this.scheduleUpdate(true, ImageItem.this, 2);
            }
        }
    }

    /**
     * Link text segment that keeps a URL taken from spans and never merges with its neighbours.
     */
    protected class LinkItem extends TextSegment {
        private String linkUrl = null;

        protected LinkItem(StyledTextPaint paint, int style) {
            super(paint, style, 0.0F, 0.0F, null);
        }

        @Override
        protected boolean isCurrent(final int context, final ItemListLayout.Item item) {
            return item instanceof LinkItem;
        }

        /**
         * With an empty cursor, the base rule decides; otherwise movement is always allowed.
         */
        @Override
        protected boolean canMove(final int from, final int to, final boolean outward) {
            if (ChatBubbleView.this.getCursor().isEmpty()) {
                return super.canMove(from, to, outward);
            }
            return true;
        }

        /**
         * Returning null keeps each link segment separate, so getFullUrl can walk them one by one.
         */
        @Override
        protected ItemListLayout.Item tryMerge(final ItemListLayout.Item item) {
            return null;
        }

        /**
         * Expects a LinkItem; the cast throws ClassCastException for any other segment.
         */
        @Override
        void copyStateFrom(final TextSegment segment) {
            this.linkUrl = ((LinkItem) segment).linkUrl;
        }

        @Override
        TextSegment newSegment(final StyledTextPaint paint, final int style) {
            return new LinkItem(this.style, this.bgColor);
        }

        @Override
        boolean startsWithLetter() {
            return false;
        }

        @Override
        protected void appendText(final StringBuilder stringBuilder) {
            // The URL is written after the segment's own text.
            super.appendText(stringBuilder);
            StringUtils.appendString(stringBuilder, this.linkUrl);
        }

        @Override
        protected void drawAt(Canvas canvas, int x) {
        }

        @Override
        protected void collectSpans(String value, int[] spans, int dir) {
            // After the base handling, the URL is rebuilt from the same value and spans.
            super.collectSpans(value, spans, dir);
            this.linkUrl = StringUtils.buildText(value, spans);
        }

        @Override
        protected boolean isBreakable() {
            return true;
        }

        public final String getFullUrl() {
            // If this item is not in the cursor, indexOf gives -1, the backward loop does nothing,
            // and the scan starts at index 0.
            int index = ChatBubbleView.this.getCursor().indexOf(this);
            final int cursorSize = ChatBubbleView.this.getCursor().size();

            // Step back to the first link item of this run
            while (index >= 0 && ChatBubbleView.this.getCursor().itemAt(index) instanceof LinkItem) {
                index--;
            }

            // The backward loop stops one step before the run, so the index is moved forward to
            // its first item.
            index++;
            String linkText = "";
            while (index < cursorSize && ChatBubbleView.this.getCursor().itemAt(index) instanceof LinkItem) {
                final String url = ((LinkItem) ChatBubbleView.this.getCursor().itemAt(index)).linkUrl;
                if (url != null) {
                    if (!url.contains("://") && !url.startsWith("http")) {
                        return "http://" + url;
                    }
                    return url;
                }
                // Without a stored URL, the visible texts are joined in run order, so a link split
                // over several segments becomes one string.
                linkText = linkText + ((LinkItem) ChatBubbleView.this.getCursor().itemAt(index)).primaryText.toString();
                index++;
            }
            if (!linkText.contains("://") && !linkText.startsWith("http")) {
                return "http://" + linkText;
            }
            return linkText;
        }
    }
}
