/*
 * Defines a chat bubble layout built from item segments for line breaks, emoji and mentions, plus
 * the start of a text segment type. Each segment writes its state with appendText and reads it
 * back with collectSpans in the same field order, so a saved bubble can be restored. Emoji
 * segments get their size from a text style in prepareEmoji and load animated frames either on the
 * calling thread or on a background job. A background job installs its result only if the
 * requested size has not changed, then asks the owning view to redraw through scheduleUpdate.
 * Paints, colours and two bitmaps are static and shared by every bubble.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;

import androidx.emoji2.text.EmojiCompat;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * The static initializers below read resources through TrillianApplication.getInstance(), so the
 * application object must exist before this class is first loaded.
 */
public class ChatBubbleView extends ItemListLayout {
    /**
     * These paints are shared by every bubble instance. Changing one paint's state affects all
     * bubbles drawn afterwards.
     */
    private static Paint fillPaint = new Paint();
    private static Paint strokePaint = new Paint();
    private static Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private static Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private static int accentColor = TrillianApplication.getInstance().getResources().getColor(ColorIds.accent);
    /**
     * Copied from accentColor once, at class load.
     */
    private static int defaultColor = ChatBubbleView.accentColor;
    /**
     * The cast requires both avatar resources to be bitmap drawables. Any other drawable type
     * throws ClassCastException during class initialization.
     */
    private static Bitmap avatarBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources()
            .getDrawable(DrawableIds.avatar)).getBitmap();
    private static Bitmap altBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources()
            .getDrawable(DrawableIds.avatarAlt)).getBitmap();
    /**
     * EmojiSegment.draw treats 0 as "draw in any layout". Any other value limits drawing to the
     * layout whose getLayoutType() equals it.
     */
    private static int activeOwner;
    private static int margin;
    /**
     * cellWidth, cellHeight and defaultRect are passed unchanged into every MentionSegment's
     * TextSegment constructor.
     */
    private static float cellWidth;
    private static float cellHeight;
    private static Rect tempRect;
    private static Rect defaultRect;
    private Callback callback;
    private Listener listener;
    private WeakReference ownerRef;
    private int widthLimit;
    public final int type;
    private LineLayouter lineLayouter;
    private Vector pendingItems;
    /**
     * Read by the isBreakable overrides of NewlineSegment and EmojiSegment, so setting it changes
     * how those items break.
     */
    private boolean cancelled;
    private boolean animating;
    /**
     * EmojiSegment.loadBitmap copies this into each animated renderer's visibility on every call.
     */
    private boolean animating2;
    private boolean paused;
    private int frameIndex;
    private long startTime;
    private long lastTime;
    private boolean running;
    private long duration;
    private int offsetX;
    private int offsetY;
    private int targetX;
    private int targetY;
    private int extent;
    private boolean expanded;
    /**
     * Used only by emoticon-sheet loading in EmojiSegment.loadBitmap. There, 0 means natural size;
     * EmojiSegment has its own separate emojiSize.
     */
    private int emojiSize;
    private Selection selection;
    /**
     * When set, draw fades bitmaps and text by alpha, and scales static emoji about their centre
     * by alpha/255.
     */
    private boolean highlighted;
    private int alpha;

    /**
     * A line-break item. It stores the line width and the offset computed during layout.
     */
    protected class NewlineSegment
            extends Item {
        int lineWidth;
        int lineOffset;

        NewlineSegment(int width) {
            super();
            this.lineWidth = width;
        }

        /**
         * Writes base state, then lineWidth, then lineOffset. collectSpans must read these values
         * in exactly this order.
         */
        @Override
        protected void appendText(StringBuilder textOut) {
            super.appendText(textOut);
            StringUtils.appendInt(textOut, this.lineWidth);
            StringUtils.appendInt(textOut, this.lineOffset);
        }

        @Override
        protected String getText(int index) {
            return "\n";
        }

        /**
         * A flagged newline takes no room. Otherwise its advance is the offset computed in
         * onLayoutPass.
         */
        @Override
        protected int getAdvance() {
            return this.hasAnyFlag() ? 0 : this.lineOffset;
        }

        @Override
        protected int getLength() {
            return this.hasAnyFlag() ? 0 : this.lineWidth;
        }

        /**
         * Mirrors appendText: the base fields come first, then the two ints in the same order they
         * were written.
         */
        @Override
        protected void collectSpans(String source, int[] inArray, int inLength) {
            super.collectSpans(source, inArray, inLength);
            this.lineWidth = StringUtils.readInt(source, inArray);
            this.lineOffset = StringUtils.readInt(source, inArray);
        }

        @Override
        protected boolean isFixedSize() {
            return true;
        }

        /**
         * Stores the distance from this item's start to the layout position. For example, position
         * 120 with state 80 gives a lineOffset of 40.
         */
        @Override
        protected void onLayoutPass(int position) {
            this.lineOffset = position - this.state;
        }

        @Override
        protected void prepare() {
        }

        /**
         * Follows the view-wide cancelled flag, not any per-item state.
         */
        @Override
        protected boolean isBreakable() {
            return ChatBubbleView.this.cancelled;
        }

        /**
         * A newline draws nothing in any of the three draw hooks.
         */
        @Override
        protected void draw(Canvas canvas) {
        }

        @Override
        protected void drawAt(Canvas canvas, int position) {
        }

        @Override
        protected void drawHighlighted(Canvas canvas, int position, boolean selected, boolean focused) {
        }


    }

    /**
     * An inline emoji backed by exactly one of three sources: a legacy emoticon with a chosen
     * index, an AnimatedImage, or a StaticEmoticon. getEmojiText and serialization check the
     * sources in that order.
     */
    protected class EmojiSegment
            extends Item {
        private Emoticons.Emoticon sourceEntry;
        private int sourceIndex;
        private EmojiStore.StaticEmoticon emojiDescriptor;
        private StyledTextPaint textStyle;
        private AnimatedImage animatedImage;
        /**
         * Holds the size that the current load was requested for. Background jobs compare against
         * it to discard results for an outdated size.
         */
        private int measuredHeight;
        /**
         * Set once by requestLoad. An animated load only starts in prepareEmoji after this is
         * true.
         */
        private boolean loaded;
        /**
         * Prevents a second animated load from starting while one is in flight. It is cleared when
         * a job finishes or when the text size changes.
         */
        private boolean loading;
        /**
         * Box edge computed in prepareEmoji. Advance and length for animated and static sources
         * are scaled to fit this square.
         */
        private int emojiSize;
        LayoutConstants.LayoutFrame frame;
        private Rect textBounds;
        private Rect srcRect;
        private Rect dstRect;
        private RectF drawRect;
        private Paint paint;
        private ImageCache renderer;
        /**
         * Prevents the raw animation resource from being read more than once, even if the first
         * read failed.
         */
        private boolean sheetLoaded;
        private float density;
        ImageCache.BitmapCopier copier;
        /**
         * Asks the owning view for an update with true as the first argument. The renderer
         * receives this when it needs a redraw.
         */
        Runnable redrawTask;
        /**
         * Copies decoded frames into a reusable target bitmap. Its flush requests an update with
         * false instead of true.
         */
        ImageCache.ImageProcessor copyCallback;

        /**
         * Captures selectedIndex once, at construction. Later changes to the emoticon's selection
         * do not affect this segment, and a null source gives index 0.
         */
        EmojiSegment(Emoticons.Emoticon source) {
            super();
            this.loaded = false;
            this.loading = false;
            this.animatedImage = null;
            this.emojiDescriptor = null;
            this.frame = null;
            this.textBounds = new Rect();
            this.srcRect = new Rect();
            this.dstRect = new Rect();
            this.drawRect = new RectF();
            // 7 is the same ANTI_ALIAS | FILTER_BITMAP | DITHER flag set used by textPaint.
            this.paint = new Paint(7);
            this.renderer = new ImageCache();
            this.sheetLoaded = false;
            this.density = 1.0F;
            this.copier = new ImageCache.BitmapCopier();
            this.redrawTask = new Runnable() {
                @Override
                public void run() {
                    EmojiSegment.this.owner().scheduleUpdate(true, EmojiSegment.this, 0);
                }
            };
            this.copyCallback = new ImageCache.ImageProcessor() {
                @Override
                public Bitmap process(Bitmap source, Bitmap target, boolean reuse) {
                    return EmojiSegment.this.copier.copyBitmap(source, target);
                }

                @Override
                public void release() {
                }

                @Override
                public String getKey() {
                    return "QuickCopyBitmap";
                }

                @Override
                public void flush() {
                    EmojiSegment.this.owner().scheduleUpdate(false, EmojiSegment.this, 0);
                }
            };
            this.sourceEntry = source;
            this.sourceIndex = source != null ? source.selectedIndex : 0;
        }

        /**
         * Keeps the AnimatedImage as given. Frames matching the text size are fetched later by
         * prepareEmoji.
         */
        EmojiSegment(AnimatedImage source) {
            super();
            this.loaded = false;
            this.loading = false;
            this.animatedImage = null;
            this.emojiDescriptor = null;
            this.frame = null;
            this.textBounds = new Rect();
            this.srcRect = new Rect();
            this.dstRect = new Rect();
            this.drawRect = new RectF();
            this.paint = new Paint(7);
            this.renderer = new ImageCache();
            this.sheetLoaded = false;
            this.density = 1.0F;
            this.copier = new ImageCache.BitmapCopier();
            this.redrawTask = new Runnable() {
                @Override
                public void run() {
                    EmojiSegment.this.owner().scheduleUpdate(true, EmojiSegment.this, 0);
                }
            };
            this.copyCallback = new ImageCache.ImageProcessor() {
                @Override
                public Bitmap process(Bitmap source, Bitmap target, boolean reuse) {
                    return EmojiSegment.this.copier.copyBitmap(source, target);
                }

                @Override
                public void release() {
                }

                @Override
                public String getKey() {
                    return "QuickCopyBitmap";
                }

                @Override
                public void flush() {
                    EmojiSegment.this.owner().scheduleUpdate(false, EmojiSegment.this, 0);
                }
            };
            this.animatedImage = source;
        }

        /**
         * Keeps the descriptor as given. prepareEmoji refetches it from EmojiStore if its SVG
         * document or data is missing.
         */
        EmojiSegment(EmojiStore.StaticEmoticon source) {
            super();
            this.loaded = false;
            this.loading = false;
            this.animatedImage = null;
            this.emojiDescriptor = null;
            this.frame = null;
            this.textBounds = new Rect();
            this.srcRect = new Rect();
            this.dstRect = new Rect();
            this.drawRect = new RectF();
            this.paint = new Paint(7);
            this.renderer = new ImageCache();
            this.sheetLoaded = false;
            this.density = 1.0F;
            this.copier = new ImageCache.BitmapCopier();
            this.redrawTask = new Runnable() {
                @Override
                public void run() {
                    EmojiSegment.this.owner().scheduleUpdate(true, EmojiSegment.this, 0);
                }
            };
            this.copyCallback = new ImageCache.ImageProcessor() {
                @Override
                public Bitmap process(Bitmap source, Bitmap target, boolean reuse) {
                    return EmojiSegment.this.copier.copyBitmap(source, target);
                }

                @Override
                public void release() {
                }

                @Override
                public String getKey() {
                    return "QuickCopyBitmap";
                }

                @Override
                public void flush() {
                    EmojiSegment.this.owner().scheduleUpdate(false, EmojiSegment.this, 0);
                }
            };
            this.emojiDescriptor = source;
        }

        /**
         * Writes three flag-prefixed sections in a fixed order: emoticon index and code, animated
         * text, and static name. A false flag means its section has no payload.
         */
        @Override
        protected void appendText(StringBuilder textOut) {
            super.appendText(textOut);
            boolean hasSourceEntry = this.sourceEntry != null ? true : false;
            StringUtils.appendFlag(textOut, hasSourceEntry);
            if (hasSourceEntry) {
                StringUtils.appendInt(textOut, this.sourceIndex);
                StringUtils.appendValue(textOut, this.sourceEntry.codes[this.sourceIndex]);
            }

            boolean hasAnimated = this.animatedImage != null ? true : false;
            StringUtils.appendFlag(textOut, hasAnimated);
            if (hasAnimated) {
                StringUtils.appendValue(textOut, this.animatedImage.unicodeText);
            }

            boolean hasEmojiDescriptor = this.emojiDescriptor != null ? true : false;
            StringUtils.appendFlag(textOut, hasEmojiDescriptor);
            if (hasEmojiDescriptor) {
                StringUtils.appendString(textOut, this.emojiDescriptor.name);
            }

        }

        @Override
        protected String getText(int index) {
            return this.getEmojiText();
        }

        /**
         * The precedence matches serialization: emoticon code, then animated text, then static
         * name. The result is null when no source is set.
         */
        protected String getEmojiText() {
            if (this.sourceEntry != null) {
                return this.sourceEntry.codes[this.sourceIndex];
            } else if (this.animatedImage != null) {
                return this.animatedImage.unicodeText;
            } else {
                return this.emojiDescriptor != null ? this.emojiDescriptor.name : null;
            }
        }

        /**
         * Width of the emoji box. A source wider than tall takes the full emojiSize. Otherwise the
         * width is scaled by width/height; for example, a 32x64 SVG with emojiSize 40 gives 20.
         */
        @Override
        protected int getAdvance() {
            if (this.hasAnyFlag()) {
                return 0;
            } else {
                Bitmap bitmap = this.loadBitmap();
                EmojiStore.StaticEmoticon descriptor = this.emojiDescriptor;
                if (descriptor != null) {
                    return descriptor.svgDocument.getWidthValue() > this.emojiDescriptor.svgDocument.getHeightValue() ? this.emojiSize
                            : (int) (this.emojiSize * this.emojiDescriptor.svgDocument.getWidthValue()
                            / this.emojiDescriptor.svgDocument.getHeightValue());
                } else {
                    AnimatedImage image = this.animatedImage;
                    if (image != null) {
                        return image.width > image.height ? this.emojiSize :
                                (int) ((float) (this.emojiSize) * (float) (image.width) / (float) (image.height));
                    } else if (bitmap != null) {
                        return bitmap.getWidth();
                    } else if (this.renderer.getCachedWidth() > 0) {
                        return this.renderer.getCachedWidth();
                    } else if (this.animatedImage != null && this.animatedImage.width > 0) {
                        return this.animatedImage.width;
                    } else {
                        return this.animatedImage != null && this.textBounds.right - this.textBounds.left > 0 ?
                                this.textBounds.right - this.textBounds.left : this.renderer.getWidth();
                    }
                }
            }
        }

        /**
         * Height counterpart of getAdvance. A 64x32 SVG with emojiSize 40 gives 40*32/64 = 20,
         * while a tall or square source takes the full emojiSize.
         */
        @Override
        protected int getLength() {
            if (this.hasAnyFlag()) {
                return 0;
            } else if (this.emojiDescriptor != null) {
                return this.emojiDescriptor.svgDocument.getWidthValue() > this.emojiDescriptor.svgDocument.getHeightValue()
                        ? (int) (this.emojiSize * this.emojiDescriptor.svgDocument.getHeightValue()
                        / this.emojiDescriptor.svgDocument.getWidthValue()) : this.emojiSize;
            } else {
                AnimatedImage image = this.animatedImage;
                if (image != null) {
                    return image.width > image.height ? (int) ((float) (this.emojiSize) * (float) (image.height) / (float) (image.width))
                            : this.emojiSize;
                } else {
                    Bitmap bitmap = this.loadBitmap();
                    if (bitmap != null) {
                        return bitmap.getHeight();
                    } else if (this.renderer.getCachedHeight() > 0) {
                        return this.renderer.getCachedHeight();
                    } else if (this.animatedImage != null && this.animatedImage.height > 0) {
                        return this.animatedImage.height;
                    } else {
                        return this.animatedImage != null && this.textBounds.bottom - this.textBounds.top > 0 ?
                                this.textBounds.bottom - this.textBounds.top : this.renderer.getHeight();
                    }
                }
            }
        }

        /**
         * Every emoji item reports a span of 2.
         */
        @Override
        protected int getSpan() {
            return 2;
        }

        /**
         * Returns the bitmap for the current frame or image. It returns null for descriptor-only
         * segments and for animated segments whose renderer has no source yet.
         */
        protected Bitmap loadBitmap() {
            byte[] data = null;
            if (this.animatedImage != null) {
                // Visibility is refreshed from the view on each call, so the renderer follows
                // animating2 without a separate notification.
                this.renderer.setVisible(ChatBubbleView.this.animating2);
                if (this.renderer.hasSource()) {
                    int size = this.emojiSize;
                    return this.renderer.getCachedBitmap(size, size, 0, true, false, this.redrawTask, this.copyCallback);
                } else {
                    return null;
                }
            } else {
                if (this.sourceEntry != null && this.sourceEntry.iconIdAnim > 0) {
                    // Read failures are swallowed. Because sheetLoaded is already true, the
                    // resource is not read again, and the emoticon's static bitmap is used
                    // instead.
                    try {
                        if (!this.sheetLoaded) {
                            this.sheetLoaded = true;
                            data = StringUtils.readBytes(TrillianApplication.getInstance().getResources()
                                    .openRawResource(this.sourceEntry.iconIdAnim), -1);
                            // Scales the sheet by half the display density. For example, density
                            // 3.0 gives 1.5, so a 40x40 frame is requested at 60x60 when the
                            // view's emojiSize is 0.
                            this.density = TrillianApplication.getInstance().getResources().getDisplayMetrics().density / 2.0F;
                        }
                    } catch (Throwable e) {
                    }

                    if (data != null && !this.renderer.hasSource()) {
                        this.renderer.setImageData(data);
                    } else if (!this.renderer.hasSource()) {
                        return this.sourceEntry.getBitmap();
                    }

                    // A view emojiSize of 0 requests the sheet's natural size times the density.
                    // Any other value forces a square of that size.
                    if (ChatBubbleView.this.emojiSize == 0) {
                        return this.renderer.getCachedBitmap((int) (this.renderer.getWidth() * this.density),
                                (int) (this.renderer.getHeight() * this.density), 0, true, false, this.redrawTask, this.copyCallback);
                    } else {
                        return this.renderer.getCachedBitmap(ChatBubbleView.this.emojiSize, ChatBubbleView.this.emojiSize, 0, true, false, this.redrawTask, this.copyCallback);
                    }
                } else {
                    if (this.sourceEntry != null) {
                        if (ChatBubbleView.this.emojiSize == 0) {
                            return this.sourceEntry.getBitmap();
                        }

                        // The static bitmap is PNG-encoded once into the renderer so later calls
                        // can get scaled copies from its cache. PNG ignores the quality value.
                        if (!this.renderer.hasSource()) {
                            Bitmap bitmapNamed = this.sourceEntry.getBitmap();
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            bitmapNamed.compress(Bitmap.CompressFormat.PNG, 100, out);
                            byte[] pngData = out.toByteArray();
                            this.renderer.setImageData(pngData);
                        }

                        return this.renderer.getCachedBitmap(ChatBubbleView.this.emojiSize, ChatBubbleView.this.emojiSize, 0, true, false, this.redrawTask, this.copyCallback);
                    }

                    return null;
                }
            }
        }

        /**
         * Only the first call has any effect, and a later call with a different fastLoad changes
         * nothing. If textStyle is still null, prepareEmoji returns false right away, but loaded
         * stays true.
         */
        public final void requestLoad(boolean fastLoad) {
            if (!this.loaded) {
                this.loaded = true;
                this.prepareEmoji(this.textStyle, fastLoad);
            }

        }

        /**
         * Layout preparation always takes the fast path, so an animated load started here runs on
         * a background job.
         */
        protected boolean prepareLayout(StyledTextPaint style) {
            return this.prepareEmoji(style, true);
        }

        /**
         * Synchronized on the segment, which is the same lock the background job takes. It returns
         * false when there is no animated or static source, no style, or nothing to reload, and
         * true otherwise.
         */
        protected synchronized boolean prepareEmoji(StyledTextPaint style, boolean fastLoad) {
            if ((this.animatedImage != null || this.emojiDescriptor != null) && style != null) {
                if (TrillianApplication.isEmojiCompatReady()) {
                    // Measures one emoji processed by EmojiCompat, using a single-line
                    // StaticLayout exactly as wide as the text needs.
                    SpannableStringBuilder emojiSource = new SpannableStringBuilder("\uD83D\uDE42");
                    CharSequence emojiSpannable = EmojiCompat.get().process(emojiSource);
                    StaticLayout emojiLayout = new StaticLayout(emojiSpannable, style, (int) Math.ceil(Layout.getDesiredWidth(emojiSpannable, 0, emojiSpannable.length(), style)), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                    this.measuredHeight = emojiLayout.getHeight();
                    // Also measures an 11-char sample mixing letters, punctuation and an emoji.
                    // The larger of the two heights wins; for example, layout 48 and bounds 44
                    // give 48.
                    style.getTextBounds("qPfgj,\"UO\uD83D\uDE0A", 0, 11, this.textBounds);
                    int layoutHeight = this.measuredHeight;
                    Rect bounds = this.textBounds;
                    this.emojiSize = this.measuredHeight = Math.max(layoutHeight, bounds.bottom - bounds.top);
                } else {
                    // Without EmojiCompat, the size is just the bounds height of a single emoji.
                    style.getTextBounds("\uD83D\uDE0A", 0, 2, this.textBounds);
                    Rect bounds = this.textBounds;
                    this.emojiSize = this.measuredHeight = bounds.bottom - bounds.top;
                }

                if (this.animatedImage != null) {
                    // Animated emoji request a taller target than emojiSize. For example, 48 /
                    // 0.704142 is about 68.2, which truncates to 68 while emojiSize stays 48.
                    this.measuredHeight = (int) (this.measuredHeight / 0.704142F);
                }

                // Captured so the background job can tell whether a newer prepareEmoji call has
                // since changed measuredHeight.
                final int targetSize = this.measuredHeight;
                // A new or resized style clears loading. This lets a load for the new size start
                // even if a job for the old size is still running.
                if (this.textStyle == null || this.textStyle.getTextSizePx() != style.getTextSizePx()) {
                    this.loading = false;
                }

                // Nothing to reload when the images are present and the text size is unchanged
                if (this.textStyle != null
                        && (this.animatedImage == null || this.animatedImage.frames != null)
                        && (this.emojiDescriptor == null || this.emojiDescriptor.svgDocument != null && this.emojiDescriptor.svgData != null)
                        && this.textStyle.getTextSizePx() == style.getTextSizePx()) {
                    return false;
                }

                this.textStyle = style;
                // Refetches only when the SVG parts are missing. If the lookup throws, the current
                // descriptor is left in place.
                if (this.emojiDescriptor != null) {
                    if (this.emojiDescriptor.svgDocument == null || this.emojiDescriptor.svgData == null) {
                        try {
                            EmojiStore store = EmojiStore.getInstance();
                            String emojiText = this.emojiDescriptor.name;
                            this.emojiDescriptor = store.getStaticImage(emojiText, 0, emojiText.length());
                        } catch (Throwable e) {
                            // ignore
                        }
                    }
                } else if (this.animatedImage != null) {
                    // Frames already available in the store for this size are installed
                    // synchronously, with no job.
                    if (EmojiStore.getInstance().isAnimatedLoaded(this.animatedImage.unicodeText, 0, this.animatedImage.unicodeText.length(), new Point(targetSize, targetSize))) {
                        this.animatedImage = EmojiStore.getInstance().getAnimatedImage(this.animatedImage.unicodeText, 0, this.animatedImage.unicodeText.length(), new Point(targetSize, targetSize));
                        this.renderer.setAnimatedImage(this.animatedImage);
                    } else if (this.loaded) {
                        if (!this.loading) {
                            this.loading = true;
                            // Drops old frames and keeps only the text. Until new frames arrive,
                            // the early "nothing to reload" check fails and draw uses the text
                            // fallback.
                            if (this.animatedImage.frames != null) {
                                this.animatedImage = new AnimatedImage(this.animatedImage.unicodeText, null, null, 0L, 0, 0);
                            }

                            if (!fastLoad) {
                                try {
                                    // This holds here because measuredHeight only changes inside
                                    // this synchronized method.
                                    if (this.measuredHeight == targetSize) {
                                        this.animatedImage = EmojiStore.getInstance().getAnimatedImage(this.animatedImage.unicodeText, 0, this.animatedImage.unicodeText.length(), new Point(targetSize, targetSize));
                                        this.renderer.setAnimatedImage(this.animatedImage);
                                    }
                                } finally {
                                    this.loading = false;
                                }
                            } else {
                                // The store lookup runs outside the lock, so a slow load does not
                                // block prepareEmoji on other threads. The lock is held only to
                                // read and install.
                                BackgroundExecutor.execute("JobThreads.AnimatedEmojiLoader_Thread", new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            AnimatedImage current;
                                            synchronized (EmojiSegment.this) {
                                                current = EmojiSegment.this.measuredHeight == targetSize ? EmojiSegment.this.animatedImage : null;
                                            }
                                            if (current != null) {
                                                AnimatedImage image = EmojiStore.getInstance().getAnimatedImage(current.unicodeText, 0, current.unicodeText.length(), new Point(targetSize, targetSize));
                                                boolean installed = false;
                                                synchronized (EmojiSegment.this) {
                                                    // Installs the result only if no newer size was
                                                    // requested meanwhile. Otherwise the loaded image is
                                                    // discarded.
                                                    if (EmojiSegment.this.measuredHeight == targetSize) {
                                                        EmojiSegment.this.animatedImage = image;
                                                        EmojiSegment.this.renderer.setAnimatedImage(image);
                                                        installed = true;
                                                    }
                                                }
                                                if (installed) {
                                                    // The first argument is true only when a non-null
                                                    // image's size differs from the target. For example,
                                                    // a 68 target with a 64x64 image gives true; a null
                                                    // image gives false.
                                                    EmojiSegment.this.owner().scheduleUpdate(image != null && (image.height != targetSize || image.width != targetSize), EmojiSegment.this, 2);
                                                }
                                            }
                                        } finally {
                                            // Clearing loading in finally means a failed job does
                                            // not block the next prepareEmoji call from starting
                                            // another load. A job for an older size leaves the
                                            // flag to the newer job.
                                            synchronized (EmojiSegment.this) {
                                                if (EmojiSegment.this.measuredHeight == targetSize) {
                                                    EmojiSegment.this.loading = false;
                                                }
                                            }
                                        }

                                    }
                                });
                            }
                        }
                    } else if (this.animatedImage.frames != null) {
                        this.animatedImage = new AnimatedImage(this.animatedImage.unicodeText, null, null, 0L, 0, 0);
                    }
                }

                return true;
            } else {
                return false;
            }
        }

        /**
         * Flagged items and items of another active layout type are skipped. Static SVG emoji are
         * drawn first, then any bitmap or text fallback.
         */
        @Override
        protected void draw(Canvas canvas) {
            if (!this.hasAnyFlag()) {
                if (activeOwner == 0 || activeOwner == ChatBubbleView.this.getLayoutType()) {
                    Bitmap bitmap;
                    int width;
                    int height;
                    if (this.emojiDescriptor != null) {
                        width = this.getAdvance();
                        height = this.getLength();
                        // The box is vertically centred in the span. For example, offset 100, span
                        // 60 and height 40 put the top at 110.
                        this.drawRect.set((float) (this.state), (float) (this.offset + (this.span - height) / 2), 0.0F, 0.0F);
                        drawRect.set(drawRect.left, drawRect.top, drawRect.left + (float) (width), drawRect.top + (float) (height));
                        if (ChatBubbleView.this.highlighted) {
                            int fade = ChatBubbleView.this.alpha;
                            // Highlighting shrinks the box about its centre by alpha/255. For
                            // example, alpha 128 turns a 40-wide box into about 20.
                            drawRect.set(drawRect.centerX() - drawRect.width() / 2.0F * fade / 255.0F, drawRect.centerY() - drawRect.height() / 2.0F * fade / 255.0F,
                                    drawRect.centerX() + drawRect.width() / 2.0F * fade / 255.0F, drawRect.centerY() + drawRect.height() / 2.0F * fade / 255.0F);
                        }

                        // A highlighted emoji with alpha 0 is not rendered at all.
                        if (!ChatBubbleView.this.highlighted || ChatBubbleView.this.alpha > 0) {
                            bitmap = this.emojiDescriptor.render(drawRect.width(), drawRect.height());
                            if (bitmap != null) {
                                canvas.drawBitmap(bitmap, drawRect.left, drawRect.top, this.paint);
                            }
                        }
                    }

                    bitmap = this.loadBitmap();
                    int saved = 0;
                    if (bitmap != null) {
                        width = this.getAdvance();
                        height = this.getLength();
                        this.srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        int top = this.offset + (this.span - height) / 2;
                        this.dstRect.set(this.state, top, 0, 0);
                        this.dstRect.set(this.dstRect.left, this.dstRect.top, this.dstRect.left + width, this.dstRect.top + height);
                        // The shared segment paint's alpha is saved and restored, so the fade
                        // affects only this one draw.
                        if (ChatBubbleView.this.highlighted) {
                            saved = this.paint.getAlpha();
                            this.paint.setAlpha(ChatBubbleView.this.alpha);
                        }

                        canvas.drawBitmap(bitmap, this.srcRect, this.dstRect, this.paint);
                        if (ChatBubbleView.this.highlighted) {
                            this.paint.setAlpha(saved);
                        }
                    } else if (this.animatedImage != null && this.animatedImage.unicodeText != null) {
                        if (ChatBubbleView.this.highlighted) {
                            saved = this.textStyle.getColor();
                            // Puts the view alpha into the colour's top byte. For example,
                            // 0xFF112233 with alpha 0x80 becomes 0x80112233; the original colour
                            // is restored after drawing.
                            this.textStyle.setColor(saved & 0xFFFFFF | ChatBubbleView.this.alpha << 24);
                        }

                        String txt = this.animatedImage.unicodeText;
                        float x = (float) this.state;
                        // The baseline is the centred top plus the style's ascent, so the text
                        // sits in the same box as a bitmap would.
                        int baselineY = this.offset + (this.span - this.getLength()) / 2 + this.textStyle.getAscentPx();
                        this.getLength();
                        canvas.drawText(txt, x, baselineY, this.textStyle);
                        if (ChatBubbleView.this.highlighted) {
                            this.textStyle.setColor(saved);
                        }
                    }
                }
            }

        }

        /**
         * For emoticon and animated sources, getAdvance runs loadBitmap, which touches the
         * renderer as a side effect.
         */
        @Override
        public void onRemove() {
            this.getAdvance();
        }

        @Override
        protected void prepare() {
        }

        @Override
        protected boolean isBreakable() {
            return ChatBubbleView.this.cancelled;
        }

        @Override
        protected void drawAt(Canvas canvas, int position) {
        }

        /**
         * Only queries the flags; nothing is drawn for highlighting.
         */
        @Override
        protected void drawHighlighted(Canvas canvas, int position, boolean selected, boolean focused) {
            this.hasAnyFlag();
        }

        /**
         * Reads the sections in appendText order. The emoticon is resolved by its code string, and
         * animated text becomes a frameless placeholder that prepareEmoji loads later.
         */
        @Override
        protected void collectSpans(String source, int[] inArray, int inLength) {
            super.collectSpans(source, inArray, inLength);
            if (StringUtils.hasValue(source, inArray)) {
                this.sourceIndex = StringUtils.readInt(source, inArray);
                this.sourceEntry = Emoticons.findEmoticon(StringUtils.readNextString(source, inArray));
            }

            if (StringUtils.hasValue(source, inArray)) {
                String unicodeText = StringUtils.readNextString(source, inArray);
                this.animatedImage = new AnimatedImage(unicodeText, null, null, 0L, 0, 0);
            }

            // The static section is read only when inLength is at least 17. For shorter input the
            // descriptor stays null, and the rebuilt descriptor holds just the name until
            // prepareEmoji refetches it.
            if (inLength >= 17 && StringUtils.hasValue(source, inArray)) {
                this.emojiDescriptor = new EmojiStore.StaticEmoticon();
                this.emojiDescriptor.name = StringUtils.readString(source, inArray);
            }

        }

        /**
         * Gives the anonymous callbacks and the background job access to the enclosing view.
         */
        final ChatBubbleView owner() {
            return ChatBubbleView.this;
        }
    }

    protected class MentionSegment
            extends TextSegment {
        private String mention;

        protected MentionSegment(String source, StyledTextPaint input, int input2) {
            super(input, input2, ChatBubbleView.cellWidth, ChatBubbleView.cellHeight, ChatBubbleView.defaultRect);
            this.mention = source != null && source.startsWith("@") ? source.substring(1) : source;
        }

        /**
         * Any other mention segment counts as current, regardless of index.
         */
        @Override
        protected boolean isCurrent(int index, Item other) {
            return other instanceof MentionSegment;
        }

        /**
         * The cursor decides. The base movement rules apply only when getCursor().onChanged() is
         * true; otherwise movement is always allowed.
         */
        @Override
        protected boolean canMove(int start, int end, boolean select) {
            return ChatBubbleView.this.getCursor().onChanged() ? super.canMove(start, end, select) : true;
        }

        /**
         * Returning null keeps adjacent mentions as separate items.
         */
        @Override
        protected Item tryMerge(Item other) {
            return null;
        }

        /**
         * The cast requires the other segment to be a MentionSegment; any other type throws
         * ClassCastException.
         */
        @Override
        void copyFrom(TextSegment other) {
            this.mention = ((MentionSegment) other).mention;
        }

        /**
         * Ignores its arguments. The new segment reuses this segment's style and background colour
         * and starts with a null mention.
         */
        @Override
        TextSegment newSegment(StyledTextPaint input, int input2) {
            return new MentionSegment((String) null, this.style, this.bgColor);
        }

        @Override
        boolean startsWithLetter() {
            return false;
        }

        /**
         * The mention is written after the base text state, and collectSpans reads it back in the
         * same position.
         */
        @Override
        protected void appendText(StringBuilder textOut) {
            super.appendText(textOut);
            StringUtils.appendString(textOut, this.mention);
        }

        @Override
        protected void collectSpans(String source, int[] inArray, int inLength) {
            super.collectSpans(source, inArray, inLength);
            this.mention = StringUtils.readString(source, inArray);
        }

        @Override
        protected void drawAt(Canvas canvas, int position) {
        }

        /**
         * Always breakable, unlike the newline and emoji items, which follow the view's cancelled
         * flag.
         */
        @Override
        protected boolean isBreakable() {
            return true;
        }
    }

    /**
     * Base text item holding a style, background colour, line metrics and layouts. The shown
     * constructors only set the bidi flag and apply the style.
     */
    protected class TextSegment
            extends Item {
        private int charIndex;
        private int charCount;
        private StaticLayout staticLayout;
        protected float leftOffset;
        protected float offsetYf;
        protected StyledTextPaint style;
        protected int cursor;
        protected int bgColor;
        protected int height;
        protected int lineStart;
        protected int lineHeight;
        protected int lineEnd;
        private int selStart;
        private int endIndex;
        private int ascent;
        private int ascentGap;
        private int descentGap;
        private int bottomGap;
        private int baseline;
        /**
         * Three text buffers start with capacity 7 and grow as needed.
         */
        protected StringBuilder primaryText = new StringBuilder(7);
        protected StringBuilder originalText = new StringBuilder(7);
        protected StringBuilder lineBuffer = new StringBuilder(7);
        protected boolean wrapped = false;
        protected Paint linePaint = new Paint(7);
        private int lastIndex = -1;
        private boolean bidi = false;
        private int direction = 0;
        private int columnCount = 0;
        private boolean editable = false;
        private Rect bounds = new Rect();
        private RectF boundsF = new RectF();
        private boolean hasLayoutOverride = false;
        private StringBuilder pendingText = null;
        private StaticLayout frontLayout = null;
        private StaticLayout backLayout = null;
        protected Rect bounds2 = new Rect();
        protected int paddingStart = 0;

        /**
         * Delegates with bidi false.
         */
        protected TextSegment(StyledTextPaint input, int input2, float inputPaint, float size, Rect pos) {
            this(input, input2, inputPaint, size, pos, false);
        }

        /**
         * Sets the bidi flag before applying the style, then calls updateStyle with a final
         * argument of false.
         */
        protected TextSegment(StyledTextPaint input, int input2, float inputPaint, float size, Rect pos, boolean bidi) {
            setBidi(bidi);
            updateStyle(input, input2, inputPaint, size, pos, false);
        }
    }
}
